/*
 * Holds the state for the settings and status screen. That state is an in-memory draft of the
 * settings, a single status message, and recent backups and sync counts streamed from the
 * database. save checks the draft, stores it and queues an upload. retryAll and testConnection run
 * on the IO dispatcher, then post their result to message on the main thread.
 */
package com.taldavel.smsgateway

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.taldavel.smsgateway.data.SmsBackup
import com.taldavel.smsgateway.model.GatewaySettings
import com.taldavel.smsgateway.model.SettingsValidator
import com.taldavel.smsgateway.network.HttpJsonClient
import com.taldavel.smsgateway.network.R2UploadWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val app = application as SmsGatewayApplication
    private val dao = app.container.database.gatewayDao()
    private val repository = app.container.settings

    /**
     * Edits stay in this draft until save succeeds; it starts from the stored settings.
     */
    val draft = MutableStateFlow(repository.current())
    val message = MutableStateFlow<String?>(null)
    val messages: StateFlow<List<SmsBackup>> =
        dao.observeRecentBackups().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    /**
     * combine emits only once all four sources have emitted, so SyncStatus() shows until then.
     * Pending adds uploading rows, so 3 pending and 1 uploading show as 4.
     */
    val syncStatus: StateFlow<SyncStatus> = combine(
        dao.observeCount("PENDING"),
        dao.observeCount("UPLOADING"),
        dao.observeCount("FAILED"),
        dao.observeLastUpload(),
    ) { pending, uploading, failed, last ->
        SyncStatus(pending + uploading, failed, last)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), SyncStatus())

    /**
     * Clearing message here removes a stale error or success text as soon as the user edits.
     */
    fun update(transform: (GatewaySettings) -> GatewaySettings) {
        draft.value = transform(draft.value)
        message.value = null
    }

    fun save() {
        val validation = SettingsValidator.validate(draft.value)
        if (!validation.valid) {
            message.value = validation.errors.joinToString("\n")
            return
        }
        repository.save(draft.value)
        // Reloading from the repository makes the draft match what was stored rather than the
        // edited copy.
        draft.value = repository.current()
        R2UploadWorker.enqueue(app)
        message.value = "Backup settings saved securely"
    }

    fun retryAll(): Job = viewModelScope.launch(Dispatchers.IO) {
        // The returned count of reset rows feeds the message below.
        val count = dao.resetRetryable()
        R2UploadWorker.enqueue(app)
        withContext(Dispatchers.Main) { message.value = "$count message(s) queued for retry" }
    }

    fun testConnection(): Job = viewModelScope.launch(Dispatchers.IO) {
        val current = draft.value
        val validation = SettingsValidator.validate(current)
        // Unlike save, which joins every error, this reports only the first one.
        val status = if (!validation.valid) {
            validation.errors.first()
        } else {
            runCatching {
                // trimEnd gives a URL ending in '/' exactly one slash before health. Any exception
                // is turned into a message naming only its class.
                val response = HttpJsonClient.get("${current.workerUrl.trimEnd('/')}/health")
                if (response.successful) "Server health check passed" else "Server returned HTTP ${response.code}"
            }.getOrElse { "Connection failed (${it.javaClass.simpleName})" }
        }
        withContext(Dispatchers.Main) { message.value = status }
    }
}
