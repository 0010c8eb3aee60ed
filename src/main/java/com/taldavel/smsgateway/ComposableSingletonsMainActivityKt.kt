/*
 * Holds fixed UI text and spacing as composable lambda values. Each is created once, and the same
 * instance can be passed to any slot that takes content. None reads state or takes parameters, so
 * each draws the same thing every time. The receiver type decides where a value fits:
 * LazyItemScope values are lazy-list items, RowScope values suit row-content slots such as button
 * content, and plain values suit label or placeholder slots.
 */
package com.taldavel.smsgateway

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Stateless composable lambdas shared by the MainActivity screen.
object `ComposableSingletons$MainActivityKt` {

    /**
     * The 8.dp spacer is part of the same list item as the title, so it scrolls away with it.
     */
    internal val header: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(8.dp))
        Text("SMS Backup", style = MaterialTheme.typography.headlineMedium)
        Text("Backs up SMS from the senders you choose")
    }

    internal val grantPermissionsText: @Composable RowScope.() -> Unit = {
        Text("Grant SMS permissions")
    }

    internal val serverUrlLabel: @Composable () -> Unit = {
        Text("Server base URL (HTTPS)")
    }

    internal val bearerTokenLabel: @Composable () -> Unit = {
        Text("Per-device bearer token")
    }

    internal val deviceIdLabel: @Composable () -> Unit = {
        Text("Device ID")
    }

    internal val saveText: @Composable RowScope.() -> Unit = {
        Text("Save")
    }

    internal val testConnectionText: @Composable RowScope.() -> Unit = {
        Text("Test connection")
    }

    internal val sendersLabel: @Composable () -> Unit = {
        Text("Phone numbers or sender IDs")
    }

    /**
     * The newline makes a two-line hint with one sender per line: a phone number in international
     * form and an alphanumeric sender ID.
     */
    internal val sendersPlaceholder: @Composable () -> Unit = {
        Text("+910000000000\nHDFCBK")
    }

    internal val retryText: @Composable RowScope.() -> Unit = {
        Text("Retry pending / failed")
    }

    internal val listHeader: @Composable LazyItemScope.() -> Unit = {
        HorizontalDivider()
        Text("Recent received SMS", fontWeight = FontWeight.Bold)
    }

    internal val emptyListText: @Composable LazyItemScope.() -> Unit = {
        Text("No SMS from allowed senders yet")
    }

    /**
     * Being its own list item, this 24.dp spacer leaves room after the last entry.
     */
    internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }
}
