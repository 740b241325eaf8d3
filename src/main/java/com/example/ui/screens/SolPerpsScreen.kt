/*
 * Renders the SOL perps tab as one scrolling list driven entirely by the view model's uiState
 * flow. The list covers the market header and banners, the mode, sizing and order controls,
 * positions and history, the strategy and meme/DeFi venue settings, the gateway and supervisor,
 * and finally the perps wallet. Every tap goes through an action object built from the view model,
 * so apart from the gateway text field and the wallet card's dialog flags, the screen keeps no
 * state of its own and changes only when uiState emits. The trade detail dialog is opened and
 * closed through the view model's selected trade, not through a local flag.
 */
package com.example.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import com.example.ApplyBestBacktestStrategyRef
import com.example.BuildPerpsDiagnosticReportReference
import com.example.ClearActionBannerRef
import com.example.ClearPerpsErrorsReference
import com.example.GenerateFreshPerpsWalletReference
import com.example.HidePerpsWalletSecretsReference
import com.example.ImportPerpsWalletInputReference
import com.example.MovePositionToBreakevenRef
import com.example.OpenManualPositionForContractReference
import com.example.PanicCloseAllAndHaltRef
import com.example.RefreshNowRef
import com.example.ResetCurrentModeHistoryAndStatsRef
import com.example.ResetPerpsWalletTransferStateReference
import com.example.RevealPerpsWalletSecretsReference
import com.example.SelectActivePerpContractReference
import com.example.SelectAllMemeDefiVenuesReference
import com.example.SelectTradeForDetailReference
import com.example.SendSolFromPerpsWalletReference
import com.example.SetCollateralFractionOfSpendableReference
import com.example.SetExecutionMode
import com.example.SetMemeDefiSectorFilterReference
import com.example.SetTimeframe
import com.example.ToggleAutoRouteAllMemeVenuesReference
import com.example.ToggleAutoTradingRef
import com.example.ToggleMemeDefiOnlyAutoModeReference
import com.example.ToggleMemeDefiVenueEnabledReference
import com.example.TogglePerpsAiSupervisorReference
import com.example.UpdateConfigRef
import com.example.UpdateDirectionBias
import com.example.UpdateGatewayUrlRef
import com.example.UpdateStrategy
import com.example.UpdateVenue
import com.example.data.model.PerpDirectionBias
import com.example.data.model.PerpMarketCategory
import com.example.data.model.PerpSide
import com.example.data.model.PerpStrategyId
import com.example.data.model.PerpTimeframe
import com.example.data.model.PerpsExecutionMode
import com.example.data.model.PerpsVenue
import com.example.ui.security.SecureClipboard
import com.example.ui.theme.CrimsonCoral
import com.example.ui.theme.NeonMint
import com.example.ui.theme.SolarAmber
import com.example.ui.theme.TextSecondary
import com.example.ui.theme.monoFontFamily
import com.example.ui.viewmodel.SolPerpsEngine
import com.example.ui.viewmodel.SolPerpsViewModel
import java.util.Locale

