/*
 * Builds the main screen as one scrolling column holding a settings form bound to the view model's
 * draft, sync counters and a list of stored backups with one card each. Four view-model flows are
 * read as state. Every form edit goes back through viewModel.update as a copy of the draft, and
 * the buttons call view-model methods. MessageCard draws a single backup, and formatTime renders
 * both card times and upload times.
 */
package com.taldavel.smsgateway

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.taldavel.smsgateway.data.SmsBackup
import com.taldavel.smsgateway.model.SenderFilter
import java.text.DateFormat
import java.util.Date

// The runtime permissions the manifest declares: receiving, the SIM's slot and carrier, sending.
private val SMS_PERMISSIONS = arrayOf(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS)

/**
 * The form and the list share one lazy column, so they scroll together, and the whole form is a
 * single item.
 */
@Suppress("UNCHECKED_CAST")
@Composable
internal fun BackupScreen(viewModel: MainViewModel) {
    // Fixed parts such as the header, labels, button contents and spacer are read from this shared
    // object rather than built here.
    val texts = `ComposableSingletons$MainActivityKt`
    // Each flow is collected only while the lifecycle is at least started, and a new value
    // recomposes the screen.
    val draft by viewModel.draft.collectAsStateWithLifecycle()
    val message by viewModel.message.collectAsStateWithLifecycle()
    val status by viewModel.syncStatus.collectAsStateWithLifecycle()
    val messages by viewModel.messages.collectAsStateWithLifecycle()
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}
    // The senders text is kept as typed while it parses to the draft's list, so new lines and
    // separators stay; a list that was not typed here (the stored one) shows one sender per line.
    var sendersTyped by remember { mutableStateOf("") }
    // Parsing runs on every recomposition. When the draft list is replaced without typing here,
    // the typed text no longer parses to it, and the formatted list is shown instead.
    val sendersText = if (SenderFilter.parse(sendersTyped) == draft.allowedSenders) sendersTyped else SenderFilter.format(draft.allowedSenders)
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(content = texts.header)
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Requests all three permissions in one system prompt each time the button is
                // pressed.
                Button(onClick = { permissions.launch(SMS_PERMISSIONS) }, content = texts.grantPermissionsText)
                // Each edit hands viewModel.update a function that copies the draft with only this
                // field replaced; these fields show the draft's values directly, not a local copy.
                OutlinedTextField(
                    draft.workerUrl,
                    { value -> viewModel.update { it.copy(workerUrl = value) } },
                    Modifier.fillMaxWidth(),
                    label = texts.serverUrlLabel,
                    singleLine = true,
                )
                OutlinedTextField(
                    draft.apiToken,
                    { value -> viewModel.update { it.copy(apiToken = value) } },
                    Modifier.fillMaxWidth(),
                    label = texts.bearerTokenLabel,
                    singleLine = true,
                )
                OutlinedTextField(
                    draft.deviceId,
                    { value -> viewModel.update { it.copy(deviceId = value) } },
                    Modifier.fillMaxWidth(),
                    label = texts.deviceIdLabel,
                    singleLine = true,
                )
                // The button handlers are method-reference objects, cast to the no-argument type
                // that onClick expects.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = ViewModelSaveFunction(viewModel) as () -> Unit, content = texts.saveText)
                    OutlinedButton(onClick = ViewModelTestConnectionFunction(viewModel) as () -> Unit, content = texts.testConnectionText)
                }
                OutlinedTextField(
                    sendersText,
                    { value ->
                        sendersTyped = value
                        // Both the raw text and its parsed list are stored, so the comparison
                        // above can keep showing the text exactly as typed.
                        viewModel.update { it.copy(allowedSenders = SenderFilter.parse(value)) }
                    },
                    Modifier.fillMaxWidth(),
                    label = texts.sendersLabel,
                    placeholder = texts.sendersPlaceholder,
                    minLines = 3,
                )
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Switch(draft.consented, { checked -> viewModel.update { it.copy(consented = checked) } })
                    Text("I consent to backing up SMS from these senders to my server")
                }
                message?.let { Text(it) }
                // A null lastUpload reads Never.
                Text("Pending: ${status.pending} · Failed: ${status.failed} · Last upload: ${formatTime(status.lastUpload)}")
                Button(onClick = ViewModelRetryAllFunction(viewModel) as () -> Unit, content = texts.retryText)
            }
        }
        item(content = texts.listHeader)
        // An empty list shows one placeholder item in place of rows.
        if (messages.isEmpty()) {
            item(content = texts.emptyListText)
        } else {
            // Rows are keyed by each backup's eventId, which lazy lists require to be unique, and
            // each row reads its backup by index from this same messages snapshot.
            items(
                messages.size,
                ItemKeyAt(SmsBackupEventIdProperty as (SmsBackup) -> String, messages),
                ItemContentTypeAt(ItemContentTypeNull, messages),
                // BackupItemContent is the item lambda in its compiled form, taking the composer and flags.
                BackupItemContent(messages) as @Composable LazyItemScope.(Int) -> Unit,
            )
        }
        item(content = texts.bottomSpacer)
    }
}

/**
 * Draws one backup as a card: sender and status on top, up to four lines of body, the SIM and
 * receive time, then the last error if there is one.
 */
@Composable
internal fun MessageCard(backup: SmsBackup) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // A blank or whitespace-only sender shows Unknown sender.
                Text(backup.sender.ifBlank { "Unknown sender" }, fontWeight = FontWeight.Bold)
                // Only the exact status FAILED gets the error colour; every other value uses the
                // primary colour.
                Text(
                    backup.status,
                    color = if (backup.status == "FAILED") MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                )
            }
            Text(backup.body, maxLines = 4)
            // The slot is shown one higher: index 0 reads SIM 1, 1 reads SIM 2, and any negative
            // index reads SIM unknown.
            Text(
                "SIM ${backup.simSlotIndex.takeIf { it >= 0 }?.plus(1) ?: "unknown"} · ${formatTime(backup.receivedAt)}",
                style = MaterialTheme.typography.bodySmall,
            )
            // Omitted when lastError is empty or only whitespace.
            if (backup.lastError.isNotBlank()) {
                Text(backup.lastError, color = MaterialTheme.colorScheme.error)
            }
        }
    }
}

/**
 * Formats epoch milliseconds as a short date and time in the default locale and time zone, making
 * a new formatter on each call; null reads Never.
 */
private fun formatTime(value: Long?): String {
    if (value == null) return "Never"
    return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(value))
}
