/*
 * One row per gateway event, keyed by a caller-supplied string id; updateEvent rewrites status,
 * updatedAt, attemptCount and error in place.
 */
package com.taldavel.smsgateway.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "gateway_events")
data class GatewayEvent(
    @PrimaryKey val id: String,
    val type: String,
    val phoneNumber: String,
    val messagePreview: String,
    val subscriptionId: Int,
    val status: String,
    val createdAt: Long,
    val updatedAt: Long,
    val attemptCount: Int = 0,
    val payloadJson: String = "",
    val error: String = "",
)