/** SOL Perps tab: contracts and signal, orders and positions, risk settings and the perps wallet. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SolPerpsScreen(viewModel: SolPerpsViewModel) {
    // Collected once at the top, so every section below reads the same snapshot and recomposes
    // together when the view model emits a new state.
    val state by viewModel.uiState.collectAsState()
    // Each action object is keyed on the view model, so it is built once and reused across
    // recompositions, and rebuilt only if a different view model is passed in.
    val refresh = remember(viewModel) { RefreshNowRef(viewModel) }
    val selectContract = remember(viewModel) { SelectActivePerpContractReference(viewModel) }
    val openManual = remember(viewModel) { OpenManualPositionForContractReference(viewModel) }
    val breakeven = remember(viewModel) { MovePositionToBreakevenRef(viewModel) }
    val panic = remember(viewModel) { PanicCloseAllAndHaltRef(viewModel) }
    val toggleAuto = remember(viewModel) { ToggleAutoTradingRef(viewModel) }
    val setMode = remember(viewModel) { SetExecutionMode(viewModel) }
    val updateConfig = remember(viewModel) { UpdateConfigRef(viewModel) }
    val updateStrategy = remember(viewModel) { UpdateStrategy(viewModel) }
    val updateVenue = remember(viewModel) { UpdateVenue(viewModel) }
    val updateBias = remember(viewModel) { UpdateDirectionBias(viewModel) }
    val setCollateral = remember(viewModel) { SetCollateralFractionOfSpendableReference(viewModel) }
    val applyBest = remember(viewModel) { ApplyBestBacktestStrategyRef(viewModel) }
    val selectTrade = remember(viewModel) { SelectTradeForDetailReference(viewModel) }
    val setTimeframe = remember(viewModel) { SetTimeframe(viewModel) }
    val setSector = remember(viewModel) { SetMemeDefiSectorFilterReference(viewModel) }
    val toggleMemeOnly = remember(viewModel) { ToggleMemeDefiOnlyAutoModeReference(viewModel) }
    val toggleVenue = remember(viewModel) { ToggleMemeDefiVenueEnabledReference(viewModel) }
    val toggleAutoRoute = remember(viewModel) { ToggleAutoRouteAllMemeVenuesReference(viewModel) }
    val selectAllVenues = remember(viewModel) { SelectAllMemeDefiVenuesReference(viewModel) }
    val resetHistory = remember(viewModel) { ResetCurrentModeHistoryAndStatsRef(viewModel) }
    val clearBanner = remember(viewModel) { ClearActionBannerRef(viewModel) }
    val updateGateway = remember(viewModel) { UpdateGatewayUrlRef(viewModel) }
    val toggleSupervisor = remember(viewModel) { TogglePerpsAiSupervisorReference(viewModel) }
    val clearErrors = remember(viewModel) { ClearPerpsErrorsReference(viewModel) }
    val buildReport = remember(viewModel) { BuildPerpsDiagnosticReportReference(viewModel) }
    // Seeded once from the stored gateway URL. Because remember has no key, the field keeps the
    // user's unsaved edits across recompositions and does not follow later changes to
    // state.security.gatewayUrl while the screen stays composed.
    var gatewayInput by remember { mutableStateOf(state.security.gatewayUrl) }
    val config = state.config

    // TabListPadding adds bottom space so the last item, the wallet card, can scroll above any
    // floating control.
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp), contentPadding = TabListPadding, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(state.activeMarketContract.displaySymbol, style = MaterialTheme.typography.titleLarge)
                    // The mark price goes through the engine's formatter, as every other price on
                    // this screen does, so all prices share one format.
                    Text(
                        "Mark ${SolPerpsEngine.formatPerpPrice(state.market.markPriceUsd)} • ${state.market.sourceLabel}",
                        color = TextSecondary
                    )
                }
                Button(onClick = refresh) { Text("Refresh perps") }
            }
            // The feed error and the action banner are shown only while the view model holds a
            // non-null value; OK clears the banner in the view model rather than hiding it
            // locally.
            state.feedError?.let { Text(it, color = CrimsonCoral) }
            state.lastActionBanner?.let {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(it, color = SolarAmber, modifier = Modifier.weight(1f))
                    TextButton(onClick = clearBanner) { Text("OK") }
                }
            }
            Text("Signal: ${state.consensus.summary} (${state.consensus.confluenceScore}/100)", color = TextSecondary)
        }
        item {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A chip is selected when its entry equals the current mode or timeframe, so
                // exactly one chip per group is highlighted; tapping one asks the view model to
                // switch.
                PerpsExecutionMode.entries.forEach { m -> FilterChip(selected = state.mode == m, onClick = { setMode(m) }, label = { Text(m.label) }) }
                PerpTimeframe.entries.forEach { tf -> FilterChip(selected = state.market.timeframe == tf, onClick = { setTimeframe(tf) }, label = { Text(tf.label) }) }
            }
            // The whole row is the toggle, and the Switch has a null onCheckedChange, so a tap is
            // handled once by the row; the new value passed by switchRow is ignored because
            // toggleAuto flips the current setting.
            Row(Modifier.switchRow(state.isAutoTradingEnabled) { toggleAuto() }, verticalAlignment = Alignment.CenterVertically) {
                Text("Auto trading", Modifier.weight(1f))
                Switch(checked = state.isAutoTradingEnabled, onCheckedChange = null)
            }
            // Locale.US keeps the decimal point as "." on any device, so 1.23456 SOL shows as
            // "1.2346".
            Text("Spendable ${"%.4f".format(Locale.US, state.spendableSol)} SOL • collateral ${"%.4f".format(Locale.US, config.collateralSol)} SOL • ${config.leverage}x", color = TextSecondary)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each button sets collateral to that fraction of spendable SOL; the label
                // truncates f * 100 to an integer, giving "10%", "25%" and "50%".
                listOf(0.1, 0.25, 0.5).forEach { f -> OutlinedButton(onClick = { setCollateral(f) }) { Text("${(f * 100).toInt()}%") } }
                // Raising leverage is clamped to the config's own cap, for example leverage 9.5
                // with cap 10 gives 10.5, coerced down to 10.
                OutlinedButton(onClick = { updateConfig { it.copy(leverage = (it.leverage + 1.0).coerceAtMost(it.maxLeverageCap)) } }) { Text("Leverage +1") }
                // Lowering leverage never goes below 1x, so 1.5 becomes 0.5, which is raised back
                // to 1.0.
                OutlinedButton(onClick = { updateConfig { it.copy(leverage = (it.leverage - 1.0).coerceAtLeast(1.0)) } }) { Text("Leverage -1") }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Manual orders always target the active market contract shown in the header; only
                // the side differs between the two buttons.
                Button(onClick = { openManual.invoke(state.activeMarketContract.coin, PerpSide.LONG) }) { Text("Open LONG") }
                Button(onClick = { openManual.invoke(state.activeMarketContract.coin, PerpSide.SHORT) }) { Text("Open SHORT") }
                OutlinedButton(onClick = panic) { Text("Panic close") }
            }
        }
        item {
            SectionTitle("Open positions (${state.openPositionsForCurrentMode.size})")
        }
        // Cards are keyed by position id so each card stays tied to its position when the list
        // changes; LazyColumn throws if two positions share an id.
        items(state.openPositionsForCurrentMode, key = { it.id }) { p ->
            Card(Modifier.fillMaxWidth().clickable { selectTrade.invoke(p) }) {
                Column(Modifier.padding(10.dp)) {
                    Text("${p.side.label} ${p.tokenSymbol} ${p.leverage}x @ ${SolPerpsEngine.formatPerpPrice(p.entryPriceUsd)} • ${p.executionVenueLabel}")
                    // Zero PnL counts as a gain for the colour, since the test is >= 0.
                    Text("PnL ${"%.2f".format(Locale.US, p.unrealizedPnlUsd)} USD • stop ${SolPerpsEngine.formatPerpPrice(p.stopLossPriceUsd)}", color = if (p.unrealizedPnlUsd >= 0) NeonMint else CrimsonCoral)
                    // Asks the view model to move that position's stop to breakeven, by id,
                    // without opening the detail dialog.
                    TextButton(onClick = { breakeven(p.id) }) { Text("Breakeven") }
                }
            }
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Count and net PnL both describe the current execution mode only, and Reset
                // history clears that mode's history and stats.
                SectionTitle("History: ${state.closedPositionsForCurrentMode.size} closed • net ${"%.4f".format(Locale.US, state.stats.netPnlSol)} SOL", Modifier.weight(1f))
                TextButton(onClick = resetHistory) { Text("Reset history") }
            }
        }
        item {
            SectionTitle("Strategy")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                PerpStrategyId.entries.forEach { s -> FilterChip(selected = config.activeStrategy == s, onClick = { updateStrategy(s) }, label = { Text(s.shortTag) }) }
                OutlinedButton(onClick = applyBest) { Text("Best backtest") }
            }
            // Only the first three backtest results are listed, in the order the view model
            // supplies them.
            state.backtestResults.take(3).forEach { r ->
                Text("${r.label}: ${r.tradesCount} trades, WR ${"%.0f".format(Locale.US, r.winRatePct)}%, ${"%.4f".format(Locale.US, r.netPnlSol)} SOL", style = MaterialTheme.typography.bodySmall)
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                PerpDirectionBias.entries.forEach { b -> FilterChip(selected = config.directionBias == b, onClick = { updateBias(b) }, label = { Text(b.label) }) }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                PerpsVenue.entries.forEach { v -> FilterChip(selected = config.venue == v, onClick = { updateVenue(v) }, label = { Text(v.label) }) }
            }
        }
        item {
            SectionTitle("Meme & DeFi perps")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // One sector chip is selected at a time, matched against the config's sector
                // filter.
                PerpMarketCategory.entries.forEach { c -> FilterChip(selected = config.memeDefiSectorFilter == c, onClick = { setSector.invoke(c) }, label = { Text(c.shortLabel) }) }
            }
            // toggleMemeOnly ignores the value switchRow passes and flips the setting itself.
            Row(Modifier.switchRow(config.memeDefiAutoOnlyEnabled) { toggleMemeOnly.invoke() }, verticalAlignment = Alignment.CenterVertically) {
                Text("Meme/DeFi only auto", Modifier.weight(1f))
                Switch(checked = config.memeDefiAutoOnlyEnabled, onCheckedChange = null)
            }
            // Unlike the other switch rows, this one forwards the new value from switchRow, so the
            // view model receives the requested state rather than a bare toggle.
            Row(Modifier.switchRow(config.autoRouteAllMemeVenues) { toggleAutoRoute.invoke(it) }, verticalAlignment = Alignment.CenterVertically) {
                Text("Auto-route all venues", Modifier.weight(1f))
                Switch(checked = config.autoRouteAllMemeVenues, onCheckedChange = null)
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Only venues that support meme/DeFi markets are offered; a chip is selected while
                // its venue is in the enabled set, and tapping toggles that membership.
                PerpsVenue.memeDefiSupportedVenues().forEach { v ->
                    FilterChip(selected = v in config.enabledMemeDefiVenues, onClick = { toggleVenue.invoke(v) }, label = { Text(v.label) })
                }
                TextButton(onClick = { selectAllVenues.invoke() }) { Text("All venues") }
            }
        }
        // At most twelve opportunities are shown, keyed by contract coin, so two entries with the
        // same coin would throw; tapping one makes it the active contract.
        items(state.memeDefiOpportunities.take(12), key = { it.contract.coin }) { o ->
            Card(Modifier.fillMaxWidth().clickable { selectContract.invoke(o.contract.coin) }) {
                Text(
                    "${o.contract.displaySymbol} ${SolPerpsEngine.formatPerpPrice(o.markPriceUsd)} • 24h ${"%.1f".format(Locale.US, o.change24hPct)}% • alpha ${o.alphaScore}",
                    Modifier.padding(10.dp)
                )
            }
        }
        item {
            SectionTitle("Perps gateway")
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(value = gatewayInput, onValueChange = { gatewayInput = it }, label = { Text("Gateway URL") }, singleLine = true, modifier = Modifier.weight(1f))
                // Save hands the raw text to the view model; this screen does no URL checking of
                // its own.
                TextButton(onClick = { updateGateway(gatewayInput) }) { Text("Save") }
            }
            // The supervisor state is combined through withErrors with the view model's diagnostic
            // errors before display, so the panel's counts and list draw on both.
            SupervisorPanel(
                supervisor = state.aiSupervisor.withErrors(state.diagnosticErrors),
                onToggle = { toggleSupervisor.invoke() },
                onClearErrors = { clearErrors.invoke() },
                onBuildReport = { buildReport.invoke() }
            )
        }
        // The wallet card gets the view model rather than callbacks, because it builds its own
        // wallet actions.
        item { PerpsWalletCard(viewModel, state.perpsWalletState) }
    }

    // The dialog exists only while the view model holds a selected trade; both dismissal paths
    // send null, which clears the selection and removes the dialog on the next state.
    state.selectedTradeForDetail?.let { p ->
        AlertDialog(
            onDismissRequest = { selectTrade.invoke(null) },
            confirmButton = { TextButton(onClick = { selectTrade.invoke(null) }) { Text("Close") } },
            title = { Text("${p.side.label} ${p.tokenSymbol}") },
            text = {
                Text(
                    "Entry ${SolPerpsEngine.formatPerpPrice(p.entryPriceUsd)} • mark ${SolPerpsEngine.formatPerpPrice(p.markPriceUsd)}\n" +
                        "Liq ${SolPerpsEngine.formatPerpPrice(p.liquidationPriceUsd)} • TP ${SolPerpsEngine.formatPerpPrice(p.takeProfitPriceUsd)}\n" +
                        "Collateral ${p.collateralSol} SOL • ${p.entryReason}\n" +
                        "Venue ${p.executionVenueLabel} • route ${p.executionRouteLabel}\nTx ${p.txSignature}"
                )
            }
        )
    }
}

/**
 * Perps wallet section: wires wallet actions into the shared WalletPanel and adds an address
 * header, a receive dialog and a key export dialog. showReceive, showExport and the copied message
 * are local, so they reset when the card leaves composition.
 */
