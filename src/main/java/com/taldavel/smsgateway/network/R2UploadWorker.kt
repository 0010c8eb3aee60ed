package com.taldavel.smsgateway.network

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.taldavel.smsgateway.data.GatewayDao
import com.taldavel.smsgateway.data.OutboxStatus
import com.taldavel.smsgateway.data.SmsBackup
import com.taldavel.smsgateway.gatewayApplication
import com.taldavel.smsgateway.model.GatewaySettings
import com.taldavel.smsgateway.model.SettingsValidator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class R2UploadWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val container = applicationContext.gatewayApplication.container
        val settings = container.settings.current()
        // Until the settings are complete there is no server to upload to.
        if (!SettingsValidator.validate(settings).valid) return@withContext Result.success()
        val dao = container.database.gatewayDao()
        var backups = dao.recoverableBackups()
        while (backups.isNotEmpty()) {
            // The first failed upload ends the run; WorkManager retries it with backoff.
            if (!backups.all { upload(dao, settings, it) }) return@withContext Result.retry()
            backups = dao.recoverableBackups()
        }
        Result.success()
    }

    private suspend fun upload(dao: GatewayDao, settings: GatewaySettings, backup: SmsBackup): Boolean {
        val attempts = backup.attemptCount + 1
        val startedAt = System.currentTimeMillis()
        // A row left UPLOADING by a run cut short stays UPLOADING.
        val uploading = if (OutboxStatus.canTransition(backup.status, OutboxStatus.UPLOADING)) OutboxStatus.UPLOADING else backup.status
        dao.updateBackupState(backup.eventId, uploading, attempts, startedAt, backup.uploadedAt, backup.objectKey, backup.lastError)
        val error = try {
            val response = HttpJsonClient.post("${settings.workerUrl}/messages", settings.apiToken, payload(settings, backup))
            if (response.successful) {
                val objectKey = JSONObject(response.body).getString("objectKey")
                dao.updateBackupState(backup.eventId, OutboxStatus.UPLOADED, attempts, startedAt, System.currentTimeMillis(), objectKey, "")
                return true
            }
            "Server returned HTTP ${response.code}"
        } catch (exception: Exception) {
            "Upload failed (${exception.javaClass.simpleName})"
        }
        val next = if (DeliveryRetryPolicy.shouldRetry(attempts)) OutboxStatus.PENDING else OutboxStatus.FAILED
        dao.updateBackupState(backup.eventId, next, attempts, startedAt, null, backup.objectKey, error)
        return false
    }

    private fun payload(settings: GatewaySettings, backup: SmsBackup): String = JSONObject()
        .put("deviceId", settings.deviceId)
        .put("eventId", backup.eventId)
        .put("sender", backup.sender)
        .put("body", backup.body)
        .put("receivedAt", backup.receivedAt)
        .put("subscriptionId", backup.subscriptionId)
        .put("simSlotIndex", backup.simSlotIndex)
        .put("carrierName", backup.carrierName)
        .toString()

    companion object {
        private val NETWORK = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

        fun enqueue(context: Context, expedited: Boolean = true) {
            val request = OneTimeWorkRequest.Builder(R2UploadWorker::class.java)
                .setConstraints(NETWORK)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            if (expedited) request.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            // A run already queued or running uploads every pending row, so a new request is kept out.
            WorkManager.getInstance(context).enqueueUniqueWork("sms-backup-upload", ExistingWorkPolicy.KEEP, request.build())
        }

        fun schedulePeriodic(context: Context) {
            val request = PeriodicWorkRequest.Builder(
                R2UploadWorker::class.java,
                PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS,
                TimeUnit.MILLISECONDS,
            ).setConstraints(NETWORK).build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork("sms-backup-periodic", ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}
