/*
 * Runs a perpetual-futures trading desk whose whole visible state is one immutable snapshot in a
 * MutableStateFlow, replaced only through update-and-copy. Construction restores mode, config,
 * positions, paper balance and timeframe from the vault, loads the perps wallet, then starts a
 * feed refresh and a balance read. Each full refresh fetches the perp universe, records marks,
 * sends live exits to the venue, ticks positions, re-scores markets and, when auto trading is on,
 * may rotate the active contract or open a position on consensus. Live closes all pass through
 * sendLiveClose, which keeps at most one close per position in flight, while paper positions
 * change state directly on each tick. Most changes end with persist(), which writes the restorable
 * bundle back to the vault.
 */
package com.example.ui.viewmodel

import android.content.Context
import com.example.core.BotAiSupervisorState
import com.example.core.BotDiagnosticsManager
import com.example.core.BotDomain
import com.example.core.BotErrorLogEntry
import com.example.data.model.PerpAlphaOpportunity
import com.example.data.model.PerpAssetSector
import com.example.data.model.PerpDirectionBias
import com.example.data.model.PerpMarketCategory
import com.example.data.model.PerpMarketContract
import com.example.data.model.PerpSide
import com.example.data.model.PerpStrategyId
import com.example.data.model.PerpTimeframe
import com.example.data.model.PerpsExecutionMode
import com.example.data.model.PerpsVenue
import com.example.data.model.SolPerpAuditEntry
import com.example.data.model.SolPerpConfig
import com.example.data.model.SolPerpPosition
import com.example.data.model.SolPerpUiState
import com.example.data.model.WalletTransferState
import com.example.data.repository.AiRepository
import com.example.data.repository.SolPerpsRepository
import com.example.data.repository.fetchCandlesForCoin
import com.example.data.security.SecurityVaultManager
import com.example.data.wallet.SolanaDevWalletManager
import java.util.Locale
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * SOL perps desk: live perp feed, signal consensus, paper or live positions, the perps wallet and
 * their persistence. All trading math is SolPerpsEngine's; prices come from SolPerpsRepository.
 */
class SolPerpsViewModel(app: Context) {
    /**
     * Every repository, the vault and the wallet manager below are built from this application
     * context.
     */
    private val appContext = app.applicationContext
    /**
     * MutableStateFlow.update may run its lambda more than once when two coroutines race, so any
     * lambda here must give the same result if repeated, including the scoredOpportunities
     * assignment inside refreshFeed.
     */
    internal val _uiState = MutableStateFlow(SolPerpUiState())
    val uiState: StateFlow<SolPerpUiState> = _uiState.asStateFlow()
    /**
     * Errors recorded on this channel reach the UI only when snapshotErrorsOnly() is copied into
     * diagnosticErrors, which refreshFeed and recordError do.
     */
    internal val diagChannel = BotDiagnosticsManager.getSolPerpsChannel()

