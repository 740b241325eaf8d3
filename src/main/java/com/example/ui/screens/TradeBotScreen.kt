/*
 * Renders the Trade Bot tab: a tab row chooses between the Pro Day Trader panel and the Dev Deploy
 * panel, and the dev wallet panel sits under either one. Each panel collects its own flows from
 * the view model and from BotDiagnosticsManager's channels, and sends every action through an
 * action object remembered per view model. SupervisorPanel is shared by both bots and by the perps
 * screen; it takes the supervisor state with recent errors merged in, plus callbacks for the
 * switch, clearing errors and building a report string. Local state is limited to text fields, the
 * shown deployer keys and the copied flag, all of which reset when the composable leaves
 * composition.
 */
package com.example.ui.screens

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
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.BlacklistDayTradePositionAction
import com.example.BuildDayTraderDiagnosticReport
import com.example.BuildDevDeployDiagnosticReport
import com.example.ClearClosedDayTrades
import com.example.ClearDayTraderErrors
import com.example.ClearDevDeployErrors
import com.example.ClearStagedBotDraft
import com.example.CloseBotPosition
import com.example.ConsultExternalAiCouncilAction
import com.example.DepositSolToBot
import com.example.DismissBotDeployment
import com.example.DismissDayTrade
import com.example.DismissDayTradeErrorNoticeAction
import com.example.LaunchAutomatedCoinAndTrade
import com.example.OnBotOmniSearchQueryChanged
import com.example.PrepareGuruCoinDraft
import com.example.PulseDayTradeMarketMove
import com.example.RegenerateBotLogo
import com.example.RegenerateStagedCoinArt
import com.example.ResetDayTraderStats
import com.example.SellAllActiveDeployments
import com.example.SellAllDayTradePosition
import com.example.SellAllOpenDayTrades
import com.example.SellBotDownToMoonbag
import com.example.SetActiveBotTab
import com.example.SetBotExecutionMode
import com.example.SetDayTradeTokenQuery
import com.example.SetPumpPortalApiKey
import com.example.SimulateMarketMove
import com.example.ToggleAutoDayTrader
import com.example.ToggleBotPause
import com.example.ToggleDayTraderAiSupervisor
import com.example.ToggleDevDeployAiSupervisor
import com.example.TriggerDayTraderDexRefreshAction
import com.example.UnblacklistTokenAction
import com.example.UpdateBotConfig
import com.example.UpdateDayTradeConfig
import com.example.core.BotAiSupervisorState
import com.example.core.BotDiagnosticsManager
import com.example.data.model.ActiveBotTab
import com.example.data.model.BotExecutionMode
import com.example.data.model.BotLaunchOverrides
import com.example.data.wallet.StoredDeployerWallet
import com.example.ui.components.formatUsdPrice
import com.example.ui.theme.NeonMint
import com.example.ui.theme.SolarAmber
import com.example.ui.theme.TextSecondary
import com.example.ui.viewmodel.MoonPulseViewModel
import com.example.ui.viewmodel.listTickerWalletsOrEmpty
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/** Trade Bot tab: the Pro Day Trader, the dev-deploy coin bot and the dev wallet. */
@Composable
fun TradeBotScreen(viewModel: MoonPulseViewModel) {
    // The selected tab lives in the view model, so it survives recomposition and changes only
    // through setTab.
    val activeTab by viewModel.activeBotTab.collectAsState()
    val setTab = remember(viewModel) { SetActiveBotTab(viewModel) }
    Column(Modifier.fillMaxSize()) {
        // The selected index is the enum ordinal and the tabs are drawn in entries order, so index
        // and tab always match.
        TabRow(selectedTabIndex = activeTab.ordinal) {
            ActiveBotTab.entries.forEach { tab ->
                Tab(selected = tab == activeTab, onClick = { setTab(tab) }, text = { Text(tab.label) })
            }
        }
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp), contentPadding = TabListPadding, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only the active bot's panel is composed; the other panel's local state, such as
            // typed text, is dropped when switching tabs.
            when (activeTab) {
                ActiveBotTab.HFT_DAY_TRADER -> item { DayTraderPanel(viewModel) }
                ActiveBotTab.DEV_DEPLOY -> item { DevDeployPanel(viewModel) }
            }
            // The dev wallet panel is added after either bot panel.
            item { DevWalletPanel(viewModel) }
        }
    }
}

