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
     * Each value captures no state, so one instance can be reused across recompositions. The
     * LazyItemScope receiver means this block renders as a lazy list item, here the screen header.
     */
    internal val `lambda$_2036338897`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(8.dp))
        Text("SMS Backup", style = MaterialTheme.typography.headlineMedium)
        Text("Backs up SMS from the senders you choose")
    }

    /**
     * The RowScope receiver lets this label serve as button content, since button bodies are laid
     * out in a row.
     */
    internal val `lambda$1413665861`: @Composable RowScope.() -> Unit = {
        Text("Grant SMS permissions")
    }

    internal val `lambda$_1748344139`: @Composable () -> Unit = {
        Text("Server base URL (HTTPS)")
    }

    internal val `lambda$_1108662050`: @Composable () -> Unit = {
        Text("Per-device bearer token")
    }

    internal val `lambda$_92441923`: @Composable () -> Unit = {
        Text("Device ID")
    }

    internal val `lambda$_1026648732`: @Composable RowScope.() -> Unit = {
        Text("Save")
    }

    internal val `lambda$_969263326`: @Composable RowScope.() -> Unit = {
        Text("Test connection")
    }

    internal val `lambda$_1882926828`: @Composable () -> Unit = {
        Text("Phone numbers or sender IDs")
    }

    /**
     * Two sample entries on separate lines show that senders are entered one per line, as either a
     * phone number in international form or an alphanumeric sender ID.
     */
    internal val `lambda$1175182421`: @Composable () -> Unit = {
        Text("+910000000000\nHDFCBK")
    }

    internal val `lambda$_926734053`: @Composable RowScope.() -> Unit = {
        Text("Retry pending / failed")
    }

    internal val `lambda$_1920277484`: @Composable LazyItemScope.() -> Unit = {
        HorizontalDivider()
        Text("Recent received SMS", fontWeight = FontWeight.Bold)
    }

    /**
     * Shown in place of the list when no messages match the allowed senders.
     */
    internal val `lambda$_149207564`: @Composable LazyItemScope.() -> Unit = {
        Text("No SMS from allowed senders yet")
    }

    /**
     * Bottom padding so the last list item is not flush with the screen edge.
     */
    internal val `lambda$_2054860173`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }
}
