/*
 * Handled command id and when it was processed, pruned by deleteOldCommands.
 */
package com.taldavel.smsgateway.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "processed_commands")
data class ProcessedCommand(
    @PrimaryKey val commandId: String,
    val processedAt: Long,
)
