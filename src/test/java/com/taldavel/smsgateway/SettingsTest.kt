package com.taldavel.smsgateway

import com.taldavel.smsgateway.data.SettingsRepository
import com.taldavel.smsgateway.model.GatewaySettings
import com.taldavel.smsgateway.stubs.BackupServerStandIn
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val folder = TemporaryFolder()

    @Before
    fun setUp() = useTestWorkManager()

    @Test
    fun saveShowsEveryErrorOfABadDraftAndStoresNothing() {
        val model = MainViewModel(app)
        model.update { it.copy(workerUrl = "http://backup.example.test", deviceId = " ") }
        model.save()
        assertEquals(
            "Server base URL must be an https:// address\nBearer token is required\nDevice ID is required\nAdd at least one allowed sender",
            model.message.value,
        )
        assertEquals("", SettingsRepository(app).current().workerUrl)
        assertEquals(emptyList<Any>(), queuedUploads())
    }

    @Test
    fun saveStoresTheSettingsEncryptedAndNormalisedAndQueuesTheUpload() {
        val model = MainViewModel(app)
        val deviceId = model.draft.value.deviceId
        model.update {
            it.copy(consented = true, workerUrl = " https://backup.example.test/ ", apiToken = "secret", allowedSenders = listOf("+44 7700 900123", "07700 900123", "HDFCBK"))
        }
        model.save()
        assertEquals("Backup settings saved securely", model.message.value)
        val expected = GatewaySettings(true, "https://backup.example.test", "secret", deviceId, listOf("+44 7700 900123", "HDFCBK"))
        assertEquals(expected, model.draft.value)
        // A new repository reads the file again, as after a restart.
        assertEquals(expected, SettingsRepository(app).current())
        assertEquals(1, queuedUploads().size)
        val file = app.getSharedPreferences("encrypted_gateway_settings", 0).all.toString()
        assertFalse(file.contains("backup.example.test") || file.contains("worker_url"))
    }

    @Test
    fun testConnectionReportsTheServersHealth() {
        val model = MainViewModel(app)
        fun check(url: String, token: String = "secret"): String? {
            model.update { it.copy(workerUrl = url, apiToken = token, allowedSenders = listOf("HDFCBK")) }
            val job: Job = model.testConnection()
            waitUntil { job.isCompleted }
            return model.message.value
        }
        BackupServerStandIn("secret", folder.root).use { server ->
            server.trustIt()
            assertEquals("Server health check passed", check(server.url + "/"))
            assertEquals("Server returned HTTP 404", check(server.url + "/missing"))
            assertEquals("Bearer token is required", check(server.url, token = ""))
            assertEquals(2, server.requestCount)
        }
        assertEquals("Connection failed (ConnectException)", check("https://localhost:1"))
    }
}
