/*
 * Room access to four tables: gateway events, their SMS parts, processed command ids and the
 * sms_backups outbox. Events and backups are inserted with conflicts ignored and then advanced by
 * UPDATEs keyed on id or eventId, and per-part flags are counted to judge a whole event. Flow
 * queries re-emit whenever Room sees their table change.
 */
package com.taldavel.smsgateway.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface GatewayDao {
    /**
     * With IGNORE, an existing id leaves the stored row untouched and Room returns -1 instead of a
     * row id, so a duplicate can be detected from the result.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertEvent(event: GatewayEvent): Long

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertCommand(command: ProcessedCommand): Long

    /**
     * Checks for a row written by insertCommand; once deleteOldCommands has pruned it, the same id
     * reads as new again.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM processed_commands WHERE commandId = :commandId)")
    suspend fun commandExists(commandId: String): Boolean

    @Query("DELETE FROM processed_commands WHERE processedAt < :cutoff")
    suspend fun deleteOldCommands(cutoff: Long)

    @Query("SELECT * FROM gateway_events WHERE id = :id")
    suspend fun event(id: String): GatewayEvent?

    @Query("SELECT * FROM gateway_events ORDER BY createdAt DESC LIMIT :limit")
    fun observeRecent(limit: Int = 100): Flow<List<GatewayEvent>>

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertBackup(message: SmsBackup): Long

    @Query("SELECT * FROM sms_backups ORDER BY receivedAt DESC LIMIT :limit")
    fun observeRecentBackups(limit: Int = 100): Flow<List<SmsBackup>>

    @Query("SELECT * FROM sms_backups WHERE eventId = :eventId")
    suspend fun backup(eventId: String): SmsBackup?

    @Query(
        """
        SELECT * FROM sms_backups
        WHERE status = 'PENDING'
           OR status = 'UPLOADING'
        ORDER BY receivedAt ASC
        LIMIT :limit
        """,
    )
    /**
     * Oldest first, so uploads resume in arrival order; UPLOADING rows are included so an
     * interrupted upload is picked up again. The status literals must match the OutboxStatus
     * values.
     */
    suspend fun recoverableBackups(limit: Int = 50): List<SmsBackup>

    /**
     * Returns how many FAILED rows went back to PENDING, the one exit OutboxStatus allows from
     * FAILED; attemptCount is left as it was.
     */
    @Query("UPDATE sms_backups SET status = 'PENDING' WHERE status = 'FAILED'")
    suspend fun resetRetryable(): Int

    @Query(
        """
        UPDATE sms_backups
        SET status = :status,
            attemptCount = :attemptCount,
            lastAttemptAt = :lastAttemptAt,
            uploadedAt = :uploadedAt,
            objectKey = :objectKey,
            lastError = :lastError
        WHERE eventId = :eventId
        """,
    )
    /**
     * Overwrites every mutable backup column at once, so callers must pass current values for
     * fields they do not mean to change; an unknown eventId updates nothing.
     */
    suspend fun updateBackupState(
        eventId: String,
        status: String,
        attemptCount: Int,
        lastAttemptAt: Long?,
        uploadedAt: Long?,
        objectKey: String?,
        lastError: String,
    )

    /**
     * Emits null until at least one backup has reached UPLOADED.
     */
    @Query("SELECT MAX(uploadedAt) FROM sms_backups WHERE status = 'UPLOADED'")
    fun observeLastUpload(): Flow<Long?>

    @Query("SELECT COUNT(*) FROM sms_backups WHERE status = :status")
    fun observeCount(status: String): Flow<Int>

    @Query("UPDATE gateway_events SET status = :status, updatedAt = :updatedAt, attemptCount = :attemptCount, error = :error WHERE id = :id")
    suspend fun updateEvent(id: String, status: String, updatedAt: Long, attemptCount: Int, error: String = "")

    @Insert
    suspend fun insertParts(parts: List<SmsPart>)

    @Query("SELECT COUNT(*) FROM sms_parts WHERE eventId = :eventId")
    suspend fun partCount(eventId: String): Int

    @Query("SELECT COUNT(*) FROM sms_parts WHERE eventId = :eventId AND sentSuccessfully = 1")
    suspend fun sentPartCount(eventId: String): Int

    @Query("SELECT COUNT(*) FROM sms_parts WHERE eventId = :eventId AND sendFailed = 1")
    suspend fun failedPartCount(eventId: String): Int

    @Query("SELECT COUNT(*) FROM sms_parts WHERE eventId = :eventId AND deliveredSuccessfully = 1")
    suspend fun deliveredPartCount(eventId: String): Int

    @Query("UPDATE sms_parts SET sentSuccessfully = :sent, sendFailed = :failed WHERE eventId = :eventId AND partIndex = :partIndex")
    suspend fun updateSentPart(eventId: String, partIndex: Int, sent: Boolean, failed: Boolean)

    @Query("UPDATE sms_parts SET deliveredSuccessfully = 1 WHERE eventId = :eventId AND partIndex = :partIndex")
    suspend fun updateDeliveredPart(eventId: String, partIndex: Int)
}
