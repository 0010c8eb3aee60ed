/*
 * Runs as a WorkManager coroutine job that rebuilds a push command from its input data and checks
 * it against one settings snapshot, the SEND_SMS permission and the configured outbound SIM. It
 * then stores the command id to drop duplicates, logs a pending outgoing event and hands the body
 * to the SMS sender. Each failed check writes an event through record and returns failure. A
 * duplicate also writes an event but returns success.
 */
package com.taldavel.smsgateway.push

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.taldavel.smsgateway.data.GatewayEvent
import com.taldavel.smsgateway.data.ProcessedCommand
import com.taldavel.smsgateway.getGatewayApplication

class PushCommandWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // Every input value is turned into a string first. If PushCommand.from returns null, the
        // job fails without recording any event.
        val command = PushCommand.from(
            inputData.keyValueMap.mapValues { it.value.toString() },
        ) ?: return Result.failure()
        val app = applicationContext.getGatewayApplication()
        val snapshot = app.container.settings.current()
        val dao = app.container.database.gatewayDao()

        val rejection = PushCommandValidator.rejection(command, snapshot)
        if (rejection != null) {
            record(command, "Rejected", rejection)
            return Result.failure()
        }
        if (
            ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED
        ) {
            record(command, "Failed", "SMS permission is missing")
            return Result.failure()
        }
        if (app.container.sims.find(snapshot.outboundSubscriptionId) == null) {
            record(command, "Failed", "Configured outbound SIM is unavailable")
            return Result.failure()
        }

        // The id is stored only after every check has passed, so a command rejected earlier is
        // checked again if the same id arrives later.
        val accepted = ProcessedCommand(command.commandId, System.currentTimeMillis())
        // An insert result of -1 means this command id was already processed.
        if (dao.insertCommand(accepted) == -1L) {
            record(command, "Rejected", "Duplicate command")
            return Result.success()
        }
        // The cutoff is 30 days, or 2,592,000,000 ms. The row just inserted carries the current
        // time, so it is never pruned here.
        dao.deleteOldCommands(System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000)

        // The same id is used for the event row, for the sender call and for the failure update
        // below.
        val eventId = "cmd_${command.commandId}"
        dao.insertEvent(
            GatewayEvent(
                id = eventId,
                direction = "Outgoing",
                address = command.receiver,
                bodyPreview = command.body.take(120),
                subscriptionId = snapshot.outboundSubscriptionId,
                status = "Pending",
                occurredAt = System.currentTimeMillis(),
                updatedAt = System.currentTimeMillis(),
            ),
        )

        try {
            // The SMS goes to the configured allowed receiver, while the event address holds the
            // receiver named in the command.
            app.container.smsSender.send(
                eventId = eventId,
                subscriptionId = snapshot.outboundSubscriptionId,
                destination = snapshot.allowedReceiver,
                body = command.body,
            )
        } catch (error: Exception) {
            val message = when (error) {
                is SecurityException -> "Android denied SMS access"
                is IllegalArgumentException -> "SMS command was invalid"
                else -> "SMS send request failed"
            }
            // Keeps the stored attempt count, or 0 if the event row is not found.
            dao.updateEvent(eventId, "Failed", System.currentTimeMillis(), dao.event(eventId)?.attemptCount ?: 0, message)
            return Result.failure()
        }
        return Result.success()
    }

    /**
     * Every call for a command uses the id "reject_" plus its command id. It reads the settings
     * again only to fill in the subscription id.
     */
    private suspend fun record(command: PushCommand, status: String, reason: String) {
        val app = applicationContext.getGatewayApplication()
        val snapshot = app.container.settings.current()
        app.container.database.gatewayDao().insertEvent(
            GatewayEvent(
                id = "reject_${command.commandId}",
                direction = "Push command",
                address = command.receiver,
                bodyPreview = reason,
                subscriptionId = snapshot.outboundSubscriptionId,
                status = status,
                occurredAt = System.currentTimeMillis(),
                updatedAt = System.currentTimeMillis(),
                lastError = reason,
            ),
        )
    }
}
