/*
 * Status strings for the sms_backups outbox and the moves allowed between them.
 */
package com.taldavel.smsgateway.data

object OutboxStatus {
    const val PENDING = "PENDING"
    const val UPLOADING = "UPLOADING"
    const val UPLOADED = "UPLOADED"
    const val FAILED = "FAILED"

    /**
     * UPLOADED and unknown values have no exits and no status moves to itself; PENDING to UPLOADED
     * is false because uploads pass through UPLOADING.
     */
    fun canTransition(from: String, to: String): Boolean =
        when (from) {
            PENDING -> to == UPLOADING || to == FAILED
            UPLOADING -> to == PENDING || to == UPLOADED || to == FAILED
            FAILED -> to == PENDING
            else -> false
        }
}
