package com.taldavel.smsgateway

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The README's start command, left out of the test run: Robolectric creates the app from its
 * manifest and launches MainActivity, and this prints the texts the screen shows, in order.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class AppLauncher {
    @Test
    fun start() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val screen = Screen(activity)
        screen.waitForText("Pending:")
        println(screen.texts().joinToString("\n", "---- ${activity.title} ----\n"))
    }
}
