package com.taldavel.smsgateway

import android.database.sqlite.SQLiteDatabase
import com.taldavel.smsgateway.data.SmsBackup
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MigrationTest {
    @Test
    fun aVersion1DatabaseKeepsItsRowsAndGainsTheBackupTable() {
        val file = app.getDatabasePath("sms-gateway.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL(
                "CREATE TABLE `gateway_events` (`id` TEXT NOT NULL, `type` TEXT NOT NULL, `phoneNumber` TEXT NOT NULL, " +
                    "`messagePreview` TEXT NOT NULL, `subscriptionId` INTEGER NOT NULL, `status` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, " +
                    "`updatedAt` INTEGER NOT NULL, `attemptCount` INTEGER NOT NULL, `payloadJson` TEXT NOT NULL, `error` TEXT NOT NULL, PRIMARY KEY(`id`))",
            )
            db.execSQL(
                "CREATE TABLE `sms_parts` (`eventId` TEXT NOT NULL, `partIndex` INTEGER NOT NULL, `sentSuccessfully` INTEGER NOT NULL, " +
                    "`deliveredSuccessfully` INTEGER NOT NULL, `sendFailed` INTEGER NOT NULL, PRIMARY KEY(`eventId`, `partIndex`))",
            )
            db.execSQL("CREATE TABLE `processed_commands` (`commandId` TEXT NOT NULL, `processedAt` INTEGER NOT NULL, PRIMARY KEY(`commandId`))")
            db.execSQL("INSERT INTO gateway_events VALUES ('evt', 'Outgoing', '+447700900123', 'Hello', 3, 'Sent', 1, 2, 1, '{}', '')")
            db.version = 1
        }

        // Opened as at start: the container builds the database with MIGRATION_1_2.
        val dao = AppContainer(app).database.gatewayDao()
        runBlocking {
            assertEquals("Sent", dao.event("evt")!!.status)
            dao.insertBackup(SmsBackup("sms", "HDFCBK", "Hi", 1L, 3, 0, "Carrier"))
            assertEquals("Hi", dao.backup("sms")!!.body)
        }
    }
}
