package com.taldavel.smsgateway

import android.app.Activity
import android.telephony.SmsManager
import com.taldavel.smsgateway.data.EventStatus
import com.taldavel.smsgateway.data.GatewayEvent
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmsSendTest {
    private val dao get() = app.container.database.gatewayDao()

    /** Sends a two-part SMS for a new event through the container's SmsSender; gives its sent and delivered intents. */
    private fun sendTwoParts(): Pair<List<android.app.PendingIntent>, List<android.app.PendingIntent>> {
        runBlocking {
            dao.insertEvent(GatewayEvent("evt", "Outgoing", "+447700900123", "Hello", 3, EventStatus.PENDING, 1L, 1L))
            app.container.smsSender.send("evt", 3, "+447700900123", "Hello ".repeat(40))
            assertEquals(2, dao.partCount("evt"))
        }
        val params = shadowOf(app.getSystemService(SmsManager::class.java)!!.createForSubscriptionId(3)).lastSentMultipartTextMessageParams
        assertEquals("+447700900123", params.destinationAddress)
        return params.sentIntents to params.deliveryIntents
    }

    private fun awaitStatus(status: String): GatewayEvent {
        waitUntil { runBlocking { dao.event("evt")!!.status } == status }
        return runBlocking { dao.event("evt")!! }
    }

    @Test
    fun sentThenDeliveredReportsMakeTheEventSentThenDelivered() {
        val (sent, delivered) = sendTwoParts()
        sent.forEach { it.send(app, Activity.RESULT_OK, null) }
        assertEquals("", awaitStatus(EventStatus.SENT).error)
        delivered[0].send(app, Activity.RESULT_OK, null)
        waitUntil { runBlocking { dao.deliveredPartCount("evt") } == 1 }
        assertEquals(EventStatus.SENT, runBlocking { dao.event("evt")!!.status })
        delivered[1].send(app, Activity.RESULT_OK, null)
        awaitStatus(EventStatus.DELIVERED)
    }

    @Test
    fun aPartReportedWithAnErrorFailsTheEvent() {
        val (sent, _) = sendTwoParts()
        sent[0].send(app, Activity.RESULT_OK, null)
        sent[1].send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null)
        assertEquals("Carrier rejected one or more message parts", awaitStatus(EventStatus.FAILED).error)
        // The two reports are handled in either order, so the sent part may be recorded after the event failed.
        waitUntil { runBlocking { dao.sentPartCount("evt") } == 1 }
    }
}
