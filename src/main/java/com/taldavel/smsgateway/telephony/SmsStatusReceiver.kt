/*
 * Handles the sent and delivered broadcasts from SmsSender: it records one part's outcome, then
 * recounts the event's parts and stores a state resolved from those counts. The work runs on an IO
 * coroutine after goAsync(), and the finally block releases the lock and ends the broadcast even
 * when a DAO call throws.
 */
package com.taldavel.smsgateway.telephony

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.taldavel.smsgateway.gatewayApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class SmsStatusReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts with no event id, or with no part index (read as -1), are ignored.
        val eventId = intent.getStringExtra(EXTRA_EVENT_ID) ?: return
        val partIndex = intent.getIntExtra(EXTRA_PART_INDEX, -1)
        if (partIndex < 0) return
        // The result must be read before goAsync(); after it resultCode reads 0.
        val result = resultCode
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            // Callbacks run one at a time, so no event state is written from counts read before
            // another callback's part update.
            eventStateLock.lock()
            try {
                val dao = context.gatewayApplication.container.database.gatewayDao()
                when (intent.action) {
                    // A sent callback passes two flags that are always opposite: success on
                    // RESULT_OK, failure on any other code.
                    ACTION_SENT -> dao.updateSentPart(
                        eventId,
                        partIndex,
                        result == Activity.RESULT_OK,
                        result != Activity.RESULT_OK
                    )
                    // A delivered callback with a non-OK result leaves the part row unchanged, but
                    // the event state is still recomputed below.
                    ACTION_DELIVERED -> if (result == Activity.RESULT_OK) {
                        dao.updateDeliveredPart(eventId, partIndex)
                    }
                }
                // If the event row is missing, nothing more is written; the finally block still
                // unlocks and finishes the broadcast.
                val event = dao.event(eventId) ?: return@launch
                val total = dao.partCount(eventId)
                val failed = dao.failedPartCount(eventId)
                val state = SmsDeliveryState.resolve(
                    totalParts = total,
                    sentParts = dao.sentPartCount(eventId),
                    deliveredParts = dao.deliveredPartCount(eventId),
                    failedParts = failed
                )
                val now = System.currentTimeMillis()
                // The attempt count is kept unchanged. The error text is set to an empty string
                // when no part has failed.
                dao.updateEvent(
                    eventId,
                    state,
                    now,
                    event.attemptCount,
                    if (failed > 0) "Carrier rejected one or more message parts" else ""
                )
            } finally {
                eventStateLock.unlock()
                pending.finish()
            }
        }
    }

    companion object {
        const val EXTRA_EVENT_ID = "event_id"
        const val EXTRA_PART_INDEX = "part_index"
        const val ACTION_SENT = "com.taldavel.smsgateway.SMS_SENT"
        const val ACTION_DELIVERED = "com.taldavel.smsgateway.SMS_DELIVERED"
        /**
         * Held in the companion so every receiver instance in the process shares one lock.
         */
        private val eventStateLock = Mutex()
    }
}
