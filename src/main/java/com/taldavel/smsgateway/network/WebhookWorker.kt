package com.taldavel.smsgateway.network

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.taldavel.smsgateway.getGatewayApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException

class WebhookWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val eventId = inputData.getString(EVENT_ID) ?: return@withContext Result.failure()
        val app = applicationContext.getGatewayApplication()
        val dao = app.container.database.gatewayDao()
        // A deleted event needs no delivery, so success stops further retries.
        val event = dao.event(eventId) ?: return@withContext Result.success()
        // An already forwarded event is not posted again when the work is rerun.
        if (event.status == "Forwarded") return@withContext Result.success()

        val settings = app.container.settings.current()
        if (!settings.enabled) {
            // Disabling fails the event at once without using the retry policy.
            dao.updateEvent(eventId, "Failed", System.currentTimeMillis(), runAttemptCount + 1, "Gateway was disabled before delivery")
            return@withContext Result.failure()
        }

        return@withContext try {
            val response = HttpJsonClient.post(settings.webhookUrl, settings.apiToken, event.payloadJson)
            if (response.successful) {
                dao.updateEvent(eventId, "Forwarded", System.currentTimeMillis(), runAttemptCount + 1)
                Result.success()
            } else {
                retryOrFail(eventId, "Webhook returned HTTP ${response.code}")
            }
        } catch (exception: Exception) {
            // Only fixed messages or an argument error's message are stored, so other exception
            // details stay out of the event record.
            val safeError = when (exception) {
                is IOException -> "Network delivery failed"
                is IllegalArgumentException -> exception.message ?: "Invalid webhook configuration"
                else -> "Webhook delivery failed"
            }
            retryOrFail(eventId, safeError)
        }
    }

    private suspend fun retryOrFail(eventId: String, message: String): Result {
        val dao = applicationContext.getGatewayApplication().container.database.gatewayDao()
        // The attempt count stored with the event is one-based; status Pending means another run
        // is scheduled.
        val attempts = runAttemptCount + 1
        val status = if (DeliveryRetryPolicy.shouldRetry(attempts)) {
            "Pending"
        } else {
            "Failed"
        }
        dao.updateEvent(eventId, status, System.currentTimeMillis(), attempts, message)
        return if (status == "Failed") Result.failure() else Result.retry()
    }

    companion object {
        const val EVENT_ID = "event_id"
        const val MAX_ATTEMPTS = 5
    }
}
