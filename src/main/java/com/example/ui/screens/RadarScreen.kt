/*
 * Builds the radar tab as one scrolling list fed by the view model's state flows. It holds a
 * header with refresh and search, filter chips, summary counts, the market feed, open radar paper
 * trades, social pulse and a blacklist input. User input goes back mainly through small action
 * objects built once per view model and passed straight in as callbacks; a few calls go to the
 * view model directly. Tapping a token card stores it in local state, which mounts TokenSheetHost.
 * That host loads the pair's chart and trades for the chosen timeframe, runs AI sentiment only on
 * request, and routes the sheet's watchlist, paper-trade, blacklist and day-trader callbacks back
 * to the view model.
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
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.BlacklistTokenAction
import com.example.BlacklistTokenByAddressOrSymbolAction
import com.example.OnSearchQueryChanged
import com.example.RefreshAllRef
import com.example.RefreshSocialPulseAction
import com.example.ResetMomentumFilters
import com.example.ResetRadarPaperTradesAction
import com.example.SellAllDayTradePosition
import com.example.SetChainFilterAction
import com.example.SetCtRegionAction
import com.example.SetDayTradeTokenQuery
import com.example.SetMinAgeMinutes
import com.example.SetMinMarketCapUsd
import com.example.SetOnlyMovingUp
import com.example.TriggerDayTraderDexRefreshAction
import com.example.UpdateDayTradeConfig
import com.example.data.model.BotExecutionMode
import com.example.data.model.CtRegion
import com.example.data.model.MemecoinMarketItem
import com.example.data.model.TokenLiveChartActivity
import com.example.data.repository.fetchChartAndTrades
import com.example.ui.theme.ElectricCyan
import com.example.ui.theme.NeonMint
import com.example.ui.theme.TextSecondary
import com.example.ui.viewmodel.DayTraderEngine
import com.example.ui.viewmodel.FirestoreState
import com.example.ui.viewmodel.MarketUiState
import com.example.ui.viewmodel.MoonPulseViewModel
import com.example.ui.viewmodel.RadarFilter
import com.example.ui.viewmodel.SentimentUiState
import com.example.ui.viewmodel.SocialPulseUiState
import com.example.ui.viewmodel.TokenActivityUiState
import com.example.ui.viewmodel.refreshSolUsdPrice
import kotlinx.coroutines.launch

/** Radar tab: the filtered memecoin feed, social pulse, radar paper trades and the token sheet. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun RadarScreen(viewModel: MoonPulseViewModel) {
    // Each collectAsState subscribes to a view model flow, so any new value recomposes the parts
    // of the list that read it.
    val market by viewModel.marketState.collectAsState()
    val radar by viewModel.radarData.collectAsState()
    val query by viewModel.searchQuery.collectAsState()
    val chain by viewModel.chainFilter.collectAsState()
    val filter by viewModel.radarFilter.collectAsState()
    val movingUp by viewModel.onlyMovingUp.collectAsState()
    val minAge by viewModel.minAgeMinutes.collectAsState()
    val minCap by viewModel.minMarketCapUsd.collectAsState()
    val social by viewModel.regionSocialState.collectAsState()
    val ctRegion by viewModel.ctRegion.collectAsState()
    val paperTrades by viewModel.radarPaperTrades.collectAsState()
    // The tapped token. While it is non-null the token sheet is shown, and dismissing the sheet
    // sets it back to null.
    var selected by remember { mutableStateOf<MemecoinMarketItem?>(null) }
    // Text of the blacklist field; it is local to this screen and cleared after each Block press.
    var blacklistInput by remember { mutableStateOf("") }

    // Keyed on viewModel, so each action object is created once and the same callback instance
    // reaches the children on every recomposition.
    val onSearch = remember(viewModel) { OnSearchQueryChanged(viewModel) }
    val refresh = remember(viewModel) { RefreshAllRef(viewModel) }
    val setChain = remember(viewModel) { SetChainFilterAction(viewModel) }
    val setMovingUp = remember(viewModel) { SetOnlyMovingUp(viewModel) }
    val setMinAge = remember(viewModel) { SetMinAgeMinutes(viewModel) }
    val setMinCap = remember(viewModel) { SetMinMarketCapUsd(viewModel) }
    val resetFilters = remember(viewModel) { ResetMomentumFilters(viewModel) }
    val setRegion = remember(viewModel) { SetCtRegionAction(viewModel) }
    val refreshSocial = remember(viewModel) { RefreshSocialPulseAction(viewModel) }
    val blacklistByInput = remember(viewModel) { BlacklistTokenByAddressOrSymbolAction(viewModel) }
    val resetPaper = remember(viewModel) { ResetRadarPaperTradesAction(viewModel) }

    // The horizontal padding sits on the list itself, while TabListPadding applies as content
    // padding inside the scrolling area.
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp), contentPadding = TabListPadding, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Memecoin Radar", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                Button(onClick = refresh) { Text("Refresh") }
            }
            OutlinedTextField(
                value = query,
                onValueChange = onSearch,
                label = { Text("Search tokens") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
        }
        item {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A chip is selected only when chainFilter equals its lower-case key exactly. The
                // label shows the key upper-cased, and the tap passes the lower-case key.
                listOf("all", "solana", "bsc", "base").forEach { c ->
                    FilterChip(selected = chain == c, onClick = { setChain(c) }, label = { Text(c.uppercase()) })
                }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // One chip per RadarFilter entry. This filter is set by calling the view model
                // directly rather than through an action object.
                RadarFilter.entries.forEach { f ->
                    FilterChip(selected = filter == f, onClick = { viewModel.setFilter(f) }, label = { Text(f.label) })
                }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.Center) {
                // Each threshold chip toggles between off (0) and a preset. Any age at or above 30
                // minutes counts as on, so tapping while the value is 45 sets it to 0, not 30.
                FilterChip(selected = minAge >= 30, onClick = { setMinAge(if (minAge >= 30) 0 else 30) }, label = { Text("Age ≥ 30m") })
                // The same toggle for market cap, with a preset of 100,000 USD.
                FilterChip(selected = minCap >= 100_000.0, onClick = { setMinCap(if (minCap >= 100_000.0) 0.0 else 100_000.0) }, label = { Text("MC ≥ $100K") })
                // The row's switchRow modifier receives the state and setMovingUp. The Switch
                // itself gets a null onCheckedChange, so it only displays movingUp.
                Row(Modifier.switchRow(movingUp, setMovingUp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Moving up", color = TextSecondary)
                    Switch(checked = movingUp, onCheckedChange = null)
                }
                TextButton(onClick = resetFilters) { Text("Reset filters") }
            }
        }
        item {
            // The counts are read from radarData; the token count is the size of the filtered list
            // shown below.
            Text(
                "${radar.displayItems.size} tokens • ${radar.spikeCount} spikes • ${radar.launchCount} launches • ${radar.gemCount} gems",
                color = TextSecondary,
                style = MaterialTheme.typography.labelMedium
            )
        }
        // Adds a status line based on market state. Loading and error each add a message item.
        // Success adds an empty-state line only when the filtered list is empty, quoting the query
        // when one is typed.
        when (val m = market) {
            is MarketUiState.Loading -> item { Text("Scanning DEX feeds…", color = TextSecondary) }
            is MarketUiState.Error -> item { Text(m.message, color = MaterialTheme.colorScheme.error) }
            is MarketUiState.Success -> if (radar.displayItems.isEmpty()) {
                item { Text(if (query.isBlank()) "No tokens match these filters" else "No tokens match \"$query\"", color = TextSecondary) }
            }
        }
        // The cards come from radarData whatever the market state, so items already loaded still
        // show under a loading or error message. Keys are token ids, so item state follows each
        // token as the feed reorders. LazyColumn requires these keys to be unique.
        items(radar.displayItems, key = { it.id }) { token ->
            Card(Modifier.fillMaxWidth().clickable { selected = token }) {
                // The accent is mint when the 5-minute change is zero or up, cyan otherwise. The
                // chain flags compare chainId ignoring case.
                TokenRowContent(
                    token = token,
                    aScore = token.gemPotentialScore,
                    chipAccent = if (token.priceChange5m >= 0) NeonMint else ElectricCyan,
                    isBnb = token.chainId.equals("bsc", true),
                    isBase = token.chainId.equals("base", true)
                )
            }
        }
        // Only open trades are listed here. Trades in other states remain in radarPaperTrades and
        // still appear in the token sheet's per-token list.
        paperTradesSection(paperTrades.filter { it.status == com.example.data.model.PaperTrade.STATUS_OPEN }, viewModel, resetPaper)
        item {
            SectionTitle("Social Pulse")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                CtRegion.entries.forEach { r ->
                    FilterChip(selected = ctRegion == r, onClick = { setRegion(r) }, label = { Text(r.badge) })
                }
                OutlinedButton(onClick = refreshSocial) { Text("Refresh pulse") }
            }
            // On success, shows at most the first 8 posts as bulleted titles.
            when (val s = social) {
                is SocialPulseUiState.Loading -> Text("Loading social pulse…", color = TextSecondary)
                is SocialPulseUiState.Error -> Text(s.message, color = MaterialTheme.colorScheme.error)
                is SocialPulseUiState.Success -> s.items.take(8).forEach { post ->
                    Text("• ${post.title}", style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        item {
            SectionTitle("Blacklist")
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = blacklistInput,
                    onValueChange = { blacklistInput = it },
                    label = { Text("Address or symbol") },
                    singleLine = true,
                    modifier = Modifier.weight(1f)
                )
                // Passes the raw text to the action and then clears the field. Blank input is
                // passed along unchanged.
                TextButton(onClick = { blacklistByInput(blacklistInput); blacklistInput = "" }) { Text("Block") }
            }
        }
    }

    // Rendered after the list and only while a token is selected; dismissing the sheet clears the
    // selection.
    selected?.let { token -> TokenSheetHost(viewModel, token, onDismiss = { selected = null }) }
}

/**
 * Adds the paper-trade header and one card per open trade to the enclosing LazyColumn, as an
 * extension on its scope.
 */
