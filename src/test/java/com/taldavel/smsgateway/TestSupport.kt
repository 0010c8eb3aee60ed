package com.taldavel.smsgateway

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

internal val app: SmsGatewayApplication get() = RuntimeEnvironment.getApplication() as SmsGatewayApplication

/** Runs the main looper and lets background work go on until [done] holds, or fails after 10 s. */
internal fun waitUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "Timed out waiting" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(10)
    }
}

/**
 * Cancels the work the app queued at start and puts a test WorkManager in its place, which keeps
 * what is queued ENQUEUED until a test runs it: no worker runs in the background of a test.
 */
internal fun useTestWorkManager() {
    WorkManager.getInstance(app).cancelAllWork().result.get()
    WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
}

internal fun queuedUploads() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("sms-backup-upload").get()

/** Reads and drives an activity's Compose screen through its semantics tree. */
internal class Screen(private val activity: Activity) {
    private fun root(merged: Boolean): SemanticsNode {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        val owner = composeRoot(activity.window.decorView)!!.semanticsOwner
        return if (merged) owner.rootSemanticsNode else owner.unmergedRootSemanticsNode
    }

    private fun composeRoot(view: View): RootForTest? = view as? RootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { composeRoot(group.getChildAt(it)) } }

    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    /** The texts shown, top to bottom: each Text and each field's value. */
    fun texts(): List<String> = root(merged = false).all().flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() })
    }

    private fun node(text: String) = root(merged = true).all()
        .first { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }

    fun click(text: String) {
        node(text).config[SemanticsActions.OnClick].action!!()
    }

    /** Replaces the text of the field with this label, as typing does. */
    fun type(label: String, value: String) {
        node(label).config[SemanticsActions.SetText].action!!(AnnotatedString(value))
    }

    fun waitForText(text: String) = waitUntil { texts().any { text in it } }
}
