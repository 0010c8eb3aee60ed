/*
 * Room database at schema version 2 over four entities; version 1 files need MIGRATION_1_2
 * registered when it is built.
 */
package com.taldavel.smsgateway.data

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [GatewayEvent::class, SmsPart::class, ProcessedCommand::class, SmsBackup::class],
    version = 2,
    exportSchema = false,
)
abstract class GatewayDatabase : RoomDatabase() {
    abstract fun gatewayDao(): GatewayDao
}
