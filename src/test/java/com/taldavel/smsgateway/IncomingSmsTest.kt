package com.taldavel.smsgateway

import android.content.Intent
import android.os.Looper
import android.provider.Telephony
import android.telephony.SubscriptionManager
import com.taldavel.smsgateway.model.GatewaySettings
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class IncomingSmsTest {
    private val dao get() = app.container.database.gatewayDao()
    private val allowed = "+447700900123"
    private val firstPart = "Your OTP is 482913. "
    private val secondPart = "Do not share it with anyone."

    @Before
    fun setUp() {
        useTestWorkManager()
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(3).setSimSlotIndex(1).setCarrierName("Test Carrier").buildSubscriptionInfo(),
        )
        app.container.settings.save(GatewaySettings(consented = true, allowedSenders = listOf("07700 900123")))
    }

    /** An SMS-DELIVER PDU in UCS-2 from an international number, with a concatenation header when it is one of several parts. */
    private fun pdu(sender: String, text: String, part: Int = 1, parts: Int = 1): ByteArray {
        val digits = sender.removePrefix("+")
        val out = ByteArrayOutputStream()
        out.write(0x00) // no service centre
        out.write(if (parts > 1) 0x44 else 0x04) // SMS-DELIVER, user data header when in parts
        out.write(digits.length)
        out.write(0x91)
        digits.padEnd(digits.length + digits.length % 2, 'F').chunked(2).forEach { out.write(("" + it[1] + it[0]).toInt(16)) }
        out.write(byteArrayOf(0x00, 0x08)) // protocol, UCS-2
        out.write(byteArrayOf(0x62, 0x21, 0x21, 0x01, 0x00, 0x00, 0x00)) // 2026-12-12 10:00:00 UTC
        val header = if (parts > 1) byteArrayOf(0x05, 0x00, 0x03, 0x2A, parts.toByte(), part.toByte()) else ByteArray(0)
        val body = text.toByteArray(Charsets.UTF_16BE)
        out.write(header.size + body.size)
        out.write(header)
        out.write(body)
        return out.toByteArray()
    }

    private fun receive(vararg pdus: ByteArray) {
        app.sendBroadcast(
            Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", arrayOf<Any>(*pdus))
                .putExtra("format", "3gpp")
                .putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, 3),
        )
    }

    private fun backups() = runBlocking { dao.observeRecentBackups().first() }

    /** Delivers the broadcasts sent and gives a receiver that should store nothing the time to do so. */
    private fun settle() = repeat(25) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }

    @Test
    fun anSmsFromAnAllowedSenderIsKeptOnceAndShownOnTheScreen() {
        val broadcast = arrayOf(pdu(allowed, firstPart, 1, 2), pdu(allowed, secondPart, 2, 2), pdu("+447700900999", "Sale now on"))
        receive(*broadcast)
        waitUntil { backups().isNotEmpty() }
        val backup = backups().single()
        assertEquals(listOf(allowed, firstPart + secondPart, "PENDING"), listOf(backup.sender, backup.body, backup.status))
        assertEquals(listOf(3, 1), listOf(backup.subscriptionId, backup.simSlotIndex))
        assertEquals("Test Carrier", backup.carrierName)
        waitUntil { queuedUploads().isNotEmpty() }

        receive(*broadcast)
        settle()
        assertEquals(1, backups().size)

        val screen = Screen(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        screen.waitForText(firstPart + secondPart)
        assertEquals(true, screen.texts().containsAll(listOf(allowed, "PENDING")))
        screen.waitForText("SIM 2 · ")
    }

    @Test
    fun withoutConsentNothingIsKept() {
        app.container.settings.save(app.container.settings.current().copy(consented = false))
        receive(pdu(allowed, firstPart))
        settle()
        assertEquals(emptyList<Any>(), backups())
    }
}