    private val repository = SolPerpsRepository()
    private val aiRepository = AiRepository(context = appContext)
    private val vault = SecurityVaultManager(appContext)
    /**
     * Opened with the perps prefs name and keystore alias constants, so the perps wallet is stored
     * under its own keys.
     */
    private val walletManager = SolanaDevWalletManager(
        appContext,
        SolanaDevWalletManager.PERPS_PREFS_NAME,
        SolanaDevWalletManager.PERPS_KEYSTORE_ALIAS
    )
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the rest; Main means every
     * launch here starts on the main thread, and wallet generation and import switch to IO on
     * their own.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main + SolPerpsExceptionHandler(CoroutineExceptionHandler, this)
    )
    /**
     * Held outside the UI state but saved in the persisted bundle; refreshFeed reads it for the
     * snapshot and any separate candle fetch.
     */
    private var timeframe = PerpTimeframe.M1
    /**
     * The running auto loop; toggleAutoTrading and panicCloseAllAndHalt cancel it.
     */
    private var autoTradingJob: Job? = null
    /**
     * At most one AI consult runs at a time: consultSupervisor returns early while this job is
     * active.
     */
    private var supervisorJob: Job? = null
    /** The last scan's scored markets before the sector filter, so a new filter applies at once. */
    private var scoredOpportunities: List<PerpAlphaOpportunity> = emptyList()
    /** Recent marks per coin (refreshes and fast ticks), newest last. */
    private val priceHistory = HashMap<String, List<Double>>()
    /** Live positions whose close is with the venue now. */
    private val closingLiveIds = HashSet<String>()

    /**
     * Order matters: saved state goes in first so the wallet step and the first refresh read the
     * restored config and active contract.
     */
    init {
        val bundle = SolPerpsEngine.decodeStateJson(vault.loadSolPerpsStateJson())
        timeframe = bundle.timeframe
        // No SOL reference price exists yet, so stats start with 0.0 and are recomputed by the
        // first successful refresh.
        _uiState.update {
            it.copy(
                mode = bundle.mode,
                config = bundle.config,
                positions = bundle.positions,
                security = it.security.copy(
                    paperAvailableSol = bundle.paperAvailableSol,
                    gatewayUrl = vault.loadSolPerpsGatewayUrl()
                ),
                activeMarketContract = SolPerpsEngine.findOrCreateDynamicContract(bundle.config.selectedPerpCoin),
                stats = SolPerpsEngine.computeStats(bundle.positions, bundle.mode, 0.0)
            )
        }
        // A wallet that cannot be loaded or created leaves walletInfo unset, and
        // refreshPerpsWalletBalance then returns at once because it has no address.
        runCatching { walletManager.getOrCreateWalletInfo() }.getOrNull()?.let { info ->
            _uiState.update {
                it.copy(
                    perpsWalletState = it.perpsWalletState.copy(walletInfo = info),
                    security = it.security.copy(walletAddress = info.publicAddress)
                )
            }
        }
        // Launched, not awaited: construction returns before any network call finishes.
        refreshNow()
        scope.launch { refreshPerpsWalletBalance() }
    }

    // ——— feed ——————————————————————————————————————————————————————————

    fun refreshNow() {
        // Each call launches a separate refresh; calls are not merged, so several refreshes may
        // overlap.
        scope.launch { refreshFeed() }
    }

    /**
     * The full cycle: fetch universe and active snapshot, record marks, send live exits, tick
     * positions, redo consensus and scores, persist, consult the supervisor, then make any auto
     * decision.
     */
    private suspend fun refreshFeed() {
        // Both flags are cleared on every exit from this method except an exception thrown by the
        // fetch itself.
        _uiState.update { it.copy(isLoadingFeed = true, isScanningMemeDefi = true) }
        // The active coin for this refresh is fixed here, before the network call; marks and the
        // candle fallback use this coin.
        val start = _uiState.value
        val result = repository.fetchLivePerpUniverseAndActiveSnapshot(start.activeMarketContract, timeframe)
        // On failure the previous market, consensus and scores stay in place; only the error and
        // cleared flags are written.
        result.onFailure { err ->
            diagChannel.recordError("FEED", err.localizedMessage ?: "Perp feed unavailable", err)
            _uiState.update {
                it.copy(
                    isLoadingFeed = false,
                    isScanningMemeDefi = false,
                    feedError = err.localizedMessage ?: "Perp feed unavailable",
                    diagnosticErrors = diagChannel.snapshotErrorsOnly()
                )
            }
        }
        // A failed fetch ends here, so nothing is persisted and no auto decision is made on stale
        // data.
        val bundle = result.getOrNull() ?: return
        val now = System.currentTimeMillis()
        val activeCoin = start.activeMarketContract.coin
        // A failed candle request leaves the snapshot without candles: the active coin's are asked for on their own.
        val snapshot = bundle.activeSnapshot.let { snap ->
            if (snap.candles.isNotEmpty()) snap
            else snap.copy(candles = repository.fetchCandlesForCoin(timeframe, activeCoin).getOrNull().orEmpty())
        }
        // Map plus pair lets the active snapshot's mark replace the universe mark for the same
        // coin, for example universe SOL 150.10 and snapshot SOL 150.25 gives marks[SOL] = 150.25.
        val marks = bundle.universeMarkets.associate { it.contract.coin to it.markPriceUsd } +
            (activeCoin to snapshot.markPriceUsd)
        // Recorded before scoring so each market's price history already holds this refresh's
        // mark.
        recordPrices(marks)
        // Runs before the state update so exits on live positions reach the venue first;
        // tickPositions then leaves those positions unchanged.
        closeLiveExits(marks, snapshot.fundingRate8h, now)
        // Taken once so the state's error list and the supervisor's health read the same errors.
        val errors = diagChannel.snapshotErrorsOnly()
        _uiState.update { before ->
            val s = tickPositions(before, marks, snapshot.fundingRate8h, now)
            val consensus = SolPerpsEngine.evaluatePerpSignalConsensus(snapshot, s.config, s.openPositionsForCurrentMode, s.security, s.mode, now)
            // Only the vote named exactly "Trend EMA+VWAP" supplies the candle side; without that
            // vote it is null.
            val candleSide = consensus.votes.firstOrNull { it.engineName == "Trend EMA+VWAP" }?.signal
            // Stored on the view model, not in the state, so scopedOpportunities can reapply a new
            // sector filter later without a rescan.
            scoredOpportunities = bundle.universeMarkets.map { m ->
                SolPerpsEngine.scoreMemeDefiPerpOpportunity(
                    contract = m.contract,
                    markPriceUsd = m.markPriceUsd,
                    oraclePriceUsd = m.oraclePriceUsd,
                    change24hPct = m.change24hPct,
                    fundingRate8hPct = m.fundingRate8hPct,
                    openInterestUsd = m.openInterestUsd,
                    volume24hUsd = m.volume24hUsd,
                    solChange24hPct = bundle.solChange24hPct,
                    recentPriceHistory = priceHistory[m.contract.coin].orEmpty(),
                    config = s.config,
                    candleSideConfirmation = candleSide.takeIf { m.contract.coin == activeCoin },
                    nowMs = now
                )
            }
            // The sector filter and top alpha come from the config after the tick, matching what
            // updateConfig computes.
            val (scoped, top) = scopedOpportunities(s.config)
            s.copy(
                isLoadingFeed = false,
                isScanningMemeDefi = false,
                feedError = null,
                market = snapshot,
                solReferencePriceUsd = bundle.solReferencePriceUsd,
                tickLatencyMs = bundle.scanLatencyMs,
                consensus = consensus,
                backtestResults = SolPerpsEngine.runLiveStrategyBacktest(snapshot.candles, snapshot.fundingRate8h, s.config),
                stats = SolPerpsEngine.computeStats(s.positions, s.mode, bundle.solReferencePriceUsd, now),
                paperExpectancy = SolPerpsEngine.computePerpsPaperExpectancy(s.positions, 20),
                memeDefiOpportunities = scoped,
                topAlphaOpportunity = top,
                lastAlphaScanMs = now,
                diagnosticErrors = errors,
                aiSupervisor = supervised(s.aiSupervisor, errors, now)
            )
        }
        // Saved after every successful refresh, which also stores any contract switch made earlier
        // through selectActivePerpContract.
        persist()
        // Reads the state just written, so the supervisor's telemetry describes this refresh.
        consultSupervisor()
        val s = _uiState.value
        // Auto stops when disabled or when open positions in the current mode reach
        // maxConcurrentPositions, for example 3 open with a limit of 3.
        if (!s.isAutoTradingEnabled || s.openPositionsForCurrentMode.size >= s.config.maxConcurrentPositions) return
        val memeDefiOnly = s.config.memeDefiAutoOnlyEnabled
        val top = s.topAlphaOpportunity
        // Rotation needs a top alpha on a different coin, and in meme/DeFi-only mode that top must
        // not be in the SOL core sector.
        if (s.config.autoRotateTopAlphaPerp && top != null && top.contract.coin != s.activeMarketContract.coin &&
            !(memeDefiOnly && top.contract.sector == PerpAssetSector.SOL_CORE)
        ) {
            // The desk rotates to the top alpha market; the next tick reads its own candles and signal.
            _uiState.update { it.copy(activeMarketContract = top.contract, config = it.config.copy(selectedPerpCoin = top.contract.coin)) }
            // Returns without opening, so an entry on the new coin waits for a consensus built
            // from that coin's own snapshot.
            persist()
            return
        }
        // Meme/DeFi-only auto never enters the SOL core contract.
        if (memeDefiOnly && s.activeMarketContract.sector == PerpAssetSector.SOL_CORE) return
        val consensus = s.consensus
        // Both an approval and a recommended side are needed; approval with a null side opens
        // nothing.
        if (consensus.approvedForEntry && consensus.recommendedSide != null) {
            openPosition(s.activeMarketContract, consensus.recommendedSide, "Auto: ${consensus.summary}")
        }
    }

    /** Marks between full refreshes: Pyth/Hyperliquid SOL tick when only SOL is watched, else Hyperliquid mids. */
    private suspend fun refreshFastMarks() {
        // Watched coins are those with open positions in any mode, plus the active coin.
        val s = _uiState.value
        val coins = s.positions.filter { !it.isClosed }.map { it.contractCoin }.toSet() + s.activeMarketContract.coin
        // The single-coin SOL case uses the dedicated fast SOL tick, mapped into the same
        // marks-and-latency pair the multi-coin fetch returns.
        val tick = if (coins == setOf(SolPerpsEngine.SOL_CONTRACT.coin)) {
            repository.fetchFastSolMarkTick().map { (mark, latencyMs) -> mapOf(SolPerpsEngine.SOL_CONTRACT.coin to mark) to latencyMs }
        } else {
            repository.fetchFastMultiPerpMidTicks(coins)
        }
        // A failed fast tick is dropped without an error entry; the next tick or full refresh
        // tries again.
        val (marks, latencyMs) = tick.getOrNull() ?: return
        recordPrices(marks)
        val now = System.currentTimeMillis()
        // Funding comes from the last full snapshot, because fast ticks carry prices only.
        closeLiveExits(marks, s.market.fundingRate8h, now)
        _uiState.update { before ->
            val ticked = tickPositions(before, marks, before.market.fundingRate8h, now)
            // Only the active mark is updated; candles, consensus and scores stay as they were
            // until the next full refresh.
            val activeMark = marks[before.activeMarketContract.coin]
            ticked.copy(
                tickLatencyMs = latencyMs,
                market = if (activeMark != null) before.market.copy(markPriceUsd = activeMark) else before.market
            )
        }
        persist()
    }

    /** Ticks every open position at its coin's mark; closes feed the strategy evolution. A live exit waits for [closeLiveExits]. */
    private fun tickPositions(s: SolPerpUiState, marks: Map<String, Double>, activeFunding8h: Double, now: Long): SolPerpUiState {
        // Paper collateral released by closes builds up here and is written back once at the end.
        var paperSol = s.security.paperAvailableSol
        var closedAny = false
        val events = mutableListOf<SolPerpAuditEntry>()
        val ticked = s.positions.map { p ->
            val mark = marks[p.contractCoin] ?: 0.0
            if (p.isClosed || mark <= 0.0) return@map p
            // Only the active coin's snapshot carries funding, so positions on other coins tick
            // with zero funding.
            val funding = if (p.contractCoin == s.activeMarketContract.coin) activeFunding8h else 0.0
            val outcome = SolPerpsEngine.evaluatePositionTick(p, mark, funding, s.config, now)
            // A live position whose tick would exit or trim is returned unchanged; closeLiveExits
            // applies that change after the venue fills.
            if (p.mode == PerpsExecutionMode.LIVE_SOL_PERPS && outcome.triggeredExitFraction > 0.0) return@map p
            // Only paper collateral returns to the paper balance; live collateral is reflected by
            // the wallet balance read instead.
            if (p.mode == PerpsExecutionMode.PAPER_SIMULATION) paperSol += outcome.releasedCollateralSol
            if (outcome.updatedPosition.isClosed) closedAny = true
            outcome.eventMessage?.let { events += SolPerpAuditEntry(now, "TICK", it) }
            outcome.updatedPosition
        }
        // Locked margin counts open positions in the current mode only.
        val open = ticked.filter { !it.isClosed && it.mode == s.mode }
        // The audit log is newest first and capped, for example 3 new events on 59 entries keeps
        // the newest 60.
        return s.copy(
            positions = ticked,
            security = s.security.copy(paperAvailableSol = paperSol, lockedMarginSol = open.sumOf { it.remainingCollateralSol }),
            stats = SolPerpsEngine.computeStats(ticked, s.mode, s.solReferencePriceUsd, now),
            auditLog = (events + s.auditLog).take(MAX_AUDIT),
            smartTraderIntel = if (closedAny) evolvedIntel(ticked, s) else s.smartTraderIntel
        )
    }

    /** Sends each exit or trim a tick makes on an open live position to the venue; only a filled close updates the position. */
    private suspend fun closeLiveExits(marks: Map<String, Double>, activeFunding8h: Double, now: Long) {
        // This snapshot only lists candidates; the mode and config used for each one come from it
        // too.
        val s = _uiState.value
        s.positions.filter { it.mode == PerpsExecutionMode.LIVE_SOL_PERPS && !it.isClosed }.forEach { stale ->
            // Another refresh may have closed or trimmed it, or be closing it now.
            val p = _uiState.value.positions.firstOrNull { it.id == stale.id && !it.isClosed } ?: return@forEach
            // Skipped while a close for the same position is still with the venue.
            if (p.id in closingLiveIds) return@forEach
            // Unlike tickPositions, a missing mark skips the position instead of reading 0.0.
            val mark = marks[p.contractCoin] ?: return@forEach
            val funding = if (p.contractCoin == s.activeMarketContract.coin) activeFunding8h else 0.0
            // Evaluated again on the fresh position so a trim already applied is not repeated.
            val outcome = SolPerpsEngine.evaluatePositionTick(p, mark, funding, s.config, now)
            if (outcome.triggeredExitFraction <= 0.0) return@forEach
            // A failed close leaves the position open, and the next tick will trigger and send it
            // again.
            sendLiveClose(p, outcome.triggeredExitFraction, mark).onFailure { recordError("LIVE_CLOSE", it.localizedMessage ?: "Live close failed", it) }.onSuccess {
                // On success the position becomes the outcome computed from this tick's mark; the
                // venue's fill result is not read here.
                _uiState.update {
                    val positions = it.positions.map { q -> if (q.id == p.id) outcome.updatedPosition else q }
                    it.copy(
                        positions = positions,
                        auditLog = (listOfNotNull(outcome.eventMessage?.let { m -> SolPerpAuditEntry(now, "TICK", m) }) + it.auditLog).take(MAX_AUDIT),
                        smartTraderIntel = if (outcome.closedNow) evolvedIntel(positions, it) else it.smartTraderIntel
                    )
                }
                // The wallet balance is read after each filled close, so spendable SOL follows
                // live closes.
                refreshPerpsWalletBalance()
            }
        }
    }

    /**
     * A live close of [fraction] of the position's remainder, by the route it was opened on: a gateway
     * position goes to the saved Gateway URL only, and is refused while none is saved. A position has
     * one close with the venue at a time.
     */
    private suspend fun sendLiveClose(p: SolPerpPosition, fraction: Double, mark: Double): Result<SolPerpsRepository.LivePerpOrderResult> {
        // HashSet.add returns false when the id is present, and this early return sits outside the
        // try, so it leaves the other close's id in place.
        if (!closingLiveIds.add(p.id)) {
            return Result.failure(IllegalStateException("A close of the ${p.tokenSymbol} position is already with the venue"))
        }
        try {
            // The route is read from the label suffix, and a direct route sends an empty gateway
            // URL.
            val direct = p.executionRouteLabel.endsWith("(Jupiter Direct)")
            val gatewayUrl = if (direct) "" else _uiState.value.security.gatewayUrl
            // This return is inside the try, so the finally block still releases the id.
            if (!direct && gatewayUrl.isBlank()) {
                return Result.failure(IllegalStateException("No Gateway URL saved to close the ${p.tokenSymbol} ${p.executionRouteLabel} position"))
            }
            // Sends part of the remaining collateral, for example 2 SOL remaining at fraction 0.5
            // is 1 SOL; the tracked token amount is the entry amount scaled by the remaining
            // fraction and rounded half up, so 1000000 atomic units at 0.25 gives 250000, and an
            // entry amount that cannot be parsed gives an empty string.
            return repository.executeLiveOrderViaGateway(
                gatewayBaseUrl = gatewayUrl,
                venue = p.venue,
                action = "close",
                side = p.side,
                collateralSol = p.remainingCollateralSol * fraction,
                leverage = p.leverage,
                markPriceUsd = mark,
                walletManager = walletManager,
                closeFraction = fraction,
                trackedCollateralMint = p.liveCollateralMint,
                // The part of the opening amount still open, so a close after a trim leaves other positions' tokens alone.
                trackedTokenAmountAtomic = p.liveEntryTokenAmountAtomic.toBigDecimalOrNull()
                    ?.multiply(java.math.BigDecimal(p.remainingFraction))?.setScale(0, java.math.RoundingMode.HALF_UP)?.toPlainString().orEmpty(),
                marketSymbol = p.tokenSymbol,
                targetLongMint = p.underlyingMintAddress
            )
        } finally {
            // Runs on every path, including exceptions and the blank-URL refusal, so a position is
            // never left marked as closing.
            closingLiveIds -= p.id
        }
    }

    /**
     * Passes closed positions of both modes to the strategy evolution.
     */
    private fun evolvedIntel(positions: List<SolPerpPosition>, s: SolPerpUiState) =
        SolPerpsEngine.evolvePerpsStrategyFromClosedTrades(positions.filter { it.isClosed }, s.smartTraderIntel)

    /**
     * Non-positive marks are not stored, and each coin keeps its newest MAX_PRICE_HISTORY marks,
     * so a 31st mark drops the oldest.
     */
    private fun recordPrices(marks: Map<String, Double>) {
        marks.forEach { (coin, mark) ->
            if (mark > 0.0) priceHistory[coin] = (priceHistory[coin].orEmpty() + mark).takeLast(MAX_PRICE_HISTORY)
        }
    }

    /** The scored markets in the config's sector, and the top alpha among the liquid ones. */
    private fun scopedOpportunities(config: SolPerpConfig): Pair<List<PerpAlphaOpportunity>, PerpAlphaOpportunity?> {
        // Works on the last scan's scores, so a filter change needs no new fetch.
        val scoped = SolPerpsEngine.filterOpportunitiesByCategory(scoredOpportunities, config.memeDefiSectorFilter)
        // The top alpha is the first entry of the first list the ranking returns, or null when
        // that list is empty.
        return scoped to SolPerpsEngine.rankTop5LongsAndShorts(scoped, 5).first.firstOrNull()
    }

    fun selectActivePerpContract(coin: String) {
        // The config's coin is saved by the refresh that follows, and only if that refresh
        // succeeds.
        val contract = SolPerpsEngine.findOrCreateDynamicContract(coin)
        _uiState.update {
            it.copy(activeMarketContract = contract, config = it.config.copy(selectedPerpCoin = contract.coin))
        }
        refreshNow()
    }

    fun setTimeframe(timeframe: PerpTimeframe) {
        // Saved at once, unlike a contract change, and the refresh that follows fetches candles
        // for the new timeframe.
        this.timeframe = timeframe
        persist()
        refreshNow()
    }

    // ——— orders ————————————————————————————————————————————————————————

    fun openManualPositionForContract(coin: String, side: PerpSide) {
        scope.launch {
            val contract = SolPerpsEngine.findOrCreateDynamicContract(coin)
            // On a different coin the desk switches and runs a full refresh first, so the mark and
            // consensus used for entry belong to that coin.
            if (contract.coin != _uiState.value.activeMarketContract.coin) {
                _uiState.update { it.copy(activeMarketContract = contract) }
                refreshFeed()
                // A failed refresh leaves the previous coin's mark and signal.
                if (_uiState.value.feedError != null) {
                    banner("No live mark price for ${contract.displaySymbol} yet")
                    return@launch
                }
            }
            openPosition(contract, side, "Manual ${side.label}")
        }
    }

    private suspend fun openPosition(contract: PerpMarketContract, side: PerpSide, reason: String) {
        // Every check and the entry below read this one snapshot; the final update adds the
        // position to the state as it is then.
        val s = _uiState.value
        val mark = s.market.markPriceUsd
        // Without a positive mark there is no entry price, in either mode.
        if (mark <= 0.0) {
            banner("No live mark price for ${contract.displaySymbol} yet")
            return
        }
        val collateral = s.config.collateralSol
        // Collateral must be positive and no more than spendableSol, for example 1.2 SOL against
        // 1.0 spendable is refused.
        if (collateral <= 0.0 || collateral > s.spendableSol) {
            banner("Not enough spendable SOL for ${fmt(collateral)} SOL collateral")
            return
        }
        // A positive consensus leverage overrides the configured leverage; zero or less falls back
        // to the config.
        val leverage = s.consensus.effectiveLeverage.takeIf { it > 0.0 } ?: s.config.leverage
        val venue = SolPerpsEngine.resolveBestVenueForContract(contract, s.config)
        // Paper defaults: a timestamp signature, entry at the mark, the "Paper" route, and empty
        // mint and amount, which the live path overwrites.
        var txSignature = "PAPER-${System.currentTimeMillis()}"
        var entryPrice = mark
        var route = "Paper"
        var outMint = ""
        var outAmount = ""
        if (s.mode == PerpsExecutionMode.LIVE_SOL_PERPS) {
            // The executing flag is set around the venue call so the UI can show the order in
            // progress; it is cleared before the result is checked.
            _uiState.update { it.copy(isExecutingOrder = true) }
            val live = repository.executeLiveOrderViaGateway(
                gatewayBaseUrl = s.security.gatewayUrl,
                venue = venue,
                action = "open",
                side = side,
                collateralSol = collateral,
                leverage = leverage,
                markPriceUsd = mark,
                walletManager = walletManager,
                marketSymbol = contract.displaySymbol,
                targetLongMint = contract.solanaMintAddress
            )
            _uiState.update { it.copy(isExecutingOrder = false) }
            // A refused live order records the error, shows a banner and returns, so no position
            // is created.
            val order = live.getOrElse { err ->
                recordError("LIVE_OPEN", err.localizedMessage ?: "Live order failed", err)
                banner("Live order failed: ${err.localizedMessage}")
                return
            }
            txSignature = order.txSignature
            // A venue price of zero or less falls back to the mark used for the checks.
            entryPrice = order.executedPriceUsd.takeIf { it > 0.0 } ?: mark
            route = order.venueLabel
            // The output mint and atomic amount are stored so sendLiveClose can close only the
            // tokens this position bought.
            outMint = order.outputMint
            outAmount = order.outputAmountAtomic
        }
        val position = SolPerpsEngine.createPosition(
            mode = s.mode,
            side = side,
            collateralSol = collateral,
            leverage = leverage,
            markPriceUsd = entryPrice,
            config = s.config,
            entryReason = reason,
            txSignature = txSignature,
            entryConfluenceScore = s.consensus.confluenceScore,
            entrySignals = s.consensus.votes.map { it.toString() },
            executionRouteLabel = route,
            liveCollateralMint = outMint,
            liveEntryTokenAmountAtomic = outAmount,
            contract = contract,
            solPriceUsd = s.solReferencePriceUsd,
            venueOverride = venue
        )
        _uiState.update {
            // Paper balance loses collateral plus fees, for example 10 SOL minus 1 collateral and
            // 0.01 fees leaves 8.99.
            val paper = if (it.mode == PerpsExecutionMode.PAPER_SIMULATION) {
                it.security.paperAvailableSol - collateral - position.feesPaidSol
            } else it.security.paperAvailableSol
            // New positions go first, so the list stays newest first.
            val positions = listOf(position) + it.positions
            it.copy(
                positions = positions,
                security = it.security.copy(paperAvailableSol = paper, lockedMarginSol = it.security.lockedMarginSol + collateral),
                stats = SolPerpsEngine.computeStats(positions, it.mode, it.solReferencePriceUsd),
                lastActionBanner = "Opened ${side.label} ${contract.displaySymbol} @ ${SolPerpsEngine.formatPerpPrice(entryPrice)}",
                auditLog = (listOf(SolPerpAuditEntry(System.currentTimeMillis(), "OPEN", "$reason ${contract.displaySymbol}")) + it.auditLog).take(MAX_AUDIT)
            )
        }
        persist()
        // A live entry spends wallet SOL, so the balance is read again.
        if (s.mode == PerpsExecutionMode.LIVE_SOL_PERPS) refreshPerpsWalletBalance()
    }

    fun movePositionToBreakeven(positionId: String) {
        _uiState.update { s ->
            s.copy(
                positions = s.positions.map { if (it.id == positionId) SolPerpsEngine.moveStopToBreakeven(it) else it },
                lastActionBanner = "Stop moved to breakeven"
            )
        }
        persist()
    }

    fun panicCloseAllAndHalt() {
        scope.launch {
            // Cancelled first so the loop cannot open anything while positions are being closed.
            autoTradingJob?.cancel()
            val now = System.currentTimeMillis()
            val s = _uiState.value
            // Counts paper collateral only; live collateral comes back through the wallet balance
            // read.
            var released = 0.0
            // Closes run one at a time, each live close waiting for the venue, at the mark stored
            // on the position; other modes' positions are left alone.
            val closed = s.positions.map { p ->
                if (p.isClosed || p.mode != s.mode) return@map p
                // A close the venue refuses leaves the position open.
                if (p.mode == PerpsExecutionMode.LIVE_SOL_PERPS && sendLiveClose(p, 1.0, p.markPriceUsd)
                        .onFailure { recordError("PANIC_CLOSE", it.localizedMessage ?: "Live close failed", it) }.isFailure
                ) return@map p
                // Both paper positions and live positions the venue accepted are closed in full
                // here.
                val outcome = SolPerpsEngine.closePositionFraction(p, 1.0, p.markPriceUsd, "Panic close", now)
                if (p.mode == PerpsExecutionMode.PAPER_SIMULATION) released += outcome.releasedCollateralSol
                outcome.updatedPosition
            }
            // Identity comparison keeps only the positions this loop replaced, keyed by id.
            val changed = closed.filterIndexed { i, p -> p !== s.positions[i] }.associateBy { it.id }
            // Positions still open in the current mode at this point are exactly the live closes
            // the venue refused.
            val refused = closed.filter { p -> !p.isClosed && p.mode == s.mode }
            _uiState.update {
                // A replacement applies only if the current position is still open, so a close
                // made meanwhile by closeLiveExits is not overwritten.
                val positions = it.positions.map { q -> changed[q.id]?.takeIf { !q.isClosed } ?: q }
                // Locked margin is recomputed from the positions still open after the merge, so
                // refused live positions keep theirs.
                val stillOpen = positions.filter { p -> !p.isClosed && p.mode == it.mode }
                it.copy(
                    positions = positions,
                    isAutoTradingEnabled = false,
                    security = it.security.copy(paperAvailableSol = it.security.paperAvailableSol + released, lockedMarginSol = stillOpen.sumOf { p -> p.remainingCollateralSol }),
                    stats = SolPerpsEngine.computeStats(positions, it.mode, it.solReferencePriceUsd, now),
                    smartTraderIntel = evolvedIntel(positions, it),
                    lastActionBanner = if (refused.isEmpty()) "Panic close: all ${it.mode.label} positions closed, auto trading halted"
                    else "Panic close refused for ${refused.joinToString { p -> "${p.tokenSymbol} ${p.executionRouteLabel}" }}: still open; the rest closed, auto trading halted"
                )
            }
            persist()
            if (s.mode == PerpsExecutionMode.LIVE_SOL_PERPS) refreshPerpsWalletBalance()
        }
    }

    fun toggleAutoTrading() {
        // The new value is read before the update, so two quick calls toggle twice.
        val enabled = !_uiState.value.isAutoTradingEnabled
        _uiState.update { it.copy(isAutoTradingEnabled = enabled) }
        // Any running loop is always cancelled, so at most one loop runs.
        autoTradingJob?.cancel()
        if (enabled) {
            // One cycle is a full refresh, then AUTO_TICK_MS / FAST_TICK_MS - 1 = 4 fast ticks
            // each after a 1 s delay, then a last 1 s delay: one full refresh about every 5 s plus
            // call time.
            autoTradingJob = scope.launch {
                while (isActive) {
                    refreshFeed()
                    repeat((AUTO_TICK_MS / FAST_TICK_MS).toInt() - 1) {
                        delay(FAST_TICK_MS)
                        refreshFastMarks()
                    }
                    delay(FAST_TICK_MS)
                }
            }
        }
    }

    // ——— settings ——————————————————————————————————————————————————————

    fun setExecutionMode(mode: PerpsExecutionMode) {
        // Stats are recomputed for the new mode; consensus and open counts refresh on the next
        // full refresh.
        _uiState.update { it.copy(mode = mode, stats = SolPerpsEngine.computeStats(it.positions, mode, it.solReferencePriceUsd)) }
        persist()
    }

    fun updateConfig(transform: (SolPerpConfig) -> SolPerpConfig) {
        // A setting takes effect on the next action: the signal (and its leverage) and the sector list are redone at once.
        _uiState.update { s ->
            val config = transform(s.config)
            // Reapplies the new config's sector filter to the stored scores without rescoring.
            val (scoped, top) = scopedOpportunities(config)
            s.copy(
                config = config,
                consensus = SolPerpsEngine.evaluatePerpSignalConsensus(s.market, config, s.openPositionsForCurrentMode, s.security, s.mode, System.currentTimeMillis()),
                memeDefiOpportunities = scoped,
                topAlphaOpportunity = top
            )
        }
        // Saved after every config change, including every wrapper below.
        persist()
    }

    fun updateStrategy(strategy: PerpStrategyId) = updateConfig { it.copy(activeStrategy = strategy) }

    fun updateVenue(venue: PerpsVenue) = updateConfig { it.copy(venue = venue) }

    fun updateDirectionBias(bias: PerpDirectionBias) = updateConfig { it.copy(directionBias = bias) }

    fun setCollateralFractionOfSpendable(fraction: Double) {
        // Stored as a fixed SOL amount, for example 4 SOL spendable at 0.25 gives 1 SOL, which
        // does not follow later balance changes.
        val spendable = _uiState.value.spendableSol
        updateConfig { it.copy(collateralSol = spendable * fraction) }
    }

    fun applyBestBacktestStrategy() {
        val results = _uiState.value.backtestResults
        // A recommended result wins; otherwise the highest net PnL; with no results nothing
        // changes.
        val best = results.firstOrNull { it.isRecommended } ?: results.maxByOrNull { it.netPnlSol } ?: return
        updateStrategy(best.strategyId)
        banner("Applied ${best.label} (${best.tradesCount} trades, ${fmt(best.netPnlSol)} SOL)")
    }

    fun selectTradeForDetail(position: SolPerpPosition?) {
        _uiState.update { it.copy(selectedTradeForDetail = position) }
    }

    fun setMemeDefiSectorFilter(category: PerpMarketCategory) = updateConfig { it.copy(memeDefiSectorFilter = category) }

    fun toggleMemeDefiOnlyAutoMode() = updateConfig { it.copy(memeDefiAutoOnlyEnabled = !it.memeDefiAutoOnlyEnabled) }

    fun toggleMemeDefiVenueEnabled(venue: PerpsVenue) = updateConfig {
        // Adds the venue if absent and removes it if present.
        it.copy(enabledMemeDefiVenues = if (venue in it.enabledMemeDefiVenues) it.enabledMemeDefiVenues - venue else it.enabledMemeDefiVenues + venue)
    }

    fun toggleAutoRouteAllMemeVenues(enabled: Boolean) = updateConfig { it.copy(autoRouteAllMemeVenues = enabled) }

    fun selectAllMemeDefiVenues() = updateConfig { it.copy(enabledMemeDefiVenues = PerpsVenue.memeDefiSupportedVenues()) }

    fun togglePerpsAiSupervisor() {
        // Not in the persisted bundle, so this switch is not saved across restarts.
        _uiState.update { it.copy(aiSupervisor = it.aiSupervisor.copy(isEnabled = !it.aiSupervisor.isEnabled)) }
    }

    fun updateGatewayUrl(url: String) {
        // The vault stores the URL as given while the state holds it trimmed.
        vault.saveSolPerpsGatewayUrl(url)
        _uiState.update { it.copy(security = it.security.copy(gatewayUrl = url.trim())) }
    }

    fun clearActionBanner() {
        _uiState.update { it.copy(lastActionBanner = null) }
    }

    fun clearPerpsErrors() {
        // Clears the channel first so the next snapshot does not restore the same errors.
        diagChannel.clearErrors()
        _uiState.update {
            it.copy(
                feedError = null,
                diagnosticErrors = emptyList(),
                aiSupervisor = it.aiSupervisor.withErrors(emptyList())
            )
        }
    }

    fun buildPerpsDiagnosticReport(): String {
        val s = _uiState.value
        // The wallet address is passed through sanitizeWalletAddress before it enters the report.
        return BotDiagnosticsManager.buildRedactedReport(
            bot = BotDomain.SOL_PERPS,
            modeLabel = s.mode.label,
            statusSummary = s.consensus.summary,
            metrics = mapOf(
                "Contract" to s.activeMarketContract.displaySymbol,
                "Mark" to SolPerpsEngine.formatPerpPrice(s.market.markPriceUsd),
                "Feed" to s.market.sourceLabel,
                "Open positions" to s.openPositionsForCurrentMode.size.toString(),
                "Spendable SOL" to fmt(s.spendableSol),
                "Wallet" to BotDiagnosticsManager.sanitizeWalletAddress(s.security.walletAddress)
            ),
            supervisor = s.aiSupervisor
        )
    }

    fun resetCurrentModeHistoryAndStats() {
        // Keeps other modes' positions and any still-open position in this mode; only closed
        // history in the current mode is dropped.
        _uiState.update { s ->
            val kept = s.positions.filter { it.mode != s.mode || !it.isClosed }
            // Paper balance restarts at startingPaperSol minus collateral still open, for example
            // 10 minus 1.5 gives 8.5; live security is unchanged.
            val security = if (s.mode == PerpsExecutionMode.PAPER_SIMULATION) {
                s.security.copy(paperAvailableSol = s.config.startingPaperSol - kept.filter { !it.isClosed && it.mode == s.mode }.sumOf { it.remainingCollateralSol })
            } else s.security
            s.copy(
                positions = kept,
                security = security,
                stats = SolPerpsEngine.computeStats(kept, s.mode, s.solReferencePriceUsd),
                selectedTradeForDetail = null,
                lastActionBanner = "${s.mode.label} history and stats reset"
            )
        }
        persist()
    }

    // ——— perps wallet ——————————————————————————————————————————————————

    fun generateFreshPerpsWallet() {
        scope.launch {
            // Key generation runs on IO; the new wallet's balance shows unknown and unverified
            // until the read below.
            val info = withContext(Dispatchers.IO) { walletManager.generateAndPersistWallet() }
            _uiState.update {
                it.copy(
                    perpsWalletState = it.perpsWalletState.copy(walletInfo = info, onChainBalanceSol = null, secrets = null, transferState = WalletTransferState.Idle),
                    security = it.security.copy(walletAddress = info.publicAddress, onChainSolBalance = 0.0, isWalletBalanceVerified = false),
                    lastActionBanner = "Created perps wallet ${info.publicAddress.take(6)}...${info.publicAddress.takeLast(6)}"
                )
            }
            refreshPerpsWalletBalance()
        }
    }

    fun importPerpsWalletInput(rawInput: String) {
        scope.launch {
            // A bad input leaves the current wallet and state untouched and only shows a banner.
            withContext(Dispatchers.IO) { walletManager.importPrivateKeyOrMnemonic(rawInput) }
                .onSuccess { info ->
                    _uiState.update {
                        it.copy(
                            perpsWalletState = it.perpsWalletState.copy(walletInfo = info, onChainBalanceSol = null, secrets = null, transferState = WalletTransferState.Idle),
                            security = it.security.copy(walletAddress = info.publicAddress, onChainSolBalance = 0.0, isWalletBalanceVerified = false),
                            lastActionBanner = "Imported perps wallet (${info.importMethodLabel})"
                        )
                    }
                    refreshPerpsWalletBalance()
                }
                .onFailure { err -> banner("Import failed: ${err.localizedMessage ?: "Invalid seed phrase or private key"}") }
        }
    }

    fun revealPerpsWalletSecrets() {
        // Runs on the calling thread, not in a coroutine.
        walletManager.revealSecuritySecrets()
            .onSuccess { secrets -> _uiState.update { it.copy(perpsWalletState = it.perpsWalletState.copy(secrets = secrets)) } }
            .onFailure { err -> banner("Unable to unlock perps wallet: ${err.localizedMessage}") }
    }

    fun hidePerpsWalletSecrets() {
        _uiState.update { it.copy(perpsWalletState = it.perpsWalletState.copy(secrets = null)) }
    }

    fun sendSolFromPerpsWallet(destination: String, amountSol: Double) {
        scope.launch {
            // getOrCreateWalletInfo supplies the sender address, creating a wallet when there is
            // none.
            val from = walletManager.getOrCreateWalletInfo().publicAddress
            // The transfer state goes from Sending to Success or Error; the destination is trimmed
            // both for the send and for the result.
            _uiState.update { it.copy(perpsWalletState = it.perpsWalletState.copy(transferState = WalletTransferState.Sending)) }
            val result = repository.solanaRpcRepository.sendSolFromDevWallet(walletManager, from, destination.trim(), amountSol)
            _uiState.update {
                val state = result.fold(
                    onSuccess = { sig -> WalletTransferState.Success(sig, amountSol, destination.trim()) },
                    onFailure = { err -> WalletTransferState.Error(err.localizedMessage ?: "Transfer failed") }
                )
                it.copy(perpsWalletState = it.perpsWalletState.copy(transferState = state))
            }
            // Only a successful send triggers a balance read.
            if (result.isSuccess) refreshPerpsWalletBalance()
        }
    }

    /** Reads the perps wallet's SOL balance: shown on its card and the live spendable. */
    private suspend fun refreshPerpsWalletBalance() {
        // With no wallet there is nothing to read, and the refreshing flag is never set.
        val address = _uiState.value.perpsWalletState.walletInfo?.publicAddress ?: return
        _uiState.update { it.copy(perpsWalletState = it.perpsWalletState.copy(isRefreshingBalance = true)) }
        val sol = repository.solanaRpcRepository.fetchSolBalance(address)
        _uiState.update { s ->
            if (s.perpsWalletState.walletInfo?.publicAddress != address) return@update s
            val balance = sol.getOrNull()
            s.copy(
                perpsWalletState = s.perpsWalletState.copy(
                    onChainBalanceSol = balance ?: s.perpsWalletState.onChainBalanceSol,
                    isRefreshingBalance = false,
                    balanceError = sol.exceptionOrNull()?.localizedMessage
                ),
                security = s.security.copy(
                    onChainSolBalance = balance ?: s.security.onChainSolBalance,
                    isWalletBalanceVerified = balance != null
                )
            )
        }
    }

    fun resetPerpsWalletTransferState() {
        _uiState.update { it.copy(perpsWalletState = it.perpsWalletState.copy(transferState = WalletTransferState.Idle)) }
    }

    // ——— helpers ———————————————————————————————————————————————————————

    private fun banner(message: String) {
        // Replaces any current banner; clearActionBanner removes it.
        _uiState.update { it.copy(lastActionBanner = message) }
    }

    private fun recordError(tag: String, message: String, err: Throwable) {
        // Recorded on the channel and copied into the state at once, so the UI need not wait for
        // the next refresh.
        diagChannel.recordError(tag, message, err)
        _uiState.update { it.copy(diagnosticErrors = diagChannel.snapshotErrorsOnly()) }
    }

    /** The supervisor's tick: off, it keeps its state; on, health follows the perps channel's errors. */
    private fun supervised(sup: BotAiSupervisorState, errors: List<BotErrorLogEntry>, now: Long): BotAiSupervisorState =
        if (!sup.isEnabled) sup
        else sup.copy(tickCount = sup.tickCount + 1, lastTickAtMs = now).withErrors(errors)

    /** An enabled supervisor asks the AI supervisor for counsel on the latest telemetry and errors. */
    private fun consultSupervisor() {
        val s = _uiState.value
        // Skipped when disabled or while an earlier consult is still running.
        if (!s.aiSupervisor.isEnabled || supervisorJob?.isActive == true) return
        supervisorJob = scope.launch {
            // Telemetry is built from the state read at call time, not at completion.
            val telemetry = "${s.activeMarketContract.displaySymbol} mark ${SolPerpsEngine.formatPerpPrice(s.market.markPriceUsd)} • " +
                "${s.consensus.summary} • ${s.openPositionsForCurrentMode.size} open • spendable ${fmt(s.spendableSol)} SOL"
            // A failed consult changes nothing; a result sets both the last counsel and the
            // current decision.
            aiRepository.consultBotSupervisor(s.aiSupervisor.bot.displayName, s.mode.label, telemetry, s.aiSupervisor.recentErrors.map { it.message })
                .onSuccess { counsel -> _uiState.update { it.copy(aiSupervisor = it.aiSupervisor.copy(lastAiCounsel = counsel, currentDecision = counsel)) } }
        }
    }

    private fun persist() {
        // Saves mode, paper balance, config, positions and timeframe; the audit log, supervisor,
        // wallet state and errors are not saved.
        val s = _uiState.value
        vault.saveSolPerpsStateJson(
            SolPerpsEngine.encodeStateJson(
                SolPerpsEngine.PersistedSolPerpsBundle(
                    mode = s.mode,
                    paperAvailableSol = s.security.paperAvailableSol,
                    config = s.config,
                    positions = s.positions,
                    timeframe = timeframe
                )
            )
        )
    }

    /**
     * Locale.US keeps a dot as the decimal mark on any device, with four places, so 1.5 gives
     * "1.5000".
     */
    private fun fmt(value: Double) = String.format(Locale.US, "%.4f", value)

    private companion object {
        // Length of one auto cycle, and with FAST_TICK_MS it sets how many fast ticks each cycle
        // makes.
        const val AUTO_TICK_MS = 5_000L
        // Spacing between fast mark ticks in the auto loop.
        const val FAST_TICK_MS = 1_000L
        // Marks kept per coin for opportunity scoring.
        const val MAX_PRICE_HISTORY = 30
        // Audit entries kept, newest first.
        const val MAX_AUDIT = 60
    }
}