private fun LazyListScope.paperTradesSection(
    open: List<com.example.data.model.PaperTrade>,
    viewModel: MoonPulseViewModel,
    resetPaper: () -> Unit
) {
    item {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SectionTitle("Radar Paper Trades (${open.size} open)", Modifier.weight(1f))
            TextButton(onClick = resetPaper) { Text("Reset paper") }
        }
    }
    items(open, key = { it.id }) { trade ->
        val mark = trade.currentPriceUsd.takeIf { it > 0.0 } ?: trade.entryPriceUsd
        // Dollar PnL is the price return times the stake still held. E.g. entry 0.001, mark
        // 0.0015, amount 100 and remaining 0.5 give 0.5 × 100 × 0.5 = 25. The 1e-18 floor keeps a
        // zero entry price from causing a division by zero.
        val pnlUsd = (mark - trade.entryPriceUsd) / trade.entryPriceUsd.coerceAtLeast(1e-18) * trade.amountUsd * trade.remainingFraction
        // The percent ignores the remaining fraction: the same example gives (1.5 − 1) × 100 =
        // 50%.
        val pnlPct = (mark / trade.entryPriceUsd.coerceAtLeast(1e-18) - 1.0) * 100.0
        Card(Modifier.fillMaxWidth()) {
            // Gain is judged on dollar PnL, so exactly zero shows as a gain in mint.
            trade.PaperPortfolioTradeCardContent(
                cardAccent = if (pnlUsd >= 0) NeonMint else MaterialTheme.colorScheme.error,
                markPrice = mark,
                isGain = pnlUsd >= 0,
                pnlUsd = pnlUsd,
                pnlPct = pnlPct,
                onSellPartial = viewModel::sellRadarPaperTradePartial,
                onCloseTrade = viewModel::closeRadarPaperTrade
            )
        }
    }
}

