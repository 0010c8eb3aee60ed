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
    }
}
