/*
 * Migrates the Room schema from version 1 to 2 by adding the sms_backups table, one row per
 * received message keyed by eventId with its upload state. IF NOT EXISTS lets it run harmlessly if
 * the table is already there.
 */
package com.taldavel.smsgateway.data

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL(
            """
            CREATE TABLE IF NOT EXISTS sms_backups (
                eventId TEXT NOT NULL PRIMARY KEY,
                sender TEXT NOT NULL,
                body TEXT NOT NULL,
                receivedAt INTEGER NOT NULL,
                subscriptionId INTEGER NOT NULL,
                simSlotIndex INTEGER NOT NULL,
                carrierName TEXT NOT NULL,
                status TEXT NOT NULL,
                attemptCount INTEGER NOT NULL,
                lastAttemptAt INTEGER,
                uploadedAt INTEGER,
                objectKey TEXT,
                lastError TEXT NOT NULL
            )
            """.trimIndent(),
        )
    }
}