@Composable
private fun PerpsWalletCard(viewModel: SolPerpsViewModel, wallet: com.example.data.model.DevWalletUiState) {
    val generate = remember(viewModel) { GenerateFreshPerpsWalletReference(viewModel) }
    val import = remember(viewModel) { ImportPerpsWalletInputReference(viewModel) }
    val reveal = remember(viewModel) { RevealPerpsWalletSecretsReference(viewModel) }
    val hide = remember(viewModel) { HidePerpsWalletSecretsReference(viewModel) }
    val send = remember(viewModel) { SendSolFromPerpsWalletReference(viewModel) }
    val reset = remember(viewModel) { ResetPerpsWalletTransferStateReference(viewModel) }
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    var showReceive by remember { mutableStateOf(false) }
    var showExport by remember { mutableStateOf(false) }
    var copied by remember { mutableStateOf<String?>(null) }
    val address = wallet.walletInfo?.publicAddress
    // Every copy goes through SecureClipboard with a sensitive flag, then sets the message shown
    // in the header, for example "Perps address copied".
    val copy = { label: String, text: String, sensitive: Boolean ->
        SecureClipboard.copyText(context, label, text, sensitive)
        copied = "$label copied"
    }
    // Supplies the shared composable contents used for the wallet's button labels and header
    // pieces below.
    val contents = ComposableSingletonsSolPerpsWalletComponentsKt
    WalletPanel(
        title = "Perps Wallet",
        state = wallet,
        onGenerate = { generate.invoke() },
        onImport = { import.invoke(it) },
        onReveal = { reveal.invoke() },
        onHide = { hide.invoke() },
        onSend = { to, amount -> send.invoke(to, amount) },
        onResetTransfer = { reset.invoke() },
        buttons = WalletButtonContents(
            send = contents.lambda_1621501874App,
            seed = contents.lambda_183449009App,
            import = contents.lambda1371842392App
        ),
        header = {
            contents.lambda_1111005796App()
            if (address != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    contents.lambda_1884907436App()
                    // Shows the first and last six characters, so a 44-character address renders
                    // as 6 + "…" + 6; an address shorter than twelve characters would repeat some
                    // characters.
                    Text("${address.take(6)}…${address.takeLast(6)}", Modifier.weight(1f), fontFamily = monoFontFamily)
                    // The public address is copied with the sensitive flag off.
                    IconButton(onClick = { copy("Perps address", address, false) }, content = contents.lambda_2138571101App)
                    // runCatching swallows any exception from openUri, so a device that cannot
                    // open the explorer page leaves the tap with no effect instead of crashing.
                    IconButton(onClick = { runCatching { uriHandler.openUri("https://solscan.io/account/$address") } }, content = contents.lambda_910072870App)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedButton(onClick = { showReceive = true }, content = contents.lambda_91795625App)
                    // reveal runs before the flag is set; the export dialog still waits for
                    // wallet.secrets to become non-null, so it appears only after the view model
                    // has supplied the secrets.
                    OutlinedButton(onClick = { reveal.invoke(); showExport = true }, content = contents.lambda_157863857App)
                }
                copied?.let { Text(it, color = NeonMint) }
            }
        }
    )
    // Both the local flag and a known address are required, so the receive dialog cannot open for
    // a wallet without an address.
    if (showReceive && address != null) {
        AlertDialog(
            onDismissRequest = { showReceive = false },
            confirmButton = { TextButton(onClick = { copy("Perps address", address, false); showReceive = false }) { Text("Copy address") } },
            dismissButton = { TextButton(onClick = { showReceive = false }) { Text("Close") } },
            title = { Text("Receive SOL") },
            text = { Text("Send SOL (Solana) to this perps wallet:\n$address", fontFamily = monoFontFamily) }
        )
    }
    // Copied to a local val so the null check below smart-casts it inside the dialog lambdas.
    val secrets = wallet.secrets
    if (showExport && secrets != null) {
        AlertDialog(
            onDismissRequest = { hide.invoke(); showExport = false },
            confirmButton = { TextButton(onClick = { copy("Private key", secrets.privateKeyBase58, true) }) { Text("Copy private key") } },
            dismissButton = { TextButton(onClick = { hide.invoke(); showExport = false }) { Text("Close") } },
            title = { Text("Export Keys") },
            text = {
                Text(
                    "Private key (base58):\n${secrets.privateKeyBase58}\n\nKeypair bytes:\n${secrets.privateKeyUint8Array}",
                    fontFamily = monoFontFamily
                )
            }
        )
    }
}
