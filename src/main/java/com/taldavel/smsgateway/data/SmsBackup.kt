/*
 * Stores each received SMS as one Room row keyed by eventId, with sender, SIM and carrier details
 * plus fields that track upload attempts.
 */
package com.taldavel.smsgateway.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * New rows start as PENDING, with no attempts and an empty error.
 */
@Entity(tableName = "sms_backups")
data class SmsBackup(
    @PrimaryKey val eventId: String,
    val sender: String,
    val body: String,
    val receivedAt: Long,
    val subscriptionId: Int,
    val simSlotIndex: Int,
    val carrierName: String,
    val status: String = "PENDING",
    val attemptCount: Int = 0,
    val lastAttemptAt: Long? = null,
    val uploadedAt: Long? = null,
    val objectKey: String? = null,
    val lastError: String = "",
)