/**
 * Day trader panel: auto switch, stats, buy-in size, token actions, AI council output, one card
 * per position and the supervisor. All of it reads view model flows plus the day trader
 * diagnostics channel.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun DayTraderPanel(viewModel: MoonPulseViewModel) {
    val autoRunning by viewModel.isDayBotAutoRunning.collectAsState()
    val config by viewModel.dayTradeConfig.collectAsState()
    val positions by viewModel.dayTradePositions.collectAsState()
    val stats by viewModel.dayTraderStats.collectAsState()
    val notice by viewModel.dayTradeErrorNotice.collectAsState()
    val tokenQuery by viewModel.dayTradeTokenQuery.collectAsState()
    val supervisor by viewModel.dayTraderSupervisor.collectAsState()
    // Diagnostics come from the shared BotDiagnosticsManager channel for the day trader, not from
    // the view model.
    val diagnostics by BotDiagnosticsManager.getDayTraderChannel().entries.collectAsState()
    val council by viewModel.externalAiCouncilInsight.collectAsState()
    val blacklisted by viewModel.blacklistedDevProfiles.collectAsState()
    val toggleAuto = remember(viewModel) { ToggleAutoDayTrader(viewModel) }
    val updateConfig = remember(viewModel) { UpdateDayTradeConfig(viewModel) }
    val setQuery = remember(viewModel) { SetDayTradeTokenQuery(viewModel) }
    val dexRefresh = remember(viewModel) { TriggerDayTraderDexRefreshAction(viewModel) }
    val pulse = remember(viewModel) { PulseDayTradeMarketMove(viewModel) }
    val sellOne = remember(viewModel) { SellAllDayTradePosition(viewModel) }
    val sellAll = remember(viewModel) { SellAllOpenDayTrades(viewModel) }
    val dismiss = remember(viewModel) { DismissDayTrade(viewModel) }
    val clearClosed = remember(viewModel) { ClearClosedDayTrades(viewModel) }
    val resetStats = remember(viewModel) { ResetDayTraderStats(viewModel) }
    val dismissNotice = remember(viewModel) { DismissDayTradeErrorNoticeAction(viewModel) }
    val blacklistPosition = remember(viewModel) { BlacklistDayTradePositionAction(viewModel) }
    val unblacklist = remember(viewModel) { UnblacklistTokenAction(viewModel) }
    val consultCouncil = remember(viewModel) { ConsultExternalAiCouncilAction(viewModel) }
    // Remembered so one formatter is reused; it formats in the device's default time zone, for
    // example an open time as "14:03:27".
    val timeFmt = remember { SimpleDateFormat("HH:mm:ss", Locale.US) }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SectionTitle("Pro Day Trader", Modifier.weight(1f))
            // The row handles the toggle and the Switch only displays it; the value switchRow
            // passes is ignored because toggleAuto flips the current state.
            Row(Modifier.switchRow(autoRunning) { toggleAuto() }, verticalAlignment = Alignment.CenterVertically) {
                Text(if (autoRunning) "AUTO ON" else "AUTO OFF", color = if (autoRunning) NeonMint else TextSecondary)
                Switch(checked = autoRunning, onCheckedChange = null)
            }
        }
        // Profit uses "$%.2f" and win rate "%.1f" in Locale.US, so 12.5 and 58.333 show as "Net
        // $12.50 • WR 58.3%".
        Text(
            "Net ${"$%.2f".format(Locale.US, stats.netProfitUsd)} • WR ${"%.1f".format(Locale.US, stats.winRatePct)}% " +
                "(${stats.winCount}W/${stats.lossCount}L)",
            color = TextSecondary
        )
        // The notice shows until dismissed; dismissing clears it in the view model.
        notice?.let {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.weight(1f))
                TextButton(onClick = { dismissNotice() }) { Text("Dismiss notice") }
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Under the strict buy-in or runner-rider mode no order is sized below $5, so the control stops there.
            val minBuyInUsd = if (config.strictAutoBuyInUsd || config.asymmetricRunnerRiderMode) 5.0 else 1.0
            // The button is disabled at or below the minimum, and coerceAtLeast keeps a step from
            // crossing it, for example 5.5 in strict mode becomes 4.5, which is raised to 5.0.
            OutlinedButton(onClick = { updateConfig(config.copy(tradeAmountUsd = (config.tradeAmountUsd - 1.0).coerceAtLeast(minBuyInUsd))) }, enabled = config.tradeAmountUsd > minBuyInUsd) { Text("- $1") }
            // "%.0f" rounds to whole dollars, so a buy-in of 5.5 reads "$6".
            Text("Buy-in ${"$%.0f".format(Locale.US, config.tradeAmountUsd)}", Modifier.align(Alignment.CenterVertically))
            // Raising the buy-in has no upper bound here.
            OutlinedButton(onClick = { updateConfig(config.copy(tradeAmountUsd = config.tradeAmountUsd + 1.0)) }) { Text("+ $1") }
        }
        // setQuery is passed directly as the change handler, so each keystroke goes to the view
        // model and the field shows its value.
        OutlinedTextField(value = tokenQuery, onValueChange = setQuery, label = { Text("Day trader token") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedButton(onClick = { dexRefresh() }) { Text("DEX refresh") }
            // Both pulse buttons use the current token text and move the price by plus or minus
            // 5.0.
            OutlinedButton(onClick = { pulse(tokenQuery, 5.0) }) { Text("Pulse +5%") }
            OutlinedButton(onClick = { pulse(tokenQuery, -5.0) }) { Text("Pulse -5%") }
            // These action objects are passed straight in as click handlers, without a wrapping
            // lambda.
            OutlinedButton(onClick = sellAll) { Text("Sell all") }
            OutlinedButton(onClick = clearClosed) { Text("Clear closed") }
            OutlinedButton(onClick = resetStats) { Text("Reset stats") }
            OutlinedButton(onClick = { consultCouncil() }) { Text("AI council") }
        }
        // Shows the latest AI council insight held by the view model; "AI council" requests a new
        // one.
        Text("${council.regimeVerdict} • ${council.fearGreedBadge}", color = TextSecondary, style = MaterialTheme.typography.bodySmall)
        Text(council.fusedActionDirective, color = TextSecondary, style = MaterialTheme.typography.bodySmall)
        // Positions are laid out in a plain Column inside one lazy item, so every card is composed
        // at once and the index is passed for display.
        positions.forEachIndexed { idx, position ->
            Card(Modifier.fillMaxWidth()) {
                // Blacklist membership is matched by token address ignoring case, so a mixed-case
                // and a lower-case form of the same address count as one token.
                val isBlacklisted = blacklisted.any { it.tokenAddress.equals(position.tokenAddress, ignoreCase = true) }
                // DayTraderPositionRow is built with the position's data and callbacks, and the
                // trailing () invokes it to emit the row's content.
                DayTraderPositionRow(
                    position = position,
                    isBlacklisted = isBlacklisted,
                    statusColor = if (position.isClosed) TextSecondary else NeonMint,
                    openedStr = timeFmt.format(Date(position.openedAtMs)),
                    idx = idx,
                    onUnblacklistToken = { unblacklist(it) },
                    onBlacklistPosition = { blacklistPosition(it) },
                    onSellAllPosition = sellOne
                )()
                Row {
                    // Dismiss is offered only for closed positions; open ones are sold through the
                    // row's callbacks instead.
                    if (position.isClosed) TextButton(onClick = { dismiss(position.id) }) { Text("Dismiss") }
                }
            }
        }
        // The supervisor callbacks are remembered inline per view model, so they are built once
        // per view model like the other actions.
        SupervisorPanel(
            supervisor = supervisor.withErrors(diagnostics),
            onToggle = remember(viewModel) { ToggleDayTraderAiSupervisor(viewModel) },
            onClearErrors = remember(viewModel) { ClearDayTraderErrors(viewModel) },
            onBuildReport = remember(viewModel) { BuildDayTraderDiagnosticReport(viewModel) }
        )
    }
}

/**
 * Dev deploy panel: execution mode, sim balance and dev buy sizing, omni-search, draft and launch
 * inputs, the PumpPortal key, one card per deployment and the supervisor. The guru, ticker and key
 * fields are local and empty on first show; the draft and deployments come from view model flows.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun DevDeployPanel(viewModel: MoonPulseViewModel) {
    val staged by viewModel.stagedBotPackage.collectAsState()
    val deployments by viewModel.botDeployments.collectAsState()
    val mode by viewModel.botExecutionMode.collectAsState()
    val botConfig by viewModel.botConfig.collectAsState()
    val simBalance by viewModel.botSimBalanceSol.collectAsState()
    val hasKey by viewModel.hasPumpPortalApiKey.collectAsState()
    val solPrice by viewModel.solPriceUsd.collectAsState()
    val supervisor by viewModel.devDeploySupervisor.collectAsState()
    val omniQuery by viewModel.botOmniSearchQuery.collectAsState()
    val omniResults by viewModel.botOmniSearchResults.collectAsState()
    val devDeployLog by BotDiagnosticsManager.getDevDeployChannel().entries.collectAsState()
    val prepareDraft = remember(viewModel) { PrepareGuruCoinDraft(viewModel) }
    val launch = remember(viewModel) { LaunchAutomatedCoinAndTrade(viewModel) }
    val regenArt = remember(viewModel) { RegenerateStagedCoinArt(viewModel) }
    val clearDraft = remember(viewModel) { ClearStagedBotDraft(viewModel) }
    val togglePause = remember(viewModel) { ToggleBotPause(viewModel) }
    val closePosition = remember(viewModel) { CloseBotPosition(viewModel) }
    val moonbag = remember(viewModel) { SellBotDownToMoonbag(viewModel) }
    val dismiss = remember(viewModel) { DismissBotDeployment(viewModel) }
    val sellAll = remember(viewModel) { SellAllActiveDeployments(viewModel) }
    val deposit = remember(viewModel) { DepositSolToBot(viewModel) }
    val simulate = remember(viewModel) { SimulateMarketMove(viewModel) }
    val setMode = remember(viewModel) { SetBotExecutionMode(viewModel) }
    val updateConfig = remember(viewModel) { UpdateBotConfig(viewModel) }
    val setKey = remember(viewModel) { SetPumpPortalApiKey(viewModel) }
    val regenLogo = remember(viewModel) { RegenerateBotLogo(viewModel) }
    val onOmni = remember(viewModel) { OnBotOmniSearchQueryChanged(viewModel) }
    // Local text fields; they are cleared when the panel leaves composition, for example when
    // switching to the day trader tab.
    var guru by remember { mutableStateOf("") }
    var ticker by remember { mutableStateOf("") }
    var apiKey by remember { mutableStateOf("") }
    // Non-null while a deployer wallet's keys are being shown; the dialog below follows it.
    var shownKeys by remember { mutableStateOf<StoredDeployerWallet?>(null) }
    // A SOL price at or below 1.0 is replaced by the fixed 185.0, so for example 0.0 becomes 185.0
    // while 142.3 is used as it is; every SOL and USD conversion in this panel uses solRate.
    val solRate = solPrice.takeIf { it > 1.0 } ?: 185.0

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        SectionTitle("Dev Deploy Bot")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            BotExecutionMode.entries.forEach { m ->
                FilterChip(selected = mode == m, onClick = { setMode(m) }, label = { Text(m.badge) })
            }
        }
        // The dev buy shown is the resolved SOL amount at solRate, to three decimals.
        Text("Sim balance ${"%.3f".format(Locale.US, simBalance)} SOL • Dev buy ${"%.3f".format(Locale.US, botConfig.resolveDevBuySol(solRate))} SOL", color = TextSecondary)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The launch spends devBuyUsd at the SOL price once it is known, so both move together.
            OutlinedButton(onClick = {
                val sol = botConfig.resolveDevBuySol(solRate) + 0.01
                updateConfig(botConfig.copy(devBuySol = sol, devBuyUsd = sol * solRate))
            }) { Text("Dev buy +0.01") }
            // Each tap deposits a fixed 0.5 SOL to the bot.
            OutlinedButton(onClick = { deposit(0.5) }) { Text("Deposit 0.5 SOL") }
            OutlinedButton(onClick = sellAll) { Text("Sell all bots") }
        }
        OutlinedTextField(value = omniQuery, onValueChange = onOmni, label = { Text("Bot omni-search") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        // Results come from the view model and are re-read whenever the query changes it; each
        // line shows symbol, name, chain and formatted USD price.
        omniResults.forEach { Text("${it.symbol} • ${it.name} • ${it.chainId} • ${formatUsdPrice(it.priceUsd)}", style = MaterialTheme.typography.bodySmall) }
        OutlinedTextField(value = guru, onValueChange = { guru = it }, label = { Text("Guru or theme") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = ticker, onValueChange = { ticker = it }, label = { Text("Custom ticker") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Draft and launch both send the guru text and the custom ticker as typed, including
            // an empty ticker.
            OutlinedButton(onClick = { prepareDraft(guru, BotLaunchOverrides(customTicker = ticker)) }) { Text("Guru draft") }
            // Requests new art for the staged draft with the argument true.
            OutlinedButton(onClick = { regenArt(true) }) { Text("Coin art") }
            OutlinedButton(onClick = clearDraft) { Text("Clear draft") }
            OutlinedButton(onClick = { launch(guru, BotLaunchOverrides(customTicker = ticker)) }) { Text("Launch & trade") }
        }
        // Shown only while a draft is staged.
        staged?.let { Text("Staged: ${it.ticker} ${it.name}", color = SolarAmber) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(value = apiKey, onValueChange = { apiKey = it }, label = { Text("PumpPortal API key") }, singleLine = true, modifier = Modifier.weight(1f))
            // The key is sent to the view model and the field is cleared right away; hasKey only
            // changes the button label.
            TextButton(onClick = { setKey(apiKey); apiKey = "" }) { Text(if (hasKey) "Replace key" else "Save key") }
        }
        // One card per deployment, with its callbacks bound to that deployment's id or mint
        // address; the simulated moves are +25 and -15.
        deployments.forEach { d ->
            ActiveBotDeploymentCard(
                deployment = d,
                solPriceUsd = solPrice,
                onSimulatePump = { simulate(d.mintAddress, 25.0) },
                onSimulateDip = { simulate(d.mintAddress, -15.0) },
                onTogglePause = { togglePause(d.id) },
                onSellToMoonbag = { moonbag(d.id) },
                onCloseAll = { closePosition(d.id) },
                onRegenLogo = { regenLogo(d.id) },
                onOpenKeysAndSeed = { shownKeys = listTickerWalletsOrEmpty(viewModel).firstOrNull { it.id == d.deployerWalletId } },
                onDismiss = { dismiss(d.id) }
            )
        }
        // The keys dialog stays up until Hide keys or dismissal sets shownKeys back to null.
        shownKeys?.let { w ->
            AlertDialog(
                onDismissRequest = { shownKeys = null },
                confirmButton = { TextButton(onClick = { shownKeys = null }) { Text("Hide keys") } },
                title = { Text("${w.ticker} deployer wallet") },
                text = { Text("${w.publicAddress}\nSeed: ${w.mnemonicPhrase}\nKey: ${w.privateKeyBase58}\nMint ${w.mintAddress}") }
            )
        }
        // The dev deploy supervisor is shown with errors from the dev deploy diagnostics channel
        // merged in.
        SupervisorPanel(
            supervisor = supervisor.withErrors(devDeployLog),
            onToggle = remember(viewModel) { ToggleDevDeployAiSupervisor(viewModel) },
            onClearErrors = remember(viewModel) { ClearDevDeployErrors(viewModel) },
            onBuildReport = remember(viewModel) { BuildDevDeployDiagnosticReport(viewModel) }
        )
    }
}

/** A bot's AI supervisor switch, its errors and the diagnostic report copy. */
@Composable
internal fun SupervisorPanel(
    supervisor: BotAiSupervisorState,
    onToggle: () -> Unit,
    onClearErrors: () -> Unit,
    onBuildReport: () -> String
) {
    // The context is handed to the copy helpers, which put the report on the clipboard.
    val context = LocalContext.current
    // Copy jobs run in the composition's scope, so they are cancelled if the panel leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Passed to the copy helpers so they can set it; while it is true, "Copied" is shown under the
    // buttons.
    val copied = remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The whole row toggles the supervisor; the value passed by switchRow is ignored and
        // onToggle flips the current state.
        Row(Modifier.switchRow(supervisor.isEnabled) { onToggle() }, verticalAlignment = Alignment.CenterVertically) {
            Text("AI Supervisor • health ${supervisor.healthScore}/100 • ${supervisor.errorCount} errors", Modifier.weight(1f), color = TextSecondary)
            Switch(checked = supervisor.isEnabled, onCheckedChange = null)
        }
        // Only the first three recent errors are listed, in the order the state holds them.
        supervisor.recentErrors.take(3).forEach { Text("• ${it.tag}: ${it.message}", style = MaterialTheme.typography.bodySmall) }
        Row {
            TextButton(onClick = onClearErrors) { Text("Clear errors") }
            // Both copy buttons receive the report builder and the copied flag; they differ only
            // in which helper formats the copied text.
            TextButton(onClick = { scope.launch { copyErrorReport(context, supervisor, onBuildReport, copied) } }) { Text("Copy error report") }
            TextButton(onClick = { scope.launch { copyBotAiDiagnosticReport(context, supervisor, onBuildReport, copied) } }) { Text("Copy diagnostics") }
        }
        if (copied.value) Text("Copied", color = NeonMint)
    }
}

