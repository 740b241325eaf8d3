/*
 * Renders the vault tab from three view-model flows: the watchlist, the spike alerts and the
 * market feed, each collected as Compose state so the list redraws when any of them emits. Each
 * watched token is joined to the live feed by lowercased token address, and its card shows the
 * live price when there is one. Button taps go through small action objects that are remembered
 * per view model, so one instance survives recompositions. The bug-report panel keeps its own
 * composition-local text state and runs its report, copy and preview work in a coroutine scope
 * tied to the composition, so that work is cancelled when the panel leaves the screen.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.AcknowledgeAlertAction
import com.example.BuildLiveDiagnosticReport
import com.example.DeleteAlertAction
import com.example.RemoveFromWatchlistAction
import com.example.UpdateWatchlistThresholdAction
import com.example.core.AppCrashGuard
import com.example.ui.theme.NeonMint
import com.example.ui.theme.TextSecondary
import com.example.ui.viewmodel.FirestoreState
import com.example.ui.viewmodel.MarketUiState
import com.example.ui.viewmodel.MoonPulseViewModel
import kotlinx.coroutines.launch

/** Vault tab: the watchlist with alert thresholds, spike alerts, and the bug report. */
@Composable
fun VaultScreen(viewModel: MoonPulseViewModel) {
    // collectAsState subscribes while the screen is composed; each new watchlist value recomposes
    // the lazy list below.
    val watchlist by viewModel.watchlist.collectAsState()
    val alerts by viewModel.alerts.collectAsState()
    val market by viewModel.marketState.collectAsState()
    // remember keyed on the view model keeps one action object across recompositions and builds a
    // new one only when a different view model is passed in.
    val remove = remember(viewModel) { RemoveFromWatchlistAction(viewModel) }
    val bump = remember(viewModel) { UpdateWatchlistThresholdAction(viewModel) }
    val acknowledge = remember(viewModel) { AcknowledgeAlertAction(viewModel) }
    val delete = remember(viewModel) { DeleteAlertAction(viewModel) }
    // Feed items are keyed by lowercased address so that an address stored in different case on
    // the watchlist still matches. While the feed is Loading or Error the map is empty and every
    // card falls back to its stored price. If two feed items share an address, associateBy keeps
    // the later one.
    val liveByAddress = (market as? MarketUiState.Success)?.items.orEmpty().associateBy { it.tokenAddress.lowercase() }

    // A lazy column composes only the rows on screen; the headers, sections and bug panel are all
    // items of this one column.
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp), contentPadding = TabListPadding, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { Text("Alerts Vault", style = MaterialTheme.typography.titleLarge) }
        item { SectionTitle("Watchlist") }
        // The flow value is copied into a local so the when branches can smart-cast it; a
        // delegated property cannot be smart-cast.
        when (val w = watchlist) {
            is FirestoreState.Success -> {
                // An empty list gets a placeholder row, and the items call that follows then adds
                // no rows.
                if (w.data.isEmpty()) item { Text("No watched tokens yet", color = TextSecondary) }
                // Keys by document id let a card's composition follow its token when the list is
                // reordered; ids must be unique within the list, because LazyColumn rejects
                // duplicate keys.
                items(w.data, key = { it.id }) { token ->
                    val live = liveByAddress[token.tokenAddress.lowercase()]
                    Card(Modifier.fillMaxWidth()) {
                        // The live feed price wins over lastKnownPriceUsd; for example, a token
                        // stored at 0.010 that the feed now shows at 0.012 displays 0.012.
                        WatchlistCardContent(
                            token = token,
                            displayPrice = live?.priceUsd ?: token.lastKnownPriceUsd,
                            live = live,
                            onRemove = { remove(it) },
                            onBumpThreshold = { t, v -> bump(t, v) }
                        )
                    }
                }
            }
            is FirestoreState.Error -> item { Text(w.message, color = MaterialTheme.colorScheme.error) }
            // Loading is the state until the view model starts observing the signed-in user's
            // data, so a signed-out user keeps seeing this row.
            FirestoreState.Loading -> item { Text("Loading…", color = TextSecondary) }
        }
        item { SectionTitle("Spike alerts") }
        // The alerts section repeats the watchlist pattern: copy the value, branch on its state
        // and key each row by id.
        when (val a = alerts) {
            is FirestoreState.Success -> {
                if (a.data.isEmpty()) item { Text("No alerts", color = TextSecondary) }
                items(a.data, key = { it.id }) { alert ->
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(10.dp)) {
                            // Acknowledged alerts are drawn in the secondary colour, and
                            // unacknowledged ones in the accent colour.
                            Text("${alert.symbol} ${alert.alertType} +${"%.1f".format(alert.changePct)}%", color = if (alert.acknowledged) TextSecondary else NeonMint)
                            Text(alert.message, style = MaterialTheme.typography.bodySmall)
                            Row {
                                // The Acknowledge button appears only for unacknowledged alerts;
                                // it goes away once the alerts flow delivers the updated document.
                                if (!alert.acknowledged) TextButton(onClick = { acknowledge(alert.id) }) { Text("Acknowledge") }
                                TextButton(onClick = { delete(alert.id) }) { Text("Delete alert") }
                            }
                        }
                    }
                }
            }
            is FirestoreState.Error -> item { Text(a.message, color = MaterialTheme.colorScheme.error) }
            FirestoreState.Loading -> item { Text("Loading…", color = TextSecondary) }
        }
        // The bug-report panel is the last item, so it is composed only when the user scrolls to
        // the bottom.
        item { BugReportPanel(viewModel) }
    }
}

