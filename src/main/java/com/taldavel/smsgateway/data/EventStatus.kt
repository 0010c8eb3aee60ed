/*
 * Status strings for gateway_events rows, stored as-is in the status column.
 */
package com.taldavel.smsgateway.data

object EventStatus {
    const val PENDING = "Pending"
    const val FORWARDED = "Forwarded"
    const val DELIVERED = "Delivered"
    const val REJECTED = "Rejected"
    const val FAILED = "Failed"
    const val SENT = "Sent"
}
