package com.taldavel.smsgateway.network

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.taldavel.smsgateway.getGatewayApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class DeviceRegistrationWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val settings = applicationContext.getGatewayApplication().container.settings
        val current = settings.current()
        // Without a token, URL or enabled gateway there is nothing to register, so it succeeds
        // rather than retrying forever.
        if (!current.enabled || current.fcmToken.isBlank() || current.registrationUrl.isBlank()) {
            return@withContext Result.success()
        }
        return@withContext try {
            val body = JSONObject()
                .put("deviceId", current.deviceId)
                .put("fcmToken", current.fcmToken)
                .put("platform", "android")
                .put("appId", applicationContext.packageName)
                .toString()
            val response = HttpJsonClient.post(current.registrationUrl, current.apiToken, body)
            if (!response.successful) {
                // runAttemptCount starts at zero, so adding one counts this run; the fifth failed
                // run gives up instead of retrying.
                if (runAttemptCount + 1 >= MAX_ATTEMPTS) Result.failure() else Result.retry()
            } else {
                // The token is marked registered only after a successful response, so failed runs
                // leave it unregistered.
                settings.updateToken(current.fcmToken, true)
                Result.success()
            }
        } catch (exception: Exception) {
            // Any thrown error, network or otherwise, is counted against the same five-attempt
            // limit as an unsuccessful response.
            if (runAttemptCount + 1 >= MAX_ATTEMPTS) Result.failure() else Result.retry()
        }
    }

    companion object {
        private const val MAX_ATTEMPTS = 5

        fun enqueue(context: Context) {
            val request = OneTimeWorkRequest.Builder(DeviceRegistrationWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // A unique name with REPLACE keeps one registration at a time; a new token cancels a
            // pending run for the old one.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "register-fcm-device",
                ExistingWorkPolicy.REPLACE,
                request
            )
        }
    }
}