/**
 * Dev wallet panel: the shared WalletPanel for the dev wallet plus cash-out, emergency recovery
 * and accounting baseline controls.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun DevWalletPanel(viewModel: MoonPulseViewModel) {
    val wallet by viewModel.devWalletState.collectAsState()
    val accounting by viewModel.walletAccountingState.collectAsState()
    val recoveryState by viewModel.emergencyRecovery.collectAsState()
    val generate = remember(viewModel) { com.example.GenerateFreshDevWallet(viewModel) }
    val import = remember(viewModel) { com.example.ImportDevWalletInput(viewModel) }
    val reveal = remember(viewModel) { com.example.RevealDevWalletSecretsAction(viewModel) }
    val hide = remember(viewModel) { com.example.HideDevWalletSecretsAction(viewModel) }
    val send = remember(viewModel) { com.example.SendSolFromDevWallet(viewModel) }
    val resetTransfer = remember(viewModel) { com.example.ResetWalletTransferState(viewModel) }
    val cashout = remember(viewModel) { com.example.FundBscGasAndCashoutAllBscTokensAction(viewModel) }
    val recovery = remember(viewModel) { com.example.ExecuteEmergencyCrossChainAndRentRecoveryAction(viewModel) }
    val rebaseline = remember(viewModel) { com.example.ResetWalletAccountingBaselineAction(viewModel) }
    val dismissAlert = remember(viewModel) { com.example.DismissWalletAccountingAlertAction(viewModel) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // generate, import, send and resetTransfer are passed directly as callbacks; reveal and
        // hide are wrapped in lambdas. No buttons or header are given, so WalletPanel's defaults
        // apply.
        WalletPanel(
            title = "Dev Wallet",
            state = wallet,
            onGenerate = generate,
            onImport = import,
            onReveal = { reveal() },
            onHide = { hide() },
            onSend = send,
            onResetTransfer = resetTransfer
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedButton(onClick = { cashout() }) { Text("BSC gas & cash-out") }
            OutlinedButton(onClick = { recovery() }) { Text("Emergency recovery") }
            OutlinedButton(onClick = { rebaseline() }) { Text("Reset baseline") }
        }
        // The running line and the summary are independent, so a summary can still show while a
        // new recovery runs.
        if (recoveryState.isRecovering) Text("Emergency recovery running…", color = TextSecondary)
        recoveryState.summary?.let { Text(it, color = TextSecondary, style = MaterialTheme.typography.bodySmall) }
        // The alert shows while the accounting needs a new baseline; when no reason is given, a
        // fixed message is used.
        if (accounting.needsRebaseline) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(accounting.rebaselineReason ?: "Wallet accounting needs a new baseline", Modifier.weight(1f), color = SolarAmber)
                // Dismissing the alert does not reset the baseline; that is done by the Reset
                // baseline button.
                TextButton(onClick = { dismissAlert() }) { Text("Dismiss alert") }
            }
        }
    }
}
