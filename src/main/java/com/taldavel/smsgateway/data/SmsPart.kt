/*
 * Keeps send and delivery flags for each part of a message.
 */
package com.taldavel.smsgateway.data

import androidx.room.Entity

/**
 * The composite key allows one row per eventId and partIndex.
 */
@Entity(tableName = "sms_parts", primaryKeys = ["eventId", "partIndex"])
data class SmsPart(
    val eventId: String,
    val partIndex: Int,
    val sentSuccessfully: Boolean = false,
    val deliveredSuccessfully: Boolean = false,
    val sendFailed: Boolean = false,
)
