/*
 * Splits a message body into carrier-sized parts for one SIM subscription, stores one part row per
 * index for the event, then sends every part in one multipart call. Each part gets its own sent
 * and delivered PendingIntent carrying the event id and part index, so SmsStatusReceiver can match
 * each callback to a row. The rows are written before the send, so they already exist when those
 * callbacks update them.
 */
package com.taldavel.smsgateway.telephony

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.telephony.SmsManager
import com.taldavel.smsgateway.data.GatewayDao
import com.taldavel.smsgateway.data.SmsPart

class SmsSender(
    private val context: Context,
    private val dao: GatewayDao
) {
    suspend fun send(
        eventId: String,
        subscriptionId: Int,
        receiver: String,
        body: String
    ) {
        // On API 31 and later the manager comes from the system service; older versions use the
        // deprecated static factory. Both are bound to subscriptionId.
        val manager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(SmsManager::class.java)!!.createForSubscriptionId(subscriptionId)
        } else {
            @Suppress("DEPRECATION")
            SmsManager.getSmsManagerForSubscriptionId(subscriptionId)
        }
        val parts = manager.divideMessage(body)
        // The indices 0 until parts.size are the same ones later put in each intent's
        // EXTRA_PART_INDEX.
        dao.insertParts(parts.indices.map { SmsPart(eventId = eventId, partIndex = it) })

        val sentIntents = ArrayList<PendingIntent>(parts.size)
        val deliveredIntents = ArrayList<PendingIntent>(parts.size)
        parts.indices.forEach { index ->
            sentIntents += statusIntent(eventId, index, SmsStatusReceiver.ACTION_SENT)
            deliveredIntents += statusIntent(eventId, index, SmsStatusReceiver.ACTION_DELIVERED)
        }
        manager.sendMultipartTextMessage(receiver, null, parts, sentIntents, deliveredIntents)
    }

    private fun statusIntent(eventId: String, partIndex: Int, action: String): PendingIntent {
        val intent = Intent(context, SmsStatusReceiver::class.java)
            .setAction(action)
            .putExtra(SmsStatusReceiver.EXTRA_EVENT_ID, eventId)
            .putExtra(SmsStatusReceiver.EXTRA_PART_INDEX, partIndex)
        // Parts of one event with the same action differ only in extras, which PendingIntent
        // matching ignores, so without distinct request codes FLAG_UPDATE_CURRENT would reuse one
        // intent. For the same event and action, part 1's code is 31 more than part 0's, and
        // overflow simply wraps.
        val requestCode = (eventId.hashCode() * 31 + partIndex) * 31 + action.hashCode()
        return PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }
}
