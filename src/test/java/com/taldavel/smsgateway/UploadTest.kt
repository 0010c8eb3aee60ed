package com.taldavel.smsgateway

import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.taldavel.smsgateway.data.SmsBackup
import com.taldavel.smsgateway.model.GatewaySettings
import com.taldavel.smsgateway.network.R2UploadWorker
import com.taldavel.smsgateway.stubs.BackupServerStandIn
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.text.DateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class UploadTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var server: BackupServerStandIn
    private val dao get() = app.container.database.gatewayDao()

    @Before
    fun setUp() {
        useTestWorkManager()
        server = BackupServerStandIn("secret", folder.root).apply { trustIt() }
    }

    @After
    fun tearDown() = server.close()

    private fun configure(token: String) = app.container.settings.save(
        GatewaySettings(true, server.url, token, "phone-1", listOf("HDFCBK")),
    )

    private fun backup(id: String, receivedAt: Long, status: String = "PENDING") = runBlocking {
        dao.insertBackup(SmsBackup(id, "HDFCBK", "Body $id", receivedAt, 3, 0, "Carrier", status = status))
    }

    private fun runWorker(): ListenableWorker.Result = runBlocking { TestListenableWorkerBuilder<R2UploadWorker>(app).build().doWork() }

    private fun row(id: String) = runBlocking { dao.backup(id)!! }

    @Test
    fun pendingBackupsAreUploadedOldestFirstAndTheScreenShowsTheLastUpload() {
        configure("secret")
        // The newer row is inserted first, so a passing order shows the worker sorts by receivedAt
        // rather than by insertion.
        backup("newer", receivedAt = 2_000)
        backup("older", receivedAt = 1_000)
        assertEquals(ListenableWorker.Result.success(), runWorker())

        val older = row("older")
        val newer = row("newer")
        assertEquals(listOf("UPLOADED", "UPLOADED"), listOf(older.status, newer.status))
        assertTrue(older.objectKey!!.startsWith("messages/1-") && newer.objectKey!!.startsWith("messages/2-"))
        val stored = JSONObject(server.objects().getValue(older.objectKey))
        assertEquals("phone-1", stored.getString("deviceId"))
        assertEquals("Body older", stored.getString("body"))
        assertEquals(1_000L, stored.getLong("receivedAt"))

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The newer row was posted last, so its uploadedAt, in the default locale's SHORT date and
        // time, is the expected last upload.
        val lastUpload = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(newer.uploadedAt!!))
        Screen(activity).waitForText("Pending: 0 · Failed: 0 · Last upload: $lastUpload")
    }

    @Test
    fun aServerErrorKeepsTheRowPendingUntilItsFifthAttemptFails() {
        // This differs from the server's "secret", so every POST gets 401 and nothing is stored.
        configure("wrong token")
        backup("sms", receivedAt = 1_000)
        for (attempt in 1..5) {
            // Retry is expected on every run, including the fifth, when the row turns FAILED.
            assertEquals(ListenableWorker.Result.retry(), runWorker())
            val row = row("sms")
            assertEquals(if (attempt < 5) "PENDING" else "FAILED", row.status)
            assertEquals(attempt, row.attemptCount)
            assertEquals("Server returned HTTP 401", row.lastError)
        }
        assertEquals(emptyMap<String, String>(), server.objects())
    }

    @Test
    fun retryAllMovesFailedRowsBackToPendingAndQueuesTheUpload() {
        backup("failed", receivedAt = 1_000, status = "FAILED")
        backup("uploaded", receivedAt = 2_000, status = "UPLOADED")
        // No settings are saved here; the test checks only the status change and the queued work.
        val model = MainViewModel(app)
        val job = model.retryAll()
        waitUntil { job.isCompleted }
        assertEquals("1 message(s) queued for retry", model.message.value)
        assertEquals(listOf("PENDING", "UPLOADED"), listOf(row("failed").status, row("uploaded").status))
        assertEquals(1, queuedUploads().size)
    }
}
