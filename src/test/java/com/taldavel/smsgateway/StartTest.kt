package com.taldavel.smsgateway

import android.Manifest
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class StartTest {
    @Test
    fun appStartsFromItsManifestAndMainActivityShowsTheBackupScreen() {
        val work = WorkManager.getInstance(app)
        assertEquals(1, work.getWorkInfosForUniqueWork("sms-backup-upload").get().size)
        assertEquals(1, work.getWorkInfosForUniqueWork("sms-backup-periodic").get().size)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)

        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val screen = Screen(activity)
        screen.waitForText("No SMS from allowed senders yet")
        val texts = screen.texts()
        for (text in listOf("SMS Backup", "Server base URL (HTTPS)", "Per-device bearer token", "Device ID", "Recent received SMS")) {
            assertTrue("$text in $texts", text in texts)
        }
        assertTrue(texts.any { it.startsWith("Pending: 0 · Failed: 0 · Last upload: Never") })

        screen.click("Grant SMS permissions")
        assertEquals(
            listOf(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList(),
        )

        // The fields edit the draft as a person types, and Save stores it.
        screen.type("Server base URL (HTTPS)", "https://backup.example.test/")
        screen.type("Per-device bearer token", "secret")
        screen.type("Phone numbers or sender IDs", "HDFCBK\n")
        screen.click("Save")
        screen.waitForText("Backup settings saved securely")
        assertTrue("HDFCBK\n" in screen.texts())
        assertEquals(listOf("HDFCBK"), app.container.settings.current().allowedSenders)
    }
}