/** Job 16: the last crash and recovered error, append a note to BUG_REPORT.md, copy it whole, or preview the live diagnostics. */
@Composable
private fun BugReportPanel(viewModel: MoonPulseViewModel) {
    // The Android context is read from composition and passed to the crash guard and to the report
    // helpers.
    val context = LocalContext.current
    // Coroutines launched from this scope are cancelled when the panel leaves composition, which
    // stops a report or preview that is still running.
    val scope = rememberCoroutineScope()
    // The four remembered states survive recomposition but are reset when the panel leaves
    // composition and comes back.
    val note = remember { mutableStateOf("") }
    val confirmation = remember { mutableStateOf("") }
    val preview = remember { mutableStateOf("") }
    val building = remember { mutableStateOf(false) }
    // The live-report builder is remembered per view model, like the actions above.
    val buildLive = remember(viewModel) { BuildLiveDiagnosticReport(viewModel) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        SectionTitle("Bug report")
        // With no keys, remember reads the crash summaries once when the panel enters composition;
        // a crash recorded later shows only after the panel is composed again.
        val lastCrash = remember { AppCrashGuard.getLastCrashSummary(context) }
        val lastRecovered = remember { AppCrashGuard.getLastRecoveredErrorSummary(context) }
        // A null summary shows no line.
        lastCrash?.let { Text("Last crash: $it", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        lastRecovered?.let { Text("Last recovered error: $it", color = TextSecondary, style = MaterialTheme.typography.bodySmall) }
        OutlinedTextField(value = note.value, onValueChange = { note.value = it }, label = { Text("What went wrong?") }, modifier = Modifier.fillMaxWidth())
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The note state object itself is handed to bugReportEntry, and the field is cleared
            // only after that suspend call returns. The text it returns becomes the confirmation
            // line.
            TextButton(onClick = {
                scope.launch {
                    confirmation.value = bugReportEntry("Vault", context, buildLive, note)
                    note.value = ""
                }
            }) { Text("Append report") }
            // copyFullBugReport receives the confirmation state, so any message it sets appears in
            // the line below.
            TextButton(onClick = { scope.launch { copyFullBugReport(context, confirmation) } }) { Text("Copy BUG_REPORT.md") }
            // building is set to true on the main thread before the preview coroutine starts, and
            // the state is passed to refreshDiagnosticsPreview.
            TextButton(onClick = { building.value = true; scope.launch { refreshDiagnosticsPreview(buildLive, preview, building) } }) { Text("Live diagnostics") }
        }
        // The confirmation is cut to 200 characters and the preview to 600, so a long report
        // cannot grow the list item without bound.
        if (confirmation.value.isNotBlank()) Text(confirmation.value.take(200), color = NeonMint, style = MaterialTheme.typography.bodySmall)
        if (preview.value.isNotBlank()) Text(preview.value.take(600), color = TextSecondary, style = MaterialTheme.typography.bodySmall)
    }
}