/** Hosts the token sheet: loads its chart and trades per timeframe and the AI sentiment on request. */
@Composable
private fun TokenSheetHost(viewModel: MoonPulseViewModel, token: MemecoinMarketItem, onDismiss: () -> Unit) {
    val watchlist by viewModel.watchlist.collectAsState()
    val paperTrades by viewModel.radarPaperTrades.collectAsState()
    val social by viewModel.socialState.collectAsState()
    val solPrice by viewModel.solPriceUsd.collectAsState()
    val ticks by viewModel.liveTickHistory.collectAsState()
    val mode by viewModel.botExecutionMode.collectAsState()
    val wallet by viewModel.devWalletState.collectAsState()
    val dayConfig by viewModel.dayTradeConfig.collectAsState()
    val dayPositions by viewModel.dayTradePositions.collectAsState()
    // Coroutine scope tied to this composable, used for the SOL price refresh so that work is
    // cancelled when the sheet leaves composition.
    val uiScope = rememberCoroutineScope()
    // The default chart timeframe pairs "minute" with 5. Keyed on token.id, so opening another
    // token resets it, together with activity and sentiment.
    var timeframe by remember(token.id) { mutableStateOf("minute" to 5) }
    var activity by remember(token.id) { mutableStateOf<TokenActivityUiState>(TokenActivityUiState.Loading) }
    var sentiment by remember(token.id) { mutableStateOf<SentimentUiState>(SentimentUiState.Idle) }
    // A counter, not a flag: each press increments it, which restarts the sentiment effect. Zero
    // means sentiment was never requested.
    var sentimentRequest by remember(token.id) { mutableStateOf(0) }
    val blacklist = remember(viewModel) { BlacklistTokenAction(viewModel) }
    val updateConfig = remember(viewModel) { UpdateDayTradeConfig(viewModel) }
    val setDayQuery = remember(viewModel) { SetDayTradeTokenQuery(viewModel) }
    val dexRefresh = remember(viewModel) { TriggerDayTraderDexRefreshAction(viewModel) }
    val sellOne = remember(viewModel) { SellAllDayTradePosition(viewModel) }
    // Empty unless the social state is Success; the list feeds both the sentiment request and the
    // sheet.
    val socialItems = (social as? SocialPulseUiState.Success)?.items.orEmpty()

    // Reloads whenever the token or timeframe changes, cancelling a load still in progress.
    // Activity drops back to Loading first, so the sheet never shows the previous timeframe's data
    // with the new selection. Success is set even when no candles come back, carrying
    // candles.isNotEmpty() and the fetch time in milliseconds.
    LaunchedEffect(token.id, timeframe) {
        activity = TokenActivityUiState.Loading
        val (candles, trades) = viewModel.marketRepo.fetchChartAndTrades(token.chainId, token.pairAddress, timeframe.first, timeframe.second)
        activity = TokenActivityUiState.Success(TokenLiveChartActivity(candles, trades, candles.isNotEmpty(), System.currentTimeMillis()))
    }
    LaunchedEffect(token.id, sentimentRequest) {
        // Skips the first run, so opening the sheet does not call the AI; the first press raises
        // the counter to 1 and starts the analysis.
        if (sentimentRequest == 0) return@LaunchedEffect
        sentiment = SentimentUiState.Loading
        // The Result is folded into Success or Error. A failure without a localized message falls
        // back to a fixed text.
        sentiment = viewModel.aiRepo.analyzeTokenSentiment(token, socialItems, emptySet()).fold(
            onSuccess = { SentimentUiState.Success(it) },
            onFailure = { SentimentUiState.Error(it.localizedMessage ?: "AI sentiment unavailable") }
        )
    }

    // Token lookups lower-case the address or compare it ignoring case, so live ticks, the
    // watchlist, paper trades and day positions match whatever the casing. The watchlist flag is
    // false unless that state is Success. Blacklisting also dismisses the sheet. The paper-mode
    // balance counts only the day positions in the current execution mode.
    TokenDetailBottomSheet(
        token = token,
        liveTicks = ticks[token.tokenAddress.lowercase()].orEmpty(),
        tokenActivityState = activity,
        isWatchlisted = (watchlist as? FirestoreState.Success)?.data.orEmpty().any { it.tokenAddress.equals(token.tokenAddress, true) },
        sentimentState = sentiment,
        solPriceUsd = solPrice,
        onRequestSolRateRefresh = { uiScope.launch { viewModel.refreshSolUsdPrice(true) } },
        onTimeframeChanged = { tf, agg -> timeframe = tf to agg },
        onDismiss = onDismiss,
        onRunAiSentiment = { sentimentRequest++ },
        onAddWatchlist = { threshold -> viewModel.addToWatchlist(token, threshold) },
        onOpenPaperTrade = { ticket, sl, tp -> viewModel.openRadarPaperTrade(token, ticket, sl, tp) },
        tokenPaperTrades = paperTrades.filter { it.tokenAddress.equals(token.tokenAddress, true) },
        onSellPaperTradePartial = viewModel::sellRadarPaperTradePartial,
        onClosePaperTrade = viewModel::closeRadarPaperTrade,
        onBlacklistToken = { blacklist(it); onDismiss() },
        socialItems = socialItems,
        wsSnap = viewModel.liveWsRepo.getRecentHotMints()[token.tokenAddress.lowercase()],
        dayTraderExecutionMode = mode,
        // Live mode shows the dev wallet's SOL, paper mode the dollars the day trader has free to deploy.
        dayTraderSolBalance = if (mode == BotExecutionMode.PUMP_PORTAL_LIVE) wallet.onChainBalanceSol
            else DayTraderEngine.computeBankrollStatus(dayConfig.startingCapitalUsd, dayPositions.filter { it.mode == mode }).availableToDeployUsd,
        dayTraderWalletAddress = wallet.walletInfo?.publicAddress.orEmpty(),
        dayTraderDefaultBuyUsd = dayConfig.tradeAmountUsd,
        tokenDayTradePositions = dayPositions.filter { it.tokenAddress.equals(token.tokenAddress, true) },
        // The same calls as the Trade Bot tab's buy-in, day trader token and DEX refresh.
        onDayTraderBuyToken = { item, usd -> updateConfig(dayConfig.copy(tradeAmountUsd = usd)); setDayQuery(item.tokenAddress); dexRefresh() },
        onDayTraderSellAllPosition = sellOne
    )
}

/**
 * Shared section heading. The top padding is appended after the caller's modifier; internal
 * visibility lets other screens in the module reuse it.
 */
@Composable
internal fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    Text(text, style = MaterialTheme.typography.titleMedium, modifier = modifier.padding(top = 8.dp))
}
