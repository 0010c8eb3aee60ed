package com.taldavel.smsgateway.telephony

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.telephony.SubscriptionManager
import com.taldavel.smsgateway.data.SmsBackup
import com.taldavel.smsgateway.gatewayApplication
import com.taldavel.smsgateway.model.SenderFilter
import com.taldavel.smsgateway.network.R2UploadWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.UUID

class IncomingSmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent) ?: return
        val subscriptionId = intent.getIntExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, SubscriptionManager.INVALID_SUBSCRIPTION_ID)
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val container = context.gatewayApplication.container
                val settings = container.settings.current()
                if (!settings.consented) return@launch
                val sim = container.sims.find(subscriptionId)
                var stored = false
                // The parts of one sender's message arrive in order in the same broadcast.
                messages.groupBy { it.displayOriginatingAddress.orEmpty() }.forEach { (sender, parts) ->
                    if (!SenderFilter.allows(settings.allowedSenders, sender)) return@forEach
                    val body = parts.joinToString("") { it.displayMessageBody.orEmpty() }
                    val receivedAt = parts.first().timestampMillis
                    // The same message delivered twice gets the same id, so insertBackup drops it.
                    val eventId = UUID.nameUUIDFromBytes("$sender|$receivedAt|$body".toByteArray()).toString()
                    val backup = SmsBackup(
                        eventId = eventId,
                        sender = sender,
                        body = body,
                        receivedAt = receivedAt,
                        subscriptionId = subscriptionId,
                        simSlotIndex = sim?.simSlotIndex ?: SubscriptionManager.INVALID_SIM_SLOT_INDEX,
                        carrierName = sim?.carrierName?.toString().orEmpty(),
                    )
                    if (container.database.gatewayDao().insertBackup(backup) != -1L) stored = true
                }
                if (stored) R2UploadWorker.enqueue(context)
            } finally {
                pending.finish()
            }
        }
    }
}
