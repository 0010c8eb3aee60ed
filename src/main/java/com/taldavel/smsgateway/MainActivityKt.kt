package com.taldavel.smsgateway

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.taldavel.smsgateway.data.SmsBackup
import java.text.DateFormat
import java.util.Date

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
                // A blank sender shows a placeholder instead of an empty bold label.
                Text(backup.sender.ifBlank { "Unknown sender" }, fontWeight = FontWeight.Bold)
                // Only the exact status FAILED gets the error colour; every other value uses
                // primary.
                Text(
                    backup.status,
                    color = if (backup.status == "FAILED") MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                )
            }
            Text(backup.body, maxLines = 4)
            // The slot index is shown one-based (0 becomes SIM 1); any negative index shows
            // unknown.
            Text(
                "SIM ${backup.simSlotIndex.takeIf { it >= 0 }?.plus(1) ?: "unknown"} · ${formatTime(backup.receivedAt)}",
                style = MaterialTheme.typography.bodySmall,
            )
            // The error line appears only when lastError has non-whitespace text.
            if (backup.lastError.isNotBlank()) {
                Text(backup.lastError, color = MaterialTheme.colorScheme.error)
            }
        }
    }
}

private fun formatTime(value: Long?): String {
    // A null time shows Never; otherwise short date and time in the default locale.
    if (value == null) return "Never"
    return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(value))
}
