/*
 * Holds the app's state as private mutable flows and exposes each one read-only to the screens.
 * Every change goes through this class or the package helpers that take it as model. Construction
 * restores the vault-persisted positions, learning memory, bans, paper trades and wallet baselines
 * before it starts the collectors, the 15-second feed loop, the social refresh and the SOL price
 * fetch. The day-trader and coin-bot loops start only on demand, each held in its own Job. Each
 * cycle ticks the open positions through DayTraderEngine and sends any live sell before its new
 * state is applied. An entry is picked by a chain of pickers, and live buys are checked, signed on
 * the device and broadcast before the position is stored. Methods that change positions, bans or
 * memory write them back to the security vault right after publishing them. A screen that is
 * rebuilt therefore sees the saved values after a restart.
 */
package com.example.ui.viewmodel

import android.content.Context
import com.example.core.BotAiSupervisorState
import com.example.core.BotDiagnosticsManager
import com.example.core.BotDomain
import com.example.data.model.ActiveBotDeployment
import com.example.data.model.ActiveBotTab
import com.example.data.model.AdaptiveLearningMemory
import com.example.data.model.BlacklistedDevProfile
import com.example.data.model.BotExecutionMode
import com.example.data.model.BotLaunchOverrides
import com.example.data.model.BotLaunchPackage
import com.example.data.model.BotLifecyclePhase
import com.example.data.model.BotStrategyConfig
import com.example.data.model.CtRegion
import com.example.data.model.DayTradeChainScope
import com.example.data.model.DayTradeConfig
import com.example.data.model.DayTradePosition
import com.example.data.model.DayTradeStatus
import com.example.data.model.DayTraderStats
import com.example.data.model.DevWalletUiState
import com.example.data.model.DualChainPreBuyAudit
import com.example.data.model.EmergencyRecoveryUiState
import com.example.data.model.ExternalAiCouncilInsight
import com.example.data.model.GeneratedTickerConcept
import com.example.data.model.MemecoinMarketItem
import com.example.data.model.PaperTrade
import com.example.data.model.PeerTraderCohortProfile
import com.example.data.model.ProfitStrategySuggestion
import com.example.data.model.RiskTier
import com.example.data.model.SocialPulseItem
import com.example.data.model.SpikeAlert
import com.example.data.model.StrategyExpectancyReport
import com.example.data.model.TickerIdea
import com.example.data.model.TokenScanAuditItem
import com.example.data.model.UnifiedBotConsensusDecision
import com.example.data.model.WalletAccountingState
import com.example.data.model.WalletTransferState
import com.example.data.model.WatchlistToken
import com.example.data.repository.AiRepository
import com.example.data.repository.BscRpcRepository
import com.example.data.repository.FirestoreRepository
import com.example.data.repository.LiveWebSocketFeedRepository
import com.example.data.repository.MarketRepository
import com.example.data.repository.PumpPortalRepository
import com.example.data.repository.SolanaRpcRepository
import com.example.data.repository.WsAlphaSignal
import com.example.data.repository.discoverBep20TokenAddresses
import com.example.data.repository.fetchLiveSolUsdPrice
import com.example.data.repository.searchTokens
import com.example.data.repository.sendSolFromDevWallet
import com.example.data.security.SecurityVaultManager
import com.example.data.security.TradeSpendCheckResult
import com.example.data.wallet.SolanaDevWalletManager
import com.example.widget.MoonPulsePnlWidgetProvider
import com.example.widget.WidgetStateStore
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlin.system.measureTimeMillis
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's main view model: radar feed, social pulse, watchlist and alerts, radar paper trades,
 * the day trader, the coin-launch bot, the dev wallet and the ticker studio. It owns one scope on
 * the main thread; uncaught failures go to [MoonPulseViewModelExceptionHandler].
 */
class MoonPulseViewModel(app: Context) {
    /**
     * The application context is kept instead of an Activity, so this long-lived object does not
     * hold a screen; the passed context is used if applicationContext is null.
     */
    val appContext: Context = app.applicationContext ?: app

    /**
     * SupervisorJob keeps one failed child from cancelling the loops beside it. Main is the
     * default dispatcher, so flow writes happen on the main thread unless a launch picks IO or
     * Default. The exception handler receives whatever a child does not catch.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main + MoonPulseViewModelExceptionHandler(this))

    // ── Repositories and managers ─────────────────────────────────────────────
    internal val marketRepo = MarketRepository()
    internal val aiRepo = AiRepository(context = appContext)
    internal val bscRpcRepo = BscRpcRepository()
    internal val solanaRpcRepo = SolanaRpcRepository()
    internal val pumpPortalRepo = PumpPortalRepository()
    internal val liveWsRepo = LiveWebSocketFeedRepository()
    /**
     * The Firestore repository is built on first access, for example by observeUserData or by a
     * signed-in spike log, not when the view model is constructed.
     */
    internal val firestoreRepo: FirestoreRepository by lazy { FirestoreRepository(appContext) }
    internal val securityVault = SecurityVaultManager(appContext)
    /**
     * If the wallet manager cannot be constructed, it is null; every wallet action then returns
     * early through walletUnavailable or with an error result.
     */
    internal val walletManager: SolanaDevWalletManager? = runCatching { SolanaDevWalletManager(appContext) }.getOrNull()
    /**
     * Private shared preferences hold the accounting baselines; the keys are the KEY_ constants in
     * the companion.
     */
    private val accountingPrefs = appContext.getSharedPreferences(ACCOUNTING_PREFS, Context.MODE_PRIVATE)

    // ── State read and written by the helpers in this package ────────────────
    internal val _marketState = MutableStateFlow<MarketUiState>(MarketUiState.Loading)
    internal val _socialState = MutableStateFlow<SocialPulseUiState>(SocialPulseUiState.Loading)
    internal val _devWalletState = MutableStateFlow(DevWalletUiState())
    /**
     * replay = 1 gives a new collector the last banner. The 16-slot buffer lets tryEmit succeed
     * from non-suspending code until collectors fall 16 messages behind; past that, tryEmit
     * returns false and the message is dropped.
     */
    internal val _statusBanner = MutableSharedFlow<String>(replay = 1, extraBufferCapacity = 16)
    /**
     * Without replay, a notification emitted while nothing collects is lost.
     */
    private val _notificationEvents = MutableSharedFlow<NotificationEvent>(extraBufferCapacity = 16)
    internal val _dayTradeConfig = MutableStateFlow(DayTradeConfig())
    internal val _dayTradePositions = MutableStateFlow<List<DayTradePosition>>(emptyList())
    internal val _dayTradeErrorNotice = MutableStateFlow<String?>(null)
    internal val _learningMemory = MutableStateFlow(AdaptiveLearningMemory())
    internal val _blacklistedDevProfiles = MutableStateFlow<List<BlacklistedDevProfile>>(emptyList())
    /**
     * The ban set holds lowercased addresses, and every check below lowercases the token address
     * before testing membership. Manual blacklists and automatic two-loss bans share this set.
     */
    internal val _bannedTwoLossAddresses = MutableStateFlow<Set<String>>(emptySet())
    /**
     * This set holds the lowercased address of every day-trade position ever opened: it is seeded
     * from restored positions and grows on each open.
     */
    internal val _everTradedAddresses = MutableStateFlow<Set<String>>(emptySet())
    /**
     * 0.0 means the price is not known yet. Readers treat any rate of 1.0 or less as unknown and
     * use 185.0 instead.
     */
    internal val _solPriceUsd = MutableStateFlow(0.0)
    internal val _bnbPriceUsd = MutableStateFlow(0.0)
    /**
     * A latency stays null until a probe succeeds; the entry picker counts a chain as ready when
     * its latency is known or a fresh probe returns a value of 0 or more.
     */
    internal val _rpcLatencyMs = MutableStateFlow<Long?>(null)
    internal val _bscLatencyMs = MutableStateFlow<Long?>(null)
    internal val _baseLatencyMs = MutableStateFlow<Long?>(null)
    internal val _dualChainPreBuyAudit = MutableStateFlow(DualChainPreBuyAudit())
    internal val _externalAiCouncilInsight = MutableStateFlow(ExternalAiCouncilInsight())
    internal val _profitStrategySuggestion = MutableStateFlow<ProfitStrategySuggestion?>(null)
    internal val _peerTraderCohortProfile = MutableStateFlow(PeerTraderCohortProfile())
    internal val _unifiedBotConsensus = MutableStateFlow<UnifiedBotConsensusDecision?>(null)
    internal val _isDayBotAutoRunning = MutableStateFlow(false)
    internal val _isDayBotScanningDex = MutableStateFlow(false)
    internal val _stagedBotPackage = MutableStateFlow<BotLaunchPackage?>(null)
    internal val _walletAccountingState = MutableStateFlow(WalletAccountingState())

    // ── State the view model keeps for itself and the screens ────────────────
    private val _radarFilter = MutableStateFlow(RadarFilter.ALL_HOT)
    private val _chainFilter = MutableStateFlow("all")
    private val _minMarketCapUsd = MutableStateFlow(0.0)
    private val _minAgeMinutes = MutableStateFlow(0)
    private val _onlyMovingUp = MutableStateFlow(false)
    private val _searchQuery = MutableStateFlow("")
    private val _searchResults = MutableStateFlow<List<MemecoinMarketItem>>(emptyList())
    private val _ctRegion = MutableStateFlow(CtRegion.ALL)
    private val _radarPaperTrades = MutableStateFlow<List<PaperTrade>>(emptyList())
    private val _tickerStudioState = MutableStateFlow<TickerStudioUiState>(TickerStudioUiState.Idle)
    private val _tickerThemeInput = MutableStateFlow("")
    /**
     * The three Firestore-backed lists start as Loading and stay that way until observeUserData
     * runs for a signed-in user.
     */
    private val _tickerIdeas = MutableStateFlow<FirestoreState<List<TickerIdea>>>(FirestoreState.Loading)
    private val _watchlist = MutableStateFlow<FirestoreState<List<WatchlistToken>>>(FirestoreState.Loading)
    private val _alerts = MutableStateFlow<FirestoreState<List<SpikeAlert>>>(FirestoreState.Loading)
    private val _dayTradeTokenQuery = MutableStateFlow("")
    private val _botOmniSearchQuery = MutableStateFlow("")
    private val _botOmniSearchResults = MutableStateFlow<List<MemecoinMarketItem>>(emptyList())
    private val _botExecutionMode = MutableStateFlow(BotExecutionMode.SIMULATION_CURVE)
    private val _activeBotTab = MutableStateFlow(ActiveBotTab.HFT_DAY_TRADER)
    private val _botConfig = MutableStateFlow(BotStrategyConfig())
    private val _botDeployments = MutableStateFlow<List<ActiveBotDeployment>>(emptyList())
    /**
     * The simulated bot balance starts at 0.0, and every launch subtracts its dev buy, so the
     * balance can go negative.
     */
    private val _botSimBalanceSol = MutableStateFlow(0.0)
    private val _hasPumpPortalApiKey = MutableStateFlow(false)
    private val _tokenScannerAuditLog = MutableStateFlow<List<TokenScanAuditItem>>(emptyList())
    private val _dayTraderSupervisor = MutableStateFlow(BotAiSupervisorState(bot = BotDomain.PRO_DAY_TRADER))
    private val _devDeploySupervisor = MutableStateFlow(BotAiSupervisorState(bot = BotDomain.DEV_DEPLOY))
    /**
     * This field holds the last feed failure message, cleared on the next successful fetch; the
     * live diagnostic report shows it.
     */
    private val _lastRefreshError = MutableStateFlow<String?>(null)
    private val _emergencyRecovery = MutableStateFlow(EmergencyRecoveryUiState())

    // ── Read-only flows for the screens ──────────────────────────────────────
    val marketState: StateFlow<MarketUiState> = _marketState.asStateFlow()
    val socialState: StateFlow<SocialPulseUiState> = _socialState.asStateFlow()
    val devWalletState: StateFlow<DevWalletUiState> = _devWalletState.asStateFlow()
    val statusBanner: SharedFlow<String> = _statusBanner.asSharedFlow()
    /** Spike and trade alerts for the system notifications. */
    val notificationEvents: SharedFlow<NotificationEvent> = _notificationEvents.asSharedFlow()
    val dayTradeConfig: StateFlow<DayTradeConfig> = _dayTradeConfig.asStateFlow()
    val dayTradePositions: StateFlow<List<DayTradePosition>> = _dayTradePositions.asStateFlow()
    val dayTradeErrorNotice: StateFlow<String?> = _dayTradeErrorNotice.asStateFlow()
    val learningMemory: StateFlow<AdaptiveLearningMemory> = _learningMemory.asStateFlow()
    val blacklistedDevProfiles: StateFlow<List<BlacklistedDevProfile>> = _blacklistedDevProfiles.asStateFlow()
    val bannedTwoLossAddresses: StateFlow<Set<String>> = _bannedTwoLossAddresses.asStateFlow()
    val solPriceUsd: StateFlow<Double> = _solPriceUsd.asStateFlow()
    val bnbPriceUsd: StateFlow<Double> = _bnbPriceUsd.asStateFlow()
    val rpcLatencyMs: StateFlow<Long?> = _rpcLatencyMs.asStateFlow()
    val bscLatencyMs: StateFlow<Long?> = _bscLatencyMs.asStateFlow()
    val baseLatencyMs: StateFlow<Long?> = _baseLatencyMs.asStateFlow()
    val dualChainPreBuyAudit: StateFlow<DualChainPreBuyAudit> = _dualChainPreBuyAudit.asStateFlow()
    val externalAiCouncilInsight: StateFlow<ExternalAiCouncilInsight> = _externalAiCouncilInsight.asStateFlow()
    val profitStrategySuggestion: StateFlow<ProfitStrategySuggestion?> = _profitStrategySuggestion.asStateFlow()
    val peerTraderCohortProfile: StateFlow<PeerTraderCohortProfile> = _peerTraderCohortProfile.asStateFlow()
    val unifiedBotConsensus: StateFlow<UnifiedBotConsensusDecision?> = _unifiedBotConsensus.asStateFlow()
    val isDayBotAutoRunning: StateFlow<Boolean> = _isDayBotAutoRunning.asStateFlow()
    val isDayBotScanningDex: StateFlow<Boolean> = _isDayBotScanningDex.asStateFlow()
    val stagedBotPackage: StateFlow<BotLaunchPackage?> = _stagedBotPackage.asStateFlow()
    val walletAccountingState: StateFlow<WalletAccountingState> = _walletAccountingState.asStateFlow()
    val radarFilter: StateFlow<RadarFilter> = _radarFilter.asStateFlow()
    val chainFilter: StateFlow<String> = _chainFilter.asStateFlow()
    val minMarketCapUsd: StateFlow<Double> = _minMarketCapUsd.asStateFlow()
    val minAgeMinutes: StateFlow<Int> = _minAgeMinutes.asStateFlow()
    val onlyMovingUp: StateFlow<Boolean> = _onlyMovingUp.asStateFlow()
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()
    val ctRegion: StateFlow<CtRegion> = _ctRegion.asStateFlow()
    val radarPaperTrades: StateFlow<List<PaperTrade>> = _radarPaperTrades.asStateFlow()
    val tickerStudioState: StateFlow<TickerStudioUiState> = _tickerStudioState.asStateFlow()
    val tickerThemeInput: StateFlow<String> = _tickerThemeInput.asStateFlow()
    val tickerIdeas: StateFlow<FirestoreState<List<TickerIdea>>> = _tickerIdeas.asStateFlow()
    val watchlist: StateFlow<FirestoreState<List<WatchlistToken>>> = _watchlist.asStateFlow()
    val alerts: StateFlow<FirestoreState<List<SpikeAlert>>> = _alerts.asStateFlow()
    val dayTradeTokenQuery: StateFlow<String> = _dayTradeTokenQuery.asStateFlow()
    val botOmniSearchQuery: StateFlow<String> = _botOmniSearchQuery.asStateFlow()
    val botOmniSearchResults: StateFlow<List<MemecoinMarketItem>> = _botOmniSearchResults.asStateFlow()
    val botExecutionMode: StateFlow<BotExecutionMode> = _botExecutionMode.asStateFlow()
    val activeBotTab: StateFlow<ActiveBotTab> = _activeBotTab.asStateFlow()
    val botConfig: StateFlow<BotStrategyConfig> = _botConfig.asStateFlow()
    val botDeployments: StateFlow<List<ActiveBotDeployment>> = _botDeployments.asStateFlow()
    val botSimBalanceSol: StateFlow<Double> = _botSimBalanceSol.asStateFlow()
    val hasPumpPortalApiKey: StateFlow<Boolean> = _hasPumpPortalApiKey.asStateFlow()
    val tokenScannerAuditLog: StateFlow<List<TokenScanAuditItem>> = _tokenScannerAuditLog.asStateFlow()
    val dayTraderSupervisor: StateFlow<BotAiSupervisorState> = _dayTraderSupervisor.asStateFlow()
    val devDeploySupervisor: StateFlow<BotAiSupervisorState> = _devDeploySupervisor.asStateFlow()
    val emergencyRecovery: StateFlow<EmergencyRecoveryUiState> = _emergencyRecovery.asStateFlow()

    /** Radar list after blacklist, chain, cap, age, momentum and search filters. */
    val radarData: StateFlow<RadarFilteredData> = MoonPulseViewModelRadarFlow(
        arrayOf(
            _marketState, _radarFilter, _chainFilter, _minMarketCapUsd, _minAgeMinutes,
            _onlyMovingUp, _searchQuery, _searchResults, _bannedTwoLossAddresses
        ),
        this
    ).stateIn(scope, SharingStarted.Eagerly, RadarFilteredData())

    /** The social pulse narrowed to the chosen CT region (all regions for [CtRegion.ALL]). */
    val regionSocialState: StateFlow<SocialPulseUiState> = combine(_socialState, _ctRegion) { state, region ->
        if (state is SocialPulseUiState.Success && region != CtRegion.ALL) SocialPulseUiState.Success(state.items.filter { it.region == region }) else state
    }.stateIn(scope, SharingStarted.Eagerly, SocialPulseUiState.Loading)

    /** Expectancy of the closed simulation trades. */
    val strategyExpectancy: StateFlow<StrategyExpectancyReport?> = MoonPulseViewModelExpectancyFlow(_dayTradePositions)
        .stateIn(scope, SharingStarted.Eagerly, null)

    /** Stats over the positions of the current execution mode. */
    val dayTraderStats: StateFlow<DayTraderStats> = combine(
        _dayTradePositions, _botExecutionMode, _walletAccountingState, _dayTradeConfig
    ) { positions, mode, accounting, cfg ->
        computeDayTraderStats(positions, mode, accounting, cfg)
    }.stateIn(scope, SharingStarted.Eagerly, DayTraderStats())

    // ── Plain fields used by the helpers ─────────────────────────────────────
    internal val recentlyLostTokenCooldownMs: MutableMap<String, Long> = ConcurrentHashMap()
    internal val seenAuditBlockedRugs: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * A conflated channel merges any number of wake-up requests sent before the day-trader loop
     * reads them into one; trySend on it never fails for lack of room.
     */
    internal val wsUrgentCheckChannel = Channel<Unit>(Channel.CONFLATED)
    /**
     * This is stamped after each outgoing buy, sell, transfer or recovery, and it is persisted
     * with the baselines.
     */
    internal var lastExpectedSolTransferAtMs: Long = 0L
    internal var lastObservedWalletSol: Double? = null
    internal var startWalletSolBaseline: Double? = null
    internal var startWalletUsdBaseline: Double? = null

    /**
     * This map holds the last positive price per lowercased address. Position ticks and manual
     * sells prefer it over stale feed prices.
     */
    private val liveTickPrices = ConcurrentHashMap<String, Double>()
    private val _liveTickHistory = MutableStateFlow<Map<String, List<Double>>>(emptyMap())
    /** The feed's recent prices per token address (lowercased), oldest first, for the token sheet. */
    val liveTickHistory: StateFlow<Map<String, List<Double>>> = _liveTickHistory.asStateFlow()
    /**
     * Spike keys stay in this set for the life of the view model, so each token and score band
     * alerts only once per session.
     */
    private val alertedSpikeKeys = ConcurrentHashMap.newKeySet<String>()
    /**
     * The deque is guarded by synchronizing on itself wherever it is read or written, and it holds
     * at most MAX_DIAGNOSTIC_EVENTS lines.
     */
    private val liveDiagnosticEvents = ArrayDeque<String>()
    /**
     * Each job is kept so that restarting its loop can cancel the one already running.
     */
    private var feedLoopJob: Job? = null
    private var dayTraderLoopJob: Job? = null
    private var botLoopJob: Job? = null
    /** The PumpPortal API key each live launch was sent with, by deployment id: its sells go with it. */
    private val launchApiKeys = ConcurrentHashMap<String, String>()
    private var searchJob: Job? = null
    /**
     * These timestamps back the throttles for the profit simulation, the council and the
     * evolution: a non-forced call within the interval returns early.
     */
    private var lastCouncilAtMs = 0L
    private var lastEvolutionAtMs = 0L
    private var lastProfitSimAtMs = 0L
    /**
     * The counter is incremented once per day-trader cycle.
     */
    private var dayTradeCycle = 0
    /**
     * The counter is incremented through nextSweepCycle.
     */
    private var sweepCycle = 0

    /**
     * Order matters here: persisted state is loaded first, so the collectors, the widget sync and
     * the accounting start from the restored positions and baselines, not from empty defaults.
     */
    init {
        loadPersistedState()
        // Each new positions list is handed to OpenPositionMintCollector.
        scope.launch { _dayTradePositions.collect(OpenPositionMintCollector(this@MoonPulseViewModel)) }
        scope.launch {
            // The combine lambda returns Unit, so it acts as a trigger: any change in the stats,
            // watchlist, auto-run flag or mode rewrites the widget snapshot and background config.
            combine(dayTraderStats, _watchlist, _isDayBotAutoRunning, _botExecutionMode) { _, _, _, _ -> }
                .collect { syncWidgetAndBackgroundConfig() }
        }
        scope.launch { _statusBanner.collect(BannerMessageCollector(this@MoonPulseViewModel)) }
        // Each collector gets a fresh ObjectRef holder for its own state between emissions.
        scope.launch { _dayTradeErrorNotice.collect(ErrorNoticeCollector(Ref.ObjectRef(), this@MoonPulseViewModel)) }
        // Inside launch, this is the coroutine's own scope, so the collector is tied to this
        // coroutine; this@MoonPulseViewModel is the model.
        scope.launch { liveWsRepo.signals.collect(WsAlphaSignalCollector(this, this@MoonPulseViewModel)) }
        // A failure to start the websocket feed is swallowed so that construction still finishes.
        // The lambda reads the current SOL price each time the feed calls it.
        runCatching { liveWsRepo.start { _solPriceUsd.value } }
        // User data is observed only if someone is already signed in when the view model is built.
        Firebase.auth.currentUser?.uid?.let { observeUserData(it) }
        startFeedLoop()
        refreshSocialPulse()
        scope.launch { refreshSolUsdPrice(true) }
    }

    // ── Persistence ───────────────────────────────────────────────────────────

    private fun loadPersistedState() {
        runCatching { DayTraderEngine.decodePositionsJson(securityVault.loadDayTradePositionsJson()) }
            .getOrNull()?.let { _dayTradePositions.value = it }
        runCatching { DayTraderEngine.decodeLearningMemoryJson(securityVault.loadAdaptiveLearningMemoryJson()) }
            .getOrNull()?.let { _learningMemory.value = it }
        runCatching { DayTraderEngine.decodeBlacklistedDevProfilesJson(securityVault.loadBlacklistedDevProfilesJson()) }
            .getOrNull()?.let { _blacklistedDevProfiles.value = it }
        runCatching { DayTraderEngine.decodeBannedAddressesJson(securityVault.loadBannedTwoLossAddressesJson()) }
            .getOrNull()?.let { _bannedTwoLossAddresses.value = it }
        runCatching { decodeRadarPaperTradesJson(securityVault.loadRadarPaperTradesJson()) }
            .getOrNull()?.let { _radarPaperTrades.value = it }
        // The ever-traded set is rebuilt from the restored positions, closed ones included, using
        // lowercased addresses.
        _everTradedAddresses.value = _dayTradePositions.value.map { it.tokenAddress.lowercase() }.toSet()
        // A vault read that throws counts as having no key.
        _hasPumpPortalApiKey.value = runCatching { securityVault.loadEncryptedApiKey().isNotBlank() }.getOrDefault(false)
        // Without a wallet manager the wallet state is left at its default. If
        // getOrCreateWalletInfo throws, walletInfo is null but the ticker registry is still
        // loaded.
        walletManager?.let { mgr ->
            _devWalletState.update {
                it.copy(walletInfo = runCatching { mgr.getOrCreateWalletInfo() }.getOrNull(), tickerRegistry = mgr.listSavedTickerWallets())
            }
        }
        // The baselines are restored only if they were saved before; otherwise they stay null, and
        // recomputeWalletAccounting then flags that a rebaseline is needed.
        if (accountingPrefs.contains(KEY_START_SOL)) {
            // The values are stored as Float, so they come back with about seven significant
            // digits; for example, 12.3456789 reads back as about 12.345679.
            startWalletSolBaseline = accountingPrefs.getFloat(KEY_START_SOL, 0f).toDouble()
            startWalletUsdBaseline = accountingPrefs.getFloat(KEY_START_USD, 0f).toDouble()
            lastObservedWalletSol = accountingPrefs.getFloat(KEY_LAST_SOL, 0f).toDouble()
            lastExpectedSolTransferAtMs = accountingPrefs.getLong(KEY_LAST_TRANSFER_AT, 0L)
        }
        // Accounting is recomputed at once so the accounting flow reflects the restored baselines
        // before any balance refresh.
        recomputeWalletAccounting()
    }

    /**
     * Writes the home-screen widget snapshot and the background monitor's alert config (the
     * watchlist once it has loaded), then redraws the widgets.
     */
    private fun syncWidgetAndBackgroundConfig() {
        // Everything inside runCatching is best-effort; a widget or storage failure does not reach
        // the collector in init.
        syncWidgetAndBackgroundConfigWork {
            runCatching {
                WidgetStateStore.saveSnapshot(
                    appContext, dayTraderStats.value, _dayTradePositions.value, _dayTradeConfig.value.rentTargetUsd,
                    _isDayBotAutoRunning.value, _botExecutionMode.value.badge
                )
                (_watchlist.value as? FirestoreState.Success)?.let {
                    WidgetStateStore.saveBackgroundAlertConfig(appContext, liveAlertsEnabled = true, watchlist = it.data)
                }
                // The widgets are redrawn after both saves, so they read the fresh snapshot.
                MoonPulsePnlWidgetProvider.updateAllWidgets(appContext)
            }
        }
    }

    /**
     * The list is read once into a local, so the encoder sees a single consistent snapshot. A
     * failed save is ignored, and the in-memory state still holds the change.
     */
    private fun persistDayTradePositions() {
        val snapshot = _dayTradePositions.value
        runCatching { securityVault.saveDayTradePositionsJson(DayTraderEngine.encodePositionsJson(snapshot)) }
    }

    /** Saves the wallet accounting baselines so a restart keeps the anchored start equity. */
    fun persistTruthfulAccountingPrefs() {
        // apply() writes in the background; the values are read back only by loadPersistedState on
        // the next start.
        accountingPrefs.edit()
            .putFloat(KEY_START_SOL, (startWalletSolBaseline ?: 0.0).toFloat())
            .putFloat(KEY_START_USD, (startWalletUsdBaseline ?: 0.0).toFloat())
            .putFloat(KEY_LAST_SOL, (lastObservedWalletSol ?: 0.0).toFloat())
            .putLong(KEY_LAST_TRANSFER_AT, lastExpectedSolTransferAtMs)
            .apply()
    }

    /**
     * Nullable exit fields are written as JSON null, not omitted, so the decoder's isNull check
     * tells an open trade apart from one closed at 0.
     */
    fun encodeRadarPaperTradesJson(trades: List<PaperTrade>): String {
        val arr = JSONArray()
        trades.forEach { t ->
            arr.put(
                JSONObject()
                    .put("id", t.id).put("chainId", t.chainId).put("tokenAddress", t.tokenAddress)
                    .put("symbol", t.symbol).put("name", t.name)
                    .put("entryPriceUsd", t.entryPriceUsd).put("currentPriceUsd", t.currentPriceUsd)
                    .put("peakPriceUsd", t.peakPriceUsd).put("amountUsd", t.amountUsd)
                    .put("tokenQuantity", t.tokenQuantity).put("remainingFraction", t.remainingFraction)
                    .put("realizedUsd", t.realizedUsd).put("feesPaidUsd", t.feesPaidUsd)
                    .put("slippagePct", t.slippagePct).put("stopLossPct", t.stopLossPct)
                    .put("takeProfitPct", t.takeProfitPct).put("status", t.status)
                    .put("exitPriceUsd", t.exitPriceUsd ?: JSONObject.NULL)
                    .put("pnl", t.pnl ?: JSONObject.NULL).put("pnlPct", t.pnlPct ?: JSONObject.NULL)
                    .put("exitReason", t.exitReason)
                    .put("priceHistoryUsd", JSONArray(t.priceHistoryUsd))
                    .put("openedAtMs", t.openedAtMs).put("closedAtMs", t.closedAtMs)
            )
        }
        return arr.toString()
    }

    /**
     * Blank input gives an empty list, while malformed JSON throws; loadPersistedState catches
     * that and keeps the empty default. Missing numbers fall back to defaults, for example a stop
     * of 8%, a target of 25% and a remaining fraction of 1.0. isNull is true both for an explicit
     * null and for a missing key.
     */
    private fun decodeRadarPaperTradesJson(raw: String): List<PaperTrade> {
        if (raw.isBlank()) return emptyList()
        val arr = JSONArray(raw)
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val hist = o.optJSONArray("priceHistoryUsd")
            PaperTrade(
                id = o.optString("id"), chainId = o.optString("chainId"), tokenAddress = o.optString("tokenAddress"),
                symbol = o.optString("symbol"), name = o.optString("name"),
                entryPriceUsd = o.optDouble("entryPriceUsd", 0.0), currentPriceUsd = o.optDouble("currentPriceUsd", 0.0),
                peakPriceUsd = o.optDouble("peakPriceUsd", 0.0), amountUsd = o.optDouble("amountUsd", 0.0),
                tokenQuantity = o.optDouble("tokenQuantity", 0.0), remainingFraction = o.optDouble("remainingFraction", 1.0),
                realizedUsd = o.optDouble("realizedUsd", 0.0), feesPaidUsd = o.optDouble("feesPaidUsd", 0.0),
                slippagePct = o.optDouble("slippagePct", 0.0), stopLossPct = o.optDouble("stopLossPct", 8.0),
                takeProfitPct = o.optDouble("takeProfitPct", 25.0), status = o.optString("status", PaperTrade.STATUS_OPEN),
                exitPriceUsd = if (o.isNull("exitPriceUsd")) null else o.optDouble("exitPriceUsd"),
                pnl = if (o.isNull("pnl")) null else o.optDouble("pnl"),
                pnlPct = if (o.isNull("pnlPct")) null else o.optDouble("pnlPct"),
                exitReason = o.optString("exitReason"),
                priceHistoryUsd = if (hist == null) emptyList() else (0 until hist.length()).map { hist.getDouble(it) },
                openedAtMs = o.optLong("openedAtMs"), closedAtMs = o.optLong("closedAtMs")
            )
        }
    }

    /**
     * This is the single write path for paper trades: the flow is updated first, then the same
     * list is persisted.
     */
    private fun setRadarPaperTrades(trades: List<PaperTrade>) {
        _radarPaperTrades.value = trades
        persistRadarPaperTrades(securityVault, this, trades)
    }

    // ── Radar feed ────────────────────────────────────────────────────────────

    private fun startFeedLoop() {
        // Cancelling the previous job keeps a single feed loop running. The delay starts after
        // each refresh, so one round takes the refresh time plus 15 seconds. A failure is logged
        // as a FEED diagnostic event and the loop goes on.
        feedLoopJob?.cancel()
        feedLoopJob = scope.launch {
            while (isActive) {
                runCatching { runMarketFeedRefresh(this@MoonPulseViewModel) }
                    .onFailure { recordLiveDiagnosticEvent("FEED", it.localizedMessage ?: "feed refresh failed") }
                delay(FEED_REFRESH_INTERVAL_MS)
            }
        }
    }

    /**
     * The feed, social, SOL and BNB refreshes run as four independent coroutines, so a failure in
     * one does not stop the others; only a feed failure raises a banner.
     */
    fun refreshAll() {
        scope.launch {
            runCatching { refreshMarketFeedInternal() }
                .onFailure { _statusBanner.tryEmit("Refresh failed: ${it.localizedMessage ?: "network error"}") }
        }
        refreshSocialPulse()
        scope.launch { refreshSolUsdPrice(true) }
        scope.launch { refreshBnbUsdPrice(true) }
    }

    /** Fetches the live feed once and hands it to [MarketFeedCollector]. */
    suspend fun refreshMarketFeedInternal() {
        // The network fetch runs on IO and returns a Result, which is handled back on the main
        // dispatcher.
        val result = withContext(Dispatchers.IO) { marketRepo.fetchLiveMarketFeed() }
        result.fold(
            onSuccess = { items ->
                _lastRefreshError.value = null
                MarketFeedCollector(this, scope, Ref.BooleanRef()).emit(items)
            },
            onFailure = { e ->
                _lastRefreshError.value = e.localizedMessage
                if (_marketState.value !is MarketUiState.Success) {
                    _marketState.value = MarketUiState.Error(e.localizedMessage ?: "Unable to load the market feed")
                }
            }
        )
    }

    fun setFilter(filter: RadarFilter) { _radarFilter.value = filter }

    fun setChainFilter(chain: String) { _chainFilter.value = chain }

    fun setMinMarketCapUsd(minCap: Double) { _minMarketCapUsd.value = minCap }

    fun setMinAgeMinutes(minutes: Int) { _minAgeMinutes.value = minutes }

    fun setOnlyMovingUp(onlyMovingUp: Boolean) { _onlyMovingUp.value = onlyMovingUp }

    /**
     * The three momentum filters go back to their construction defaults; the radar filter, chain
     * filter and search are left as they are.
     */
    fun resetMomentumFilters() {
        _minMarketCapUsd.value = 0.0
        _minAgeMinutes.value = 0
        _onlyMovingUp.value = false
    }

    /**
     * The query is published at once, and the previous search is cancelled, so a slower older
     * search cannot overwrite newer results. A blank query clears the results without searching.
     */
    fun onSearchQueryChanged(query: String) {
        _searchQuery.value = query
        searchJob?.cancel()
        if (query.isBlank()) {
            _searchResults.value = emptyList()
            return
        }
        searchJob = scope.launch {
            _searchResults.value = DayTradeQuickSearchQueryCoroutine(this@MoonPulseViewModel, query.trim()).invoke(this)
        }
    }

    fun setCtRegion(region: CtRegion) { _ctRegion.value = region }

    /**
     * The refresher fills latestRaw with what it fetched. That raw list is used for the token
     * refresh when the state did not end as Success, so a filtered-out or failed update still
     * refreshes tokens when items were fetched.
     */
    fun refreshSocialPulse() {
        scope.launch {
            val latestRaw = Ref.ObjectRef<List<SocialPulseItem>>().apply { element = emptyList() }
            runCatching { SocialPulseRefresher(this@MoonPulseViewModel, latestRaw).refresh() }
                .onFailure { e ->
                    if (_socialState.value !is SocialPulseUiState.Success) {
                        _socialState.value = SocialPulseUiState.Error(e.localizedMessage ?: "Social pulse unavailable")
                    }
                }
            val social = (_socialState.value as? SocialPulseUiState.Success)?.items ?: latestRaw.element
            // The token refresh runs only when some social items exist.
            if (social.isNotEmpty()) refreshSocialPulseTokens(social)
        }
    }

    /** Keeps the last seen price per token address for the day trader's position ticks, and the recent ones for the token sheet. */
    fun recordLiveTicks(items: List<MemecoinMarketItem>) {
        // Prices of 0 or less are skipped, so a missing quote never replaces a good last price.
        items.forEach { if (it.priceUsd > 0.0) liveTickPrices[it.tokenAddress.lowercase()] = it.priceUsd }
        // The history keeps the newest 60 prices per lowercased address; with 60 stored, a new
        // tick drops the oldest. If one address appears twice in a batch, associate keeps only the
        // last entry, so one price is appended for it.
        _liveTickHistory.update { ticks -> ticks + items.filter { it.priceUsd > 0.0 }.associate { it.tokenAddress.lowercase().let { k -> k to (ticks[k].orEmpty() + it.priceUsd).takeLast(60) } } }
    }

    /** Logs a spike alert once per token and spike score band for every sudden spike in the feed. */
    fun evaluateRealTimeSpikes(items: List<MemecoinMarketItem>) {
        // Only flagged spikes scoring at least 60 are considered, and an empty batch returns
        // before the sign-in check.
        val spikes = items.filter { it.isSuddenSpike && it.spikeIntensityScore >= SPIKE_ALERT_MIN_SCORE }
        if (spikes.isEmpty()) return
        val signedIn = Firebase.auth.currentUser != null
        spikes.forEach { item ->
            val key = "${item.chainId}_${item.tokenAddress}_${item.spikeIntensityScore / 10}".lowercase()
            // Set.add returns false for a key already alerted, which skips the token.
            if (!alertedSpikeKeys.add(key)) return@forEach
            // The notification id comes from the key's hash, so a repeat of the same key would
            // replace the notification rather than stack it.
            _notificationEvents.tryEmit(
                NotificationEvent(key.hashCode(), "${item.symbol} spike", "${String.format(Locale.US, "%+.1f", item.priceChange5m)}% in 5m • score ${item.spikeIntensityScore}")
            )
            // Spikes are logged to Firestore only for a signed-in user, and a failure to log is
            // swallowed.
            if (signedIn) scope.launch {
                runCatching {
                    firestoreRepo.logSpikeAlert(
                        item,
                        SpikeAlert.ALERT_TYPE_SPIKE,
                        item.priceChange5m,
                        "${item.symbol} spiking ${String.format(Locale.US, "%+.1f", item.priceChange5m)}% in 5m (score ${item.spikeIntensityScore})"
                    )
                }
            }
        }
    }

    /**
     * With no blacklisted profiles there is nothing to evaluate. Only closed positions are passed
     * in as trade history.
     */
    fun evaluateDevProbationFromFeed(items: List<MemecoinMarketItem>) {
        val profiles = _blacklistedDevProfiles.value
        if (profiles.isEmpty()) return
        val closed = _dayTradePositions.value.filter { it.isClosed }
        val (updated, events) = DayTraderEngine.evaluateDevProbationAndForgiveness(profiles, items, closed, System.currentTimeMillis())
        // Profiles are republished and persisted only when the engine returns a different list;
        // the events become banners either way.
        if (updated != profiles) {
            _blacklistedDevProfiles.value = updated
            persistTwoLossBanState(securityVault, updated, _bannedTwoLossAddresses.value)
        }
        events.forEach { _statusBanner.tryEmit(it) }
    }

    /**
     * The audit is built on the Default dispatcher from snapshots taken at launch, and only the
     * log half of the returned pair is kept.
     */
    fun refreshTokenScannerAuditLogFromFeed(items: List<MemecoinMarketItem>) {
        scope.launch(Dispatchers.Default) {
            val mem = _learningMemory.value
            val cfg = _dayTradeConfig.value
            val openAddrs = _dayTradePositions.value.filter { !it.isClosed }.map { it.tokenAddress.lowercase() }.toSet()
            // A configured cap of 0 or less means no cap is set, and 5,000,000 USD is used
            // instead.
            val maxCap = cfg.maxEntryMarketCapUsd.takeIf { it > 0.0 } ?: 5_000_000.0
            // The liquidity gate is pinned to 10,000 to 20,000 USD: an adaptive 8,000 gives
            // 10,000, 15,000 stays 15,000, and 30,000 gives 20,000. The buy-ratio gate below is
            // pinned the same way, to 0.56 to 0.64.
            val liqGate = maxOf(10_000.0, mem.adaptiveMinLiquidityUsd.coerceAtMost(20_000.0))
            val buyGate = maxOf(0.56, mem.adaptiveMinBuyRatio.coerceAtMost(0.64))
            val (log, _) = buildTokenScannerAuditLog(
                items, mem, maxCap, openAddrs, _bannedTwoLossAddresses.value, this@MoonPulseViewModel, liqGate, buyGate, cfg
            )
            _tokenScannerAuditLog.value = log
        }
    }

    /**
     * Unless forced, the simulation runs at most once per PROFIT_SIM_INTERVAL_MS. The timestamp is
     * set before the market check, so a call made while the feed is not loaded still starts a new
     * interval.
     */
    fun runLiveProfitStrategySimulation(force: Boolean) {
        val now = System.currentTimeMillis()
        if (!force && now - lastProfitSimAtMs < PROFIT_SIM_INTERVAL_MS) return
        lastProfitSimAtMs = now
        val items = (_marketState.value as? MarketUiState.Success)?.items ?: return
        scope.launch(Dispatchers.Default) {
            // The suggestion is replaced only when the simulation succeeds with a value; a failure
            // keeps the previous suggestion.
            runCatching { simSuggestionBlock(items) }.getOrNull()?.let { _profitStrategySuggestion.value = it }
        }
    }

    // ── Watchlist, alerts, ticker ideas (Firestore) ──────────────────────────

    /** Starts listening to the signed-in user's watchlist, alerts and ticker ideas. */
    fun observeUserData(userId: String) {
        // The watchlist, alerts and ticker ideas are collected in three separate coroutines. catch
        // turns a flow failure into an Error state, and that flow then ends.
        scope.launch {
            firestoreRepo.observeWatchlist(userId)
                .map<List<WatchlistToken>, FirestoreState<List<WatchlistToken>>> { FirestoreState.Success(it) }
                .catch { emit(FirestoreState.Error(it.localizedMessage ?: "Watchlist unavailable")) }
                .collect { _watchlist.value = it }
        }
        scope.launch {
            firestoreRepo.observeAlerts(userId)
                .map<List<SpikeAlert>, FirestoreState<List<SpikeAlert>>> { FirestoreState.Success(it) }
                .catch { emit(FirestoreState.Error(it.localizedMessage ?: "Alerts unavailable")) }
                .collect { _alerts.value = it }
        }
        scope.launch {
            TickerIdeaMapFlow(firestoreRepo.observeTickerIdeas(userId))
                .catch { emit(FirestoreState.Error(it.localizedMessage ?: "Ticker ideas unavailable")) }
                .collect { _tickerIdeas.value = it }
        }
    }

    /**
     * The spike threshold defaults to 15% when the caller gives none.
     */
    fun addToWatchlist(item: MemecoinMarketItem, alertSpikePct: Double = 15.0) {
        scope.launch {
            runCatching { firestoreRepo.addToWatchlist(item, alertSpikePct) }
                .onSuccess { _statusBanner.tryEmit("${item.symbol} added to watchlist") }
                .onFailure { _statusBanner.tryEmit("Watchlist: ${it.localizedMessage}") }
        }
    }

    fun removeFromWatchlist(tokenAddress: String) {
        // The document id is looked up in the loaded watchlist by case-insensitive address; if the
        // list is not loaded or the token is not on it, the call does nothing.
        val id = (_watchlist.value as? FirestoreState.Success)?.data?.firstOrNull { it.tokenAddress.equals(tokenAddress, true) }?.id ?: return
        scope.launch { runCatching { firestoreRepo.removeFromWatchlist(id) }.onFailure { _statusBanner.tryEmit("Watchlist: ${it.localizedMessage}") } }
    }

    fun updateWatchlistThreshold(token: WatchlistToken, threshold: Double) {
        // The price stored with the new threshold is the feed's current price for the token, or
        // else its last known price.
        val latest = (_marketState.value as? MarketUiState.Success)?.items
            ?.firstOrNull { it.tokenAddress.equals(token.tokenAddress, ignoreCase = true) }?.priceUsd
            ?: token.lastKnownPriceUsd
        scope.launch {
            runCatching { firestoreRepo.updateWatchlistThreshold(token, threshold, latest) }
                .onFailure { _statusBanner.tryEmit("Watchlist: ${it.localizedMessage}") }
        }
    }

    fun acknowledgeAlert(id: String) {
        scope.launch { runCatching { firestoreRepo.acknowledgeAlert(id) }.onFailure { _statusBanner.tryEmit("Alerts: ${it.localizedMessage}") } }
    }

    fun deleteAlert(id: String) {
        scope.launch { runCatching { firestoreRepo.deleteAlert(id) }.onFailure { _statusBanner.tryEmit("Alerts: ${it.localizedMessage}") } }
    }

    // ── Ticker studio ─────────────────────────────────────────────────────────

    fun setTickerThemeInput(input: String) { _tickerThemeInput.value = input }

    /**
     * Loading is set at once, before the coroutine starts, so the studio shows progress straight
     * away.
     */
    fun generateTrendingTickers(topic: String) {
        _tickerStudioState.value = TickerStudioUiState.Loading
        scope.launch {
            val social = (_socialState.value as? SocialPulseUiState.Success)?.items.orEmpty()
            val hot = (_marketState.value as? MarketUiState.Success)?.items.orEmpty()
            // Tickers the user already saved, plus every hot feed symbol, all uppercased, are
            // passed as exclusions, so the AI is not handed names that already exist.
            val existing = (_tickerIdeas.value as? FirestoreState.Success)?.data.orEmpty().map { it.ticker.uppercase() }.toSet()
            aiRepo.generateTrendingTickers(social, hot, topic, _ctRegion.value, existing + hot.map { it.symbol.uppercase() })
                .onSuccess { _tickerStudioState.value = TickerStudioUiState.Success(it) }
                .onFailure { _tickerStudioState.value = TickerStudioUiState.Error(it.localizedMessage ?: "Ticker generation failed") }
        }
    }

    fun saveTickerIdea(idea: GeneratedTickerConcept) {
        scope.launch {
            // getOrThrow turns the repository's failed Result into an exception, so onFailure
            // raises the banner.
            runCatching { firestoreRepo.saveTickerIdea(idea).getOrThrow() }
                .onSuccess { _statusBanner.tryEmit("Saved ${idea.ticker} to your ideas") }
                .onFailure { _statusBanner.tryEmit("Save failed: ${it.localizedMessage}") }
        }
    }

    fun deleteTickerIdea(id: String) {
        scope.launch {
            runCatching { firestoreRepo.deleteTickerIdea(id).getOrThrow() }
                .onFailure { _statusBanner.tryEmit("Delete failed: ${it.localizedMessage}") }
        }
    }

    // ── Blacklist ─────────────────────────────────────────────────────────────

    fun blacklistToken(item: MemecoinMarketItem, reason: String = "User Manual Blacklist") {
        // The strike escalation returns both the updated profile list and the recorded profile
        // with its strike count.
        val profile = DayTraderEngine.createBlacklistedDevProfile(item, reason)
        val (profiles, recorded) = DayTraderEngine.recordDevBanWithStrikeEscalation(_blacklistedDevProfiles.value, profile)
        val bans = _bannedTwoLossAddresses.value + item.tokenAddress.lowercase()
        // Any profile in memory for the same address, in any case, is replaced by the recorded
        // one, so memory holds one profile per token.
        val memory = _learningMemory.value.let { mem ->
            mem.copy(blacklistedDevProfiles = (mem.blacklistedDevProfiles.filterNot { it.tokenAddress.equals(item.tokenAddress, true) } + recorded))
        }
        // All three states are published first, then persisted together by the saver.
        _blacklistedDevProfiles.value = profiles
        _bannedTwoLossAddresses.value = bans
        _learningMemory.value = memory
        BlacklistTokenSaver(securityVault, profiles, bans, memory).execute()
        _statusBanner.tryEmit("Blacklisted ${item.symbol} (strike ${recorded.strikeCount})")
    }

    /**
     * An exact address match is tried first, then a symbol match with a leading "$" removed, over
     * the feed followed by the current search results.
     */
    fun blacklistTokenByAddressOrSymbol(identifier: String) {
        val clean = identifier.trim()
        if (clean.isBlank()) return
        val items = ((_marketState.value as? MarketUiState.Success)?.items.orEmpty() + _searchResults.value)
        val match = items.firstOrNull { it.tokenAddress.equals(clean, ignoreCase = true) }
            ?: items.firstOrNull { it.symbol.equals(clean.removePrefix("$"), ignoreCase = true) }
        if (match != null) {
            val profile = DayTraderEngine.createBlacklistedDevProfile(match, "User Manual Blacklist (address/symbol)")
            val (profiles, recorded) = DayTraderEngine.recordDevBanWithStrikeEscalation(_blacklistedDevProfiles.value, profile)
            val bans = _bannedTwoLossAddresses.value + match.tokenAddress.lowercase()
            val memory = _learningMemory.value.let { mem ->
                mem.copy(blacklistedDevProfiles = (mem.blacklistedDevProfiles.filterNot { it.tokenAddress.equals(match.tokenAddress, true) } + recorded))
            }
            _blacklistedDevProfiles.value = profiles
            _bannedTwoLossAddresses.value = bans
            _learningMemory.value = memory
            BlacklistTokenByAddressOrSymbolSaver(securityVault, profiles, bans, memory).execute()
            _statusBanner.tryEmit("Blacklisted ${match.symbol}")
        } else {
            // Not in the feed: an address is banned as typed, lowercased.
            val bans = _bannedTwoLossAddresses.value + clean.lowercase()
            _bannedTwoLossAddresses.value = bans
            BlacklistTokenByAddressOrSymbolSaver(securityVault, _blacklistedDevProfiles.value, bans, _learningMemory.value).execute()
            _statusBanner.tryEmit("Blacklisted $clean")
        }
    }

    /**
     * The input is matched against profile addresses and, with a leading "$" removed, against
     * symbols. For example, "$PEPE" becomes the key "$pepe", and symbols are compared to "pepe".
     */
    fun unblacklistToken(normalized: String) {
        val key = normalized.trim().lowercase()
        if (key.isBlank()) return
        val now = System.currentTimeMillis()
        val matches: (BlacklistedDevProfile) -> Boolean = { it.tokenAddress.lowercase() == key || it.symbol.lowercase() == key.removePrefix("$") }
        // The key itself is added to the removed set, so a ban entered as raw text with no profile
        // is lifted as well.
        val removedAddrs = _blacklistedDevProfiles.value.filter(matches).map { it.tokenAddress.lowercase() }.toSet() + key
        val list = _blacklistedDevProfiles.value.filterNot(matches)
        val bans = _bannedTwoLossAddresses.value - removedAddrs
        // Each lifted address gets the current time in unbannedAfterMsByAddress, which is passed
        // to the two-loss ban finder in onDayTradeClosed.
        val memory = _learningMemory.value.let { mem ->
            mem.copy(
                blacklistedDevProfiles = mem.blacklistedDevProfiles.filterNot(matches),
                unbannedAfterMsByAddress = mem.unbannedAfterMsByAddress + removedAddrs.associateWith { now }
            )
        }
        _blacklistedDevProfiles.value = list
        _bannedTwoLossAddresses.value = bans
        _learningMemory.value = memory
        persistUnblacklist(securityVault, list, bans, memory)
        _statusBanner.tryEmit("Removed $normalized from the blacklist")
    }

    /**
     * The feed's item is used when the token is in it; otherwise an item is built from the
     * position's own fields. An open position is then sold, with its id passed as the identifier.
     */
    fun blacklistDayTradePosition(position: DayTradePosition) {
        val item = ((_marketState.value as? MarketUiState.Success)?.items.orEmpty())
            .firstOrNull { it.tokenAddress.equals(position.tokenAddress, ignoreCase = true) }
            ?: marketItemFromPosition(position)
        blacklistToken(item, "Day Trader Position Blacklist")
        if (!position.isClosed) sellAllDayTradePosition(position.id)
    }

    /**
     * Fields a position does not carry are zero or empty, buy pressure is set to 0.5 and the risk
     * tier to THIN_LIQ.
     */
    private fun marketItemFromPosition(p: DayTradePosition) = MemecoinMarketItem(
        id = p.tokenAddress, chainId = p.chainId, tokenAddress = p.tokenAddress, pairAddress = "", dexId = p.dexId,
        dexUrl = "", symbol = p.symbol, name = p.name, iconUrl = p.iconUrl, description = null,
        priceUsd = p.currentPriceUsd, priceChange5m = 0.0, priceChange1h = 0.0, priceChange6h = 0.0, priceChange24h = 0.0,
        volume5m = 0.0, volume1h = 0.0, volume24h = 0.0, buys5m = 0, sells5m = 0, buys1h = 0, sells1h = 0,
        liquidityUsd = p.entryLiquidityUsd, fdvUsd = p.currentMarketCapUsd, marketCapUsd = p.currentMarketCapUsd,
        pairCreatedAtMs = 0L, isNewLaunch = false, boostActive = 0, socialLinks = emptyList(),
        buyPressureRatio = 0.5, spikeIntensityScore = 0, gemPotentialScore = 0, isSuddenSpike = false, riskTier = RiskTier.THIN_LIQ
    )

    // ── Radar paper trading (kept in the vault) ──────────────────────────────

    fun openRadarPaperTrade(item: MemecoinMarketItem, ticketUsd: Double, stopLossPct: Double, takeProfitPct: Double) {
        // A trade needs a positive live price and a positive ticket; otherwise a banner explains
        // why nothing was opened.
        if (item.priceUsd <= 0.0 || ticketUsd <= 0.0) {
            _statusBanner.tryEmit("Paper trade needs a live price and a positive ticket")
            return
        }
        val now = System.currentTimeMillis()
        // A fee of 0.3% of the ticket is taken at entry: a 100 USD ticket at price 2.0 pays 0.30
        // and holds (100 − 0.30) / 2.0 = 49.85 tokens.
        val fee = ticketUsd * PAPER_FEE_FRACTION
        val trade = PaperTrade(
            id = "pt_${item.symbol}_${UUID.randomUUID().toString().take(8)}",
            chainId = item.chainId, tokenAddress = item.tokenAddress, symbol = item.symbol, name = item.name,
            entryPriceUsd = item.priceUsd, currentPriceUsd = item.priceUsd, peakPriceUsd = item.priceUsd,
            amountUsd = ticketUsd, tokenQuantity = (ticketUsd - fee) / item.priceUsd, feesPaidUsd = fee,
            stopLossPct = stopLossPct, takeProfitPct = takeProfitPct, priceHistoryUsd = listOf(item.priceUsd),
            openedAtMs = now
        )
        setRadarPaperTrades(_radarPaperTrades.value + trade)
        _statusBanner.tryEmit("Paper bought ${item.symbol} for $${String.format(Locale.US, "%.2f", ticketUsd)}")
    }

    /** Sells [pct] percent of what remains of the trade at [markPrice]. */
    fun sellRadarPaperTradePartial(trade: PaperTrade, pct: Double, markPrice: Double) {
        // The percentage is clamped to 0 to 100 and applies to what remains, not to the original
        // lot.
        val frac = (pct / 100.0).coerceIn(0.0, 1.0)
        if (frac <= 0.0 || markPrice <= 0.0) return
        setRadarPaperTrades(_radarPaperTrades.value.map { t ->
            if (t.id != trade.id || t.status != PaperTrade.STATUS_OPEN) t else {
                // Selling 50% of a full trade leaves 0.5; selling 50% again sells 0.25 of the lot
                // and leaves 0.25.
                val soldFraction = t.remainingFraction * frac
                // Gross proceeds are the held quantity times the sold fraction times the mark, and
                // 0.3% of that is charged as the fee.
                val gross = t.tokenQuantity * soldFraction * markPrice
                val fee = gross * PAPER_FEE_FRACTION
                val remaining = t.remainingFraction - soldFraction
                val updated = t.copy(remainingFraction = remaining, realizedUsd = t.realizedUsd + gross - fee,
                    feesPaidUsd = t.feesPaidUsd + fee, currentPriceUsd = markPrice)
                // Once under a millionth is left, the trade is closed at the mark, which also sets
                // its exit price, P&L and closing time.
                if (remaining <= 1e-6) closedPaperTrade(updated, markPrice, "Sold 100%") else updated
            }
        })
    }

    /**
     * Only an open trade with the same id is closed; a non-positive exit price does nothing.
     */
    fun closeRadarPaperTrade(trade: PaperTrade, exitPrice: Double) {
        if (exitPrice <= 0.0) return
        setRadarPaperTrades(_radarPaperTrades.value.map { t ->
            if (t.id == trade.id && t.status == PaperTrade.STATUS_OPEN) closedPaperTrade(t, exitPrice, "Manual close") else t
        })
    }

    /**
     * The remaining fraction is sold at the exit price, less the 0.3% fee. P&L is measured against
     * the ticket, which includes the entry fee. For example: a 100 USD ticket at 1.0 holds 99.7
     * tokens; exiting at 1.2 gives 119.64 gross, 0.359 fee, 119.28 realized, a P&L of 19.28 and
     * 19.28%.
     */
    private fun closedPaperTrade(t: PaperTrade, exitPrice: Double, reason: String): PaperTrade {
        val gross = t.tokenQuantity * t.remainingFraction * exitPrice
        val fee = gross * PAPER_FEE_FRACTION
        val realized = t.realizedUsd + gross - fee
        return t.copy(
            status = PaperTrade.STATUS_CLOSED, remainingFraction = 0.0, realizedUsd = realized,
            feesPaidUsd = t.feesPaidUsd + fee, currentPriceUsd = exitPrice, exitPriceUsd = exitPrice,
            pnl = realized - t.amountUsd, pnlPct = if (t.amountUsd > 0) 100.0 * (realized - t.amountUsd) / t.amountUsd else 0.0,
            exitReason = reason, closedAtMs = System.currentTimeMillis()
        )
    }

    /** Marks open paper trades to the feed prices and closes those that hit their stop or target. */
    fun tickOpenRadarPaperTrades(items: List<MemecoinMarketItem>) {
        // The method returns early when no trade is open.
        val open = _radarPaperTrades.value.filter { it.status == PaperTrade.STATUS_OPEN }
        if (open.isEmpty()) return
        // Feed prices are keyed by lowercased address; if an address appears twice in the feed,
        // the later price is used.
        val priceByAddr = items.associate { it.tokenAddress.lowercase() to it.priceUsd }
        var changed = false
        val next = _radarPaperTrades.value.map { t ->
            val px = priceByAddr[t.tokenAddress.lowercase()]
            // A trade that is closed, or that has no positive feed price, is returned unchanged.
            if (t.status != PaperTrade.STATUS_OPEN || px == null || px <= 0.0) return@map t
            changed = true
            // The price history keeps the newest 120 marks.
            val marked = t.copy(currentPriceUsd = px, peakPriceUsd = maxOf(t.peakPriceUsd, px),
                priceHistoryUsd = (t.priceHistoryUsd + px).takeLast(PAPER_HISTORY_MAX))
            // The move is measured from entry, not from the peak. With an entry of 1.0 and a price
            // of 0.91, the move is −9%, which hits the default 8% stop; the stop is checked before
            // the target.
            val movePct = if (t.entryPriceUsd > 0) 100.0 * (px - t.entryPriceUsd) / t.entryPriceUsd else 0.0
            when {
                movePct <= -t.stopLossPct -> closedPaperTrade(marked, px, "Stop loss ${String.format(Locale.US, "%.1f", movePct)}%")
                movePct >= t.takeProfitPct -> closedPaperTrade(marked, px, "Take profit +${String.format(Locale.US, "%.1f", movePct)}%")
                else -> marked
            }
        }
        // Trades are persisted only when at least one was marked.
        if (changed) setRadarPaperTrades(next)
    }

    fun resetRadarPaperTrades() {
        setRadarPaperTrades(emptyList())
        _statusBanner.tryEmit("Radar paper portfolio reset")
    }

    // ── Day trader ────────────────────────────────────────────────────────────

    fun updateDayTradeConfig(config: DayTradeConfig) { _dayTradeConfig.value = config }

    fun setDayTradeTokenQuery(query: String) { _dayTradeTokenQuery.value = query }

    /**
     * The running job is cancelled in both directions, so turning the loop on again never leaves
     * two loops running.
     */
    fun toggleAutoDayTrader() {
        val on = !_isDayBotAutoRunning.value
        _isDayBotAutoRunning.value = on
        dayTraderLoopJob?.cancel()
        if (on) {
            _statusBanner.tryEmit("Auto day trader ON (${_botExecutionMode.value.badge})")
            dayTraderLoopJob = scope.launch {
                // The loop also checks the auto-run flag, so turning it off ends the loop at its
                // next check even if the cancel has not taken effect yet.
                while (isActive && _isDayBotAutoRunning.value) {
                    runCatching { runDayTraderCycle(isAutoTriggered = true) }
                        .onFailure { e -> _dayTradeErrorNotice.value = "Day trader cycle failed: ${e.localizedMessage}" }
                    // Each wait lasts at most DAY_TRADER_LOOP_MS. It ends early when
                    // awaitUrgentCheck returns, and a timeout just yields null.
                    withTimeoutOrNull(DAY_TRADER_LOOP_MS) { awaitUrgentCheck(this@MoonPulseViewModel) }
                }
            }
        } else {
            _isDayBotScanningDex.value = false
            _statusBanner.tryEmit("Auto day trader OFF")
        }
    }

    /**
     * The scanning flag is raised for the refresh and afterwards set to the auto-run flag, so the
     * indicator stays on while the autopilot is running.
     */
    fun triggerDayTraderDexRefresh() {
        scope.launch {
            _isDayBotScanningDex.value = true
            runCatching {
                // A quick refresh runs before a manual cycle; a failure in either one becomes the
                // error notice.
                QuickDayTradeRefreshCoroutine(this@MoonPulseViewModel).invoke(this)
                runDayTraderCycle(isAutoTriggered = false)
            }.onFailure { e -> _dayTradeErrorNotice.value = "DEX refresh failed: ${e.localizedMessage}" }
            _isDayBotScanningDex.value = _isDayBotAutoRunning.value
        }
    }

    /** One pass: tick the open positions, then look for one new entry while there is room. */
    private suspend fun runDayTraderCycle(isAutoTriggered: Boolean) {
        // Open positions are ticked before any entry, so a position that exits this cycle frees
        // its slot first.
        dayTradeCycle++
        tickOpenDayTradePositions()
        val cfg = _dayTradeConfig.value
        // Only open positions in the current mode count toward maxConcurrentTrades. With a maximum
        // of 3 and three open simulation trades, no entry is made, while live positions do not
        // count while the mode is simulation.
        val openCount = _dayTradePositions.value.count { !it.isClosed && it.mode == _botExecutionMode.value }
        if (openCount >= cfg.maxConcurrentTrades) return
        executeDayTradeInternal(isAutoTriggered)
    }

    /**
     * The method returns when no position is open. Positions are matched to feed items by
     * case-insensitive address and keyed by position id.
     */
    private suspend fun tickOpenDayTradePositions() {
        val open = _dayTradePositions.value.filter { !it.isClosed }
        if (open.isEmpty()) return
        val cfg = _dayTradeConfig.value
        val items = (_marketState.value as? MarketUiState.Success)?.items.orEmpty()
        val pairsByPosId = open.mapNotNull { pos ->
            items.firstOrNull { it.tokenAddress.equals(pos.tokenAddress, ignoreCase = true) }?.let { pos.id to it }
        }.toMap()
        val solRate = _solPriceUsd.value
        // The live ticks are copied into a HashMap, so the step function reads a fixed snapshot
        // while the websocket keeps writing. A SOL rate of 1.0 or less is treated as unknown, and
        // 185.0 is used instead.
        val results = finalStepsForOpenPositions(
            openList = open, fetchedPairsByPosId = pairsByPosId, livePriceByAddr = HashMap(liveTickPrices),
            model = this, walletAddr = _devWalletState.value.walletInfo?.publicAddress, cfg = cfg,
            hasRealSolRate = solRate > 1.0, solRateNowLoop = solRate.takeIf { it > 1.0 } ?: 185.0,
            loopNowMs = System.currentTimeMillis(), marketItems = items,
            canLiveTrade = _botExecutionMode.value == BotExecutionMode.PUMP_PORTAL_LIVE && walletManager != null,
            bscWalletAddr = _devWalletState.value.walletInfo?.evmAddress
        )
        // Live exits go to the chain first; their new state is applied once the sell is sent.
        val (liveSells, plain) = results.map { it.second }.partition {
            // Live sells are separated from the plain steps, so their new state is applied only
            // after the chain order goes out.
            it.updatedPosition.mode == BotExecutionMode.PUMP_PORTAL_LIVE && (it.shouldExecuteLiveSellAll || it.liveSellPercentage > 0)
        }
        // Simulation steps, and live steps that sell nothing, are applied at once.
        applyDayTradeStepResults(plain)
        // Live stop-losses are cut all at once; the other live exits are sold one by one.
        val (stops, exits) = liveSells.partition { it.shouldExecuteLiveSellAll && it.updatedPosition.netProfitUsd < 0.0 }
        // Losing full exits are handed to cutStopTargets together, each with its status event or
        // "Auto exit".
        if (stops.isNotEmpty()) cutStopTargets(stops.map { it.updatedPosition to (it.statusEvent ?: "Auto exit") }, this)
        exits.forEach { r ->
            val p = r.updatedPosition
            // A full live exit goes through the same path as a manual sell-all, which sends the
            // chain sell and applies the result only after it succeeds.
            if (r.shouldExecuteLiveSellAll) {
                sellAllDayTradePositionInternal(p.id, r.statusEvent ?: "Auto exit", isStopLoss = false, isPanic = false)
            } else {
                // After a successful partial sell, the step is applied with the exit signature
                // attached. If the sell fails, the step is dropped, so the position keeps its
                // previous state and is evaluated again on the next tick.
                executeLiveDayTradeSell(p, r.liveSellPercentage, isForceSell = false, cfg = cfg).fold(
                    onSuccess = { sig -> applyDayTradeStepResults(listOf(r.copy(updatedPosition = p.copy(exitTxSignature = sig)))) },
                    onFailure = { e -> _dayTradeErrorNotice.value = "Live partial sell of ${p.symbol} failed: ${e.localizedMessage}" }
                )
            }
        }
    }

    /** Builds a PumpPortal local trade for the dev wallet, signs it on the device and broadcasts it; returns the signature. */
    private suspend fun executeLivePumpPortalTrade(action: String, mint: String, amount: Any, denominatedInSol: Boolean, cfg: DayTradeConfig): Result<String> = runCatching {
        // All failures, including a missing manager or wallet, become a failed Result through
        // runCatching.
        val mgr = walletManager ?: error("Secure wallet storage is unavailable")
        val owner = _devWalletState.value.walletInfo?.publicAddress ?: error("No dev wallet")
        // For a buy the amount is a SOL Double; for a sell it is a "NN%" string. denominatedInSol
        // is sent as the text "true" or "false".
        val body = JSONObject()
            .put("publicKey", owner).put("action", action).put("mint", mint).put("amount", amount)
            .put("denominatedInSol", denominatedInSol.toString()).put("slippage", cfg.slippagePct)
            .put("priorityFee", cfg.priorityFeeSol).put("pool", cfg.routerMode.poolParam)
        // The HTTP call that builds the unsigned transaction runs on IO; the response bytes are
        // the serialized transaction.
        val unsigned = withContext(Dispatchers.IO) {
            pumpPortalRepo.api.buildLocalTransaction(body.toString().toRequestBody(PumpPortalRepository.JSON_MEDIA)).bytes()
        }
        // The transaction is signed on the device with the dev wallet key, and a signing failure
        // is rethrown into the Result.
        val signed = mgr.signSerializedTransactionBytes(unsigned).getOrThrow()
        // The signed transaction is broadcast through the Solana RPC repository, and its signature
        // becomes the Result value.
        solanaRpcRepo.broadcastSignedTransactionBase64(signed).getOrThrow()
    }

    /** Sells [percent]% of a live position: Solana tokens through PumpPortal, BSC/Base tokens through the EVM cash-out route after a gas check. */
    private suspend fun executeLiveDayTradeSell(pos: DayTradePosition, percent: Int, isForceSell: Boolean, cfg: DayTradeConfig): Result<String> {
        // Solana tokens are sold through PumpPortal as a percentage of the holding.
        if (pos.chainId.equals("solana", ignoreCase = true)) {
            return executeLivePumpPortalTrade("sell", pos.tokenAddress, "$percent%", denominatedInSol = false, cfg = cfg)
        }
        val mgr = walletManager ?: return Result.failure(IllegalStateException("Secure wallet storage is unavailable"))
        val info = _devWalletState.value.walletInfo ?: return Result.failure(IllegalStateException("No dev wallet"))
        // An unreadable SOL balance counts as 0.0 for the gas check.
        val solAvailable = fetchSolOrNull(this, info.publicAddress) ?: 0.0
        // A failed gas top-up returns its failure at once, and no sell is attempted.
        bscRpcRepo.ensureDestinationGasReady(
            mgr, info.publicAddress, info.evmAddress, pos.chainId, _solPriceUsd.value.takeIf { it > 1.0 } ?: 185.0, solAvailable, solanaRpcRepo
        ).onFailure { return Result.failure(it) }
        // The EVM sell's result is reduced to its transaction signature.
        return bscRpcRepo.sellBscTokenToSolOrBnb(
            mgr, info.evmAddress, info.publicAddress, pos.tokenAddress, percent, cfg.slippagePct, _bnbPriceUsd.value, pos.chainId, isForceSell
        ).map { it.txSignature }
    }

    /** Shows why a live buy was not made and records it as an error in the day trader's diagnostics. */
    private fun failLiveDayTradeBuy(message: String) {
        // The message is shown to the user and also recorded on the day-trader diagnostics channel
        // under LIVE_BUY.
        _dayTradeErrorNotice.value = message
        BotDiagnosticsManager.getDayTraderChannel().recordError("LIVE_BUY", message)
    }

    /**
     * An empty list does nothing. Otherwise each updated position replaces the one with the same
     * id, and positions without a result are kept.
     */
    private fun applyDayTradeStepResults(results: List<DayTradeStepResult>) {
        if (results.isEmpty()) return
        val byId = results.associateBy { it.updatedPosition.id }
        // The snapshot is taken before the update, so a result that moves a position from open to
        // closed is detected.
        val before = _dayTradePositions.value.associateBy { it.id }
        _dayTradePositions.update { list -> list.map { byId[it.id]?.updatedPosition ?: it } }
        results.forEach { r ->
            r.statusEvent?.let { _statusBanner.tryEmit(it) }
            val prev = before[r.updatedPosition.id]
            // Learning runs only on an open-to-closed transition, so applying a result for an
            // already-closed position does not learn from it again.
            if (prev != null && !prev.isClosed && r.updatedPosition.isClosed) onDayTradeClosed(r.updatedPosition)
        }
        // The whole list is persisted once, after all the results are applied.
        persistDayTradePositions()
    }

    /** Learns from a closed trade and bans tokens with two losses in a row. */
    private fun onDayTradeClosed(closed: DayTradePosition) {
        // The id is the position's hash plus one, so the sell notification does not replace the
        // buy notification, which uses the plain hash. The text falls back to the status label
        // when there is no exit reason.
        _notificationEvents.tryEmit(
            NotificationEvent(closed.id.hashCode() + 1, "Sold ${closed.symbol}", "${closed.exitReason.ifBlank { closed.status.label }} • ${String.format(Locale.US, "%+.2f", closed.netProfitUsd)} USD", isTradeAlert = true)
        )
        val item = (_marketState.value as? MarketUiState.Success)?.items?.firstOrNull { it.tokenAddress.equals(closed.tokenAddress, true) }
        // Learning uses the feed item if the token is still listed, and the updated memory is
        // persisted straight away.
        val mem = DayTraderEngine.learnFromClosedTrade(_learningMemory.value, closed, item)
        _learningMemory.value = mem
        persistAdaptiveLearningMemory(securityVault, mem)
        // A losing close puts the token on a 30-minute cooldown for the autopilot.
        if (!closed.isWin) recentlyLostTokenCooldownMs[closed.tokenAddress.lowercase()] = System.currentTimeMillis() + LOST_TOKEN_COOLDOWN_MS
        // Only addresses not already banned count as new, so the banner's count covers only this
        // close's bans.
        val twoLoss = DayTraderEngine.findTwoConsecutiveLossAddresses(_dayTradePositions.value, mem.unbannedAfterMsByAddress)
        val newBans = twoLoss - _bannedTwoLossAddresses.value
        if (newBans.isNotEmpty()) {
            val bans = _bannedTwoLossAddresses.value + newBans
            _bannedTwoLossAddresses.value = bans
            persistTwoLossBanStateWithMemory(securityVault, _blacklistedDevProfiles.value, bans, mem)
            _statusBanner.tryEmit("2-loss ban: ${newBans.size} token(s) blocked")
        }
    }

    /** Picks a token (the typed query first, else the consensus pickers) and opens a position. */
    private suspend fun executeDayTradeInternal(isAutoTriggered: Boolean) {
        // All inputs are read once at the start, so the whole pick works from one snapshot even
        // though the flows may change during the suspending calls.
        val cfg = _dayTradeConfig.value
        val mode = _botExecutionMode.value
        val positions = _dayTradePositions.value
        val openAddrs = positions.filter { !it.isClosed }.map { it.tokenAddress.lowercase() }.toSet()
        val banned = _bannedTwoLossAddresses.value
        val feed = (_marketState.value as? MarketUiState.Success)?.items.orEmpty()
        val query = _dayTradeTokenQuery.value.trim()
        // A typed query is searched first. The autopilot scans an expanded pool, while a manual
        // run uses the quick search.
        val queried = if (query.isNotBlank()) DayTradeQuickSearchQueryCoroutine(this, query).invoke(scope) else emptyList()
        val scanned = if (isAutoTriggered) expandedDayTrade(cfg) else DayTradeQuickSearchCoroutine(cfg, this).invoke(scope)
        // The sources are merged in the order query, feed, scan. distinctBy on chain plus address
        // keeps the first copy, so a query result wins over the same token from the feed. Tokens
        // already held are removed.
        val pool = (queried + feed + scanned)
            .distinctBy { "${it.chainId.lowercase()}_${it.tokenAddress.lowercase()}" }
            .filter { it.tokenAddress.lowercase() !in openAddrs }
        // An empty pool ends the cycle; only a manual run reports it.
        if (pool.isEmpty()) {
            if (!isAutoTriggered) _dayTradeErrorNotice.value = "No tokens to scan yet: refresh the radar first"
            return
        }
        val memory = _learningMemory.value
        // The query must match a pool token by address, or by symbol with a leading "$" removed. A
        // match that is banned or that fits a blacklisted dev pattern is dropped, and the pickers
        // take over.
        val manual = if (query.isNotBlank()) pool.firstOrNull {
            it.tokenAddress.equals(query, ignoreCase = true) || it.symbol.equals(query.removePrefix("$"), ignoreCase = true)
        }?.takeIf { it.tokenAddress.lowercase() !in banned && !DayTraderEngine.matchesBlacklistedDevOrPattern(it, _blacklistedDevProfiles.value, banned).first }
        else null
        // The council and evolution step runs only for an autopilot pick that has no manual token.
        if (manual == null && isAutoTriggered) {
            // Before an autopilot pick, refresh a stale external council and let the strategy evolve.
            preBuyCouncilBlock(needExternal = !_externalAiCouncilInsight.value.isConsultedLive, needEvolve = true, marketItems = pool)
        }
        val chosen: Pair<MemecoinMarketItem, Int>? = if (manual != null) {
            // A manual token skips the pickers and gets its score from scoreAPlusSetup.
            manual to DayTraderEngine.scoreAPlusSetup(manual, memory)
        } else {
            val social = (_socialState.value as? SocialPulseUiState.Success)?.items.orEmpty()
            // The bankroll is computed over positions in the current mode only.
            val bankroll = DayTraderEngine.computeBankrollStatus(startingCapitalUsd = cfg.startingCapitalUsd, positions = positions.filter { it.mode == mode })
            val lost = positions.filter { it.isClosed && !it.isWin }.map { it.tokenAddress.lowercase() }.toSet()
            // The three probes return −1 on failure. A chain counts as ready when its stored
            // latency is known or its probe returned a value of 0 or more.
            val (solMs, bscMs, baseMs) = DayTradeMeasuredCoroutine(this, cfg).invoke(scope)
            // The feed's consensus pick (skipping tokens cooling down after a loss) comes first, then the expanded pool.
            val (feedPick, feedDecision) = pickBestConsensusCandidateBlock(
                feed, openAddrs, _peerTraderCohortProfile.value, social, banned, bankroll, lost
            )
            // The consensus decision is published even when it produced no pick.
            feedDecision?.let { _unifiedBotConsensus.value = it }
            // The pickers are tried in order: the feed consensus, then the full candidate picker
            // over the merged pool, then the strict fallback. The first non-null result is used.
            feedPick ?: pickDayTradeCandidate(
                cfg = cfg, mergedPool = pool, excludeAddrs = openAddrs, currentLearningMemory = memory, model = this,
                liveSocialPosts = social, bannedAddrs = banned, bankrollStatus = bankroll, isAutoTriggered = isAutoTriggered,
                mode = mode, everTradedAddrs = _everTradedAddresses.value, previouslyLostAddrs = lost,
                precomputedCouncilDecision = Ref.ObjectRef(), solChainReady = _rpcLatencyMs.value != null || solMs >= 0,
                solLatencyNow = _rpcLatencyMs.value, bscChainReady = _bscLatencyMs.value != null || bscMs >= 0,
                bscLatencyNow = _bscLatencyMs.value, baseChainReady = _baseLatencyMs.value != null || baseMs >= 0,
                baseLatencyNow = _baseLatencyMs.value, liveMinLpOverride = cfg.minLiquidityUsd, baseTradeUsd = cfg.tradeAmountUsd
            ) ?: pickStrictFallbackDayTrade(
                cfg, this, memory, Ref.ObjectRef<List<MemecoinMarketItem>>().apply { element = pool }, openAddrs, banned,
                mode, _devWalletState.value.walletInfo?.evmAddress.orEmpty(), isAutoTriggered
            )
        }
        // With no candidate, nothing opens; only a manual run gets a banner.
        if (chosen == null) {
            if (!isAutoTriggered) _statusBanner.tryEmit("No token passed the day-trader gates this scan")
            return
        }
        // isManual is true only when the typed query produced the token.
        openDayTradePosition(chosen.first, chosen.second, cfg, mode, isManual = manual != null, isAutoTriggered = isAutoTriggered)
    }

    /**
     * The position object is built first, but it is stored only after every live check and send
     * has succeeded. Any early return leaves the position list unchanged.
     */
    private suspend fun openDayTradePosition(
        item: MemecoinMarketItem, score: Int, cfg: DayTradeConfig, mode: BotExecutionMode, isManual: Boolean, isAutoTriggered: Boolean
    ) {
        val isLive = mode == BotExecutionMode.PUMP_PORTAL_LIVE
        // Live Solana orders go through PumpPortal; BSC and Base tokens are bought with SOL over the bridge route.
        val chain = item.chainId.lowercase()
        // Any chain id containing "bnb", as well as "bsc" and "base", counts as EVM.
        val isEvm = chain == "bsc" || chain.contains("bnb") || chain == "base"
        // In live mode, a token on any other chain is refused before sizing.
        if (isLive && chain != "solana" && !isEvm) {
            failLiveDayTradeBuy("Live buy of ${item.symbol} not sent: live day trades route Solana, BSC and Base tokens only")
            return
        }
        // A SOL rate of 1.0 or less is treated as unknown, and 185 USD per SOL is used instead.
        val solRate = _solPriceUsd.value.takeIf { it > 1.0 } ?: 185.0
        val stats = dayTraderStats.value
        val usd = cfg.resolveOrderSizeUsd(isAutoTriggered, stats.netProfitUsd, score, DayTraderEngine.computeRecentWinStreak(_dayTradePositions.value))
        // The fee is the router's basis points of the order plus the priority fee in USD. For
        // example, 100 bps on 50 USD is 0.50, and 0.001 SOL at 185 is 0.185, for a total of 0.685
        // USD.
        val fee = (cfg.routerMode.feeBps / 10_000.0) * usd + cfg.priorityFeeSol * solRate
        val social = (_socialState.value as? SocialPulseUiState.Success)?.items.orEmpty()
        // investedSol starts as the USD size divided by the rate, for example 50 / 185 ≈ 0.27 SOL;
        // a live buy later replaces it with the measured amount.
        var pos = DayTradePosition(
            id = "dt_${UUID.randomUUID().toString().take(12)}", symbol = item.symbol, name = item.name,
            chainId = item.chainId, dexId = item.dexId, tokenAddress = item.tokenAddress, iconUrl = item.iconUrl,
            mode = mode, routerMode = cfg.routerMode, status = DayTradeStatus.OPEN,
            investedUsd = usd, investedSol = usd / solRate, feesPaidUsd = fee,
            entryPriceUsd = item.priceUsd, currentPriceUsd = item.priceUsd, peakPriceUsd = item.priceUsd,
            entryMarketCapUsd = maxOf(item.marketCapUsd, item.fdvUsd), entryLiquidityUsd = item.liquidityUsd,
            priceHistoryUsd = listOf(item.priceUsd), confluenceScore = score,
            entryReason = DayTraderEngine.buildEntryReason(item, score, cfg.routerMode, isManual, social),
            entrySignals = DayTraderEngine.buildEntrySignals(item, score, social),
            routeUsed = cfg.routerMode.label
        )
        if (isLive) {
            val walletAddr = _devWalletState.value.walletInfo?.publicAddress
            // A live buy without a dev wallet is refused and recorded.
            if (walletAddr == null) {
                failLiveDayTradeBuy("Live buy of ${item.symbol} not sent: no dev wallet")
                return
            }
            val solAmount = pos.investedSol
            // The vault's spend check can block the SOL amount before anything is sent.
            val check = securityVault.checkOutgoingSolAllowed(solAmount)
            if (check is TradeSpendCheckResult.Blocked) {
                failLiveDayTradeBuy("Live buy of ${item.symbol} blocked: ${check.reason}")
                return
            }
            // preSol is assigned in both branches: from a direct balance fetch on EVM, and from
            // the fetch results on Solana.
            val preSol: Double?
            val evmAddr = _devWalletState.value.walletInfo?.evmAddress.orEmpty()
            // The pre-buy token balance is read only for EVM buys; on Solana it stays null, and
            // tokenAmount later stays 0.0.
            var preTokens: java.math.BigInteger? = null
            // The branch yields a Result carrying the transaction signature.
            val sent = if (isEvm) {
                // The contract's safety check (honeypot, taxes, mint, blacklist) must pass first; a check that could not run stops nothing.
                bscRpcRepo.checkBep20TokenSafety(item.tokenAddress, chain).getOrNull()?.takeIf { !it.isSafe }?.let {
                    // A check that completes and reports the token unsafe stops the buy. If the
                    // check call itself fails, getOrNull gives null and the buy goes on.
                    failLiveDayTradeBuy("Live buy of ${item.symbol} stopped: ${it.unsafeReason ?: "unsafe token contract"}")
                    return
                }
                // Like the Solana buys, the sell-back probe must find an exit route back to SOL first.
                bscRpcRepo.verifyEvmTokenSellableAndWithdrawable(item.tokenAddress, if (item.priceUsd > 0.0) usd / item.priceUsd else 0.0, evmAddr, walletAddr, chain).onFailure {
                    // If the sell-back probe fails, the buy stops with the probe's message.
                    failLiveDayTradeBuy("Live buy of ${item.symbol} stopped: ${it.localizedMessage}")
                    return
                }
                // The token balance is read before the buy, so the amount that arrives can be
                // measured by difference.
                preTokens = bscRpcRepo.fetchBep20BalanceAtomic(evmAddr, item.tokenAddress, chain).getOrNull()
                preSol = fetchSolOrNull(this, walletAddr)
                // The EVM token is bought with SOL from the Solana wallet, and the result is
                // mapped to its signature.
                bscRpcRepo.buyBscTokenWithSol(
                    walletManager, walletAddr, evmAddr, item.tokenAddress,
                    solAmount, cfg.slippagePct, solanaRpcRepo, chain
                ).map { it.txSignature }
            } else {
                // The pre-trade checks (mint, holders, sell-back probe, RugCheck) must all pass before the buy is sent.
                val fetched = executeDayTradeFetches(item, Ref.DoubleRef().apply { element = solAmount }, cfg, walletAddr, solRate, needBalanceFetch = true)
                // Every reason returned by dayTradeFetchBlockReasons is joined into one message,
                // and any reason at all stops the buy.
                val stopped = dayTradeFetchBlockReasons(fetched)
                if (stopped.isNotEmpty()) {
                    failLiveDayTradeBuy("Live buy of ${item.symbol} stopped: ${stopped.joinToString(" • ")}")
                    return
                }
                // The fifth fetch result is a pair whose first value is the pre-buy SOL balance.
                preSol = (fetched[4] as Pair<*, *>).first as Double?
                executeLivePumpPortalTrade("buy", item.tokenAddress, solAmount, denominatedInSol = true, cfg = cfg)
            }
            // If the send fails, the method returns here, so no position is added and no spend is
            // recorded.
            val sig = sent.getOrElse { e ->
                failLiveDayTradeBuy("Live buy of ${item.symbol} failed: ${e.localizedMessage}")
                return
            }
            // The spend is recorded only after a successful send, and the transfer time is stamped
            // for the accounting.
            securityVault.recordOutgoingSolSpent(solAmount)
            lastExpectedSolTransferAtMs = System.currentTimeMillis()
            // The post-trade snapshot gives the holding and the SOL change. A negative change
            // becomes investedSol: a delta of −0.275 records 0.275 SOL, and otherwise the
            // requested amount is kept.
            val (holding, _, delta) = fetchPostTradeSnapshot(this, walletAddr, item, Ref.ObjectRef<Double?>(), Ref.ObjectRef<String?>().apply { element = sig })
            // A BSC/Base token arrives over the bridge: the position keeps what reached the EVM wallet.
            val arrived = preTokens?.let { pre ->
                (bscRpcRepo.pollBep20ArrivalAtomic(evmAddr, item.tokenAddress, pre, chain) - pre).max(java.math.BigInteger.ZERO)
                    .toBigDecimal().movePointLeft(bscRpcRepo.fetchBep20Decimals(item.tokenAddress, chain)).toDouble()
            }
            // The token amount is the balance that arrived minus the pre-buy balance, floored at
            // zero and scaled by the token's decimals. For example, a raw gain of 1,500,000 with 6
            // decimals is 1.5 tokens.
            pos = pos.copy(
                txSignature = sig, preBuyWalletSol = preSol, isOnChainVerified = holding != null,
                investedSol = delta?.let { -it }?.takeIf { it > 0.0 } ?: solAmount, tokenAmount = arrived ?: 0.0
            )
            // The wallet balance is refreshed after a live buy, which also recomputes the
            // accounting.
            refreshDevWalletBalance()
        }
        // The position is added, marked as traded and persisted, then the banner and the buy
        // notification go out.
        _dayTradePositions.update { it + pos }
        _everTradedAddresses.update { it + item.tokenAddress.lowercase() }
        persistDayTradePositions()
        _statusBanner.tryEmit("${mode.badge}: bought ${item.symbol} for $${String.format(Locale.US, "%.2f", usd)} (score $score/99)")
        _notificationEvents.tryEmit(NotificationEvent(pos.id.hashCode(), "Bought ${item.symbol}", "${mode.badge} • $${String.format(Locale.US, "%.2f", usd)} • score $score/99", isTradeAlert = true))
    }

    /**
     * Only open simulation positions with this symbol, in any case, are moved, and each is ticked
     * at its current price scaled by the move. A move of 5 multiplies the price by 1.05.
     */
    fun pulseDayTradeMarketMove(symbol: String, move: Double) {
        val cfg = _dayTradeConfig.value
        val now = System.currentTimeMillis()
        val results = _dayTradePositions.value
            .filter { !it.isClosed && it.mode == BotExecutionMode.SIMULATION_CURVE && it.symbol.equals(symbol, ignoreCase = true) }
            .map { DayTraderEngine.evaluateTick(it, it.currentPriceUsd * (1.0 + move / 100.0), cfg, now) }
        applyDayTradeStepResults(results)
    }

    /**
     * The parameter matches either a position id or a symbol. The matching positions are sold one
     * after another in a single coroutine.
     */
    fun sellAllDayTradePosition(symbol: String) {
        val targets = _dayTradePositions.value.filter { !it.isClosed && (it.id == symbol || it.symbol.equals(symbol, ignoreCase = true)) }
        scope.launch { targets.forEach { sellAllDayTradePositionInternal(it.id, "Manual Sell All 100%", isStopLoss = false, isPanic = false) } }
    }

    /**
     * Every open position is sold with the panic flag set, which forces EVM sells and wakes the
     * day-trader loop after each sale.
     */
    fun sellAllOpenDayTrades() {
        val targets = _dayTradePositions.value.filter { !it.isClosed }
        scope.launch { targets.forEach { sellAllDayTradePositionInternal(it.id, "Sell All Open Trades", isStopLoss = false, isPanic = true) } }
    }

    /** Closes one position; returns whether it is closed afterwards. */
    internal suspend fun sellAllDayTradePositionInternal(posId: String, reason: String, isStopLoss: Boolean, isPanic: Boolean): Boolean {
        // An unknown id returns false, and an already-closed position returns true without doing
        // anything.
        val pos = _dayTradePositions.value.firstOrNull { it.id == posId } ?: return false
        if (pos.isClosed) return true
        // The live tick price is preferred, and the position is re-marked only when that price is
        // positive and different.
        val price = liveTickPrices[pos.tokenAddress.lowercase()] ?: pos.currentPriceUsd
        val marked = if (price > 0.0 && price != pos.currentPriceUsd) pos.copy(currentPriceUsd = price) else pos
        val label = if (isStopLoss) "Stop: $reason" else reason
        // The engine computes the closed state first. For a live position, that state is applied
        // only after the chain sell succeeds.
        var result = DayTraderEngine.sellAllImmediately(marked, _dayTradeConfig.value, label)
        if (pos.mode == BotExecutionMode.PUMP_PORTAL_LIVE) {
            // A failed live sell leaves the position open, shows the error and returns false.
            val sig = executeLiveDayTradeSell(pos, 100, isForceSell = isStopLoss || isPanic, cfg = _dayTradeConfig.value).getOrElse { e ->
                _dayTradeErrorNotice.value = "Live sell of ${pos.symbol} failed: ${e.localizedMessage}"
                return false
            }
            lastExpectedSolTransferAtMs = System.currentTimeMillis()
            // The post-sell SOL balance is recorded on the position when the wallet address is
            // known.
            val postSol = _devWalletState.value.walletInfo?.publicAddress?.let { fetchSolOrNull(this, it) }
            result = result.copy(updatedPosition = result.updatedPosition.copy(exitTxSignature = sig, postSellWalletSol = postSol, isOnChainVerified = true))
            refreshDevWalletBalance()
        }
        applyDayTradeStepResults(listOf(result))
        // A panic sell wakes the day-trader loop at once instead of waiting for its timeout.
        if (isPanic) wsUrgentCheckChannel.trySend(Unit)
        return result.updatedPosition.isClosed
    }

    /**
     * Only a closed position with this id is removed; an open one is kept.
     */
    fun dismissDayTrade(id: String) {
        _dayTradePositions.update { list -> list.filterNot { it.id == id && it.isClosed } }
        persistDayTradePositions()
    }

    /**
     * Only closed positions in the current mode are cleared; the other mode's history stays.
     */
    fun clearClosedDayTrades() {
        _dayTradePositions.update { list -> list.filterNot { it.isClosed && it.mode == _botExecutionMode.value } }
        persistDayTradePositions()
    }

    /**
     * All closed positions in every mode are removed and the loss cooldowns are cleared, while
     * open positions are kept.
     */
    fun resetDayTraderStats() {
        _dayTradePositions.update { list -> list.filterNot { it.isClosed } }
        recentlyLostTokenCooldownMs.clear()
        persistDayTradePositions()
        _statusBanner.tryEmit("Day trader stats reset")
    }

    fun dismissDayTradeErrorNotice() { _dayTradeErrorNotice.value = null }

    /**
     * The channel's errors and the on-screen notice are cleared together.
     */
    fun clearDayTraderErrors() {
        BotDiagnosticsManager.getDayTraderChannel().clearErrors()
        _dayTradeErrorNotice.value = null
    }

    fun clearDevDeployErrors() {
        BotDiagnosticsManager.getDevDeployChannel().clearErrors()
    }

    fun toggleDayTraderAiSupervisor() { _dayTraderSupervisor.update { it.copy(isEnabled = !it.isEnabled) } }

    fun toggleDevDeployAiSupervisor() { _devDeploySupervisor.update { it.copy(isEnabled = !it.isEnabled) } }

    fun consultExternalAiCouncil() {
        val items = (_marketState.value as? MarketUiState.Success)?.items.orEmpty()
        scope.launch {
            // forceExtend skips the interval throttle for this user-requested consult.
            val ok = consultExternalAiCouncilInternal(items, forceExtend = true)
            _statusBanner.tryEmit(if (ok) "External AI council: ${_externalAiCouncilInsight.value.regimeVerdict}" else "External AI council unavailable")
        }
    }

    /** Consults the external council; without [forceExtend] a consult younger than the interval is reused. */
    internal suspend fun consultExternalAiCouncilInternal(items: List<MemecoinMarketItem>, forceExtend: Boolean): Boolean {
        // The timestamp is set before the call, so a failed consult also starts a new interval. A
        // non-forced consult within COUNCIL_INTERVAL_MS returns false.
        val now = System.currentTimeMillis()
        if (!forceExtend && now - lastCouncilAtMs < COUNCIL_INTERVAL_MS) return false
        lastCouncilAtMs = now
        // On success, both the insight and the memory returned with it are published, and the
        // memory is persisted.
        return aiRepo.consultExternalAiCouncil(_dayTradePositions.value, _learningMemory.value, items, dayTraderStats.value).fold(
            onSuccess = { (insight, memory) ->
                _externalAiCouncilInsight.value = insight
                _learningMemory.value = memory
                persistAdaptiveLearningMemory(securityVault, memory)
                true
            },
            onFailure = { false }
        )
    }

    /** Evolves the learning memory with the AI, or with the local engine when the AI fails. */
    internal suspend fun triggerAiStrategyEvolutionInternal(items: List<MemecoinMarketItem>, force: Boolean): Boolean {
        // Outside the throttle window, the method always returns true: if the AI call fails, the
        // local engine evolves the memory instead.
        val now = System.currentTimeMillis()
        if (!force && now - lastEvolutionAtMs < EVOLUTION_INTERVAL_MS) return false
        lastEvolutionAtMs = now
        val positions = _dayTradePositions.value
        val evolved = aiRepo.evolveDayTraderStrategyWithAi(positions, _learningMemory.value, items).getOrNull()
            ?: DayTraderEngine.evolveAndUnlearnWithMarket(_learningMemory.value, positions, items)
        _learningMemory.value = evolved
        persistAdaptiveLearningMemory(securityVault, evolved)
        return true
    }

    /**
     * When EVOLVE_TIMEOUT_MS runs out, the evolution is cancelled and null is returned; the
     * throttle timestamp is already set, so the next non-forced try waits the full interval.
     */
    internal suspend fun evolveWithTimeout(items: List<MemecoinMarketItem>): Boolean? =
        withTimeoutOrNull(EVOLVE_TIMEOUT_MS) { triggerAiStrategyEvolutionInternal(items, false) }

    internal suspend fun sweepMarkets(includeSol: Boolean, includeBsc: Boolean, includeBase: Boolean): List<MemecoinMarketItem> =
        runTacticalSweep(this, includeSol, includeBsc, includeBase)

    /**
     * The counter is pre-incremented, so the first call returns 1.
     */
    internal fun nextSweepCycle(): Int = ++sweepCycle

    internal suspend fun feedDefinition(): List<MemecoinMarketItem> = fetchLiveFeedWithTimeout(this)

    /**
     * Only hot-candidate and position-activity signals carry a mint; any other signal returns
     * here.
     */
    fun handleWebSocketAlphaSignal(signal: WsAlphaSignal) {
        val mint = when (signal) {
            is WsAlphaSignal.HotCandidate -> signal.mint
            is WsAlphaSignal.PositionChainActivity -> signal.mint
            else -> null
        } ?: return
        val holdsIt = _dayTradePositions.value.any { !it.isClosed && it.tokenAddress.equals(mint, ignoreCase = true) }
        // The loop is woken for activity on a held token, or for a hot candidate while the
        // autopilot runs.
        if (holdsIt || (signal is WsAlphaSignal.HotCandidate && _isDayBotAutoRunning.value)) wsUrgentCheckChannel.trySend(Unit)
    }

    // ── Coin-launch bot ───────────────────────────────────────────────────────

    fun setActiveBotTab(tab: ActiveBotTab) { _activeBotTab.value = tab }

    /**
     * The mode changes at once; open positions keep the mode they were opened in.
     */
    fun setBotExecutionMode(mode: BotExecutionMode) {
        _botExecutionMode.value = mode
        _statusBanner.tryEmit("Execution mode: ${mode.label}")
    }

    fun updateBotConfig(config: BotStrategyConfig) { _botConfig.value = config }

    /**
     * A blank key is also saved, and it sets the flag to false.
     */
    fun setPumpPortalApiKey(key: String) {
        runCatching { securityVault.saveEncryptedApiKey(key) }
            .onSuccess { _hasPumpPortalApiKey.value = key.isNotBlank() }
            .onFailure { _statusBanner.tryEmit("Could not store the API key: ${it.localizedMessage}") }
    }

    /**
     * Earlier searches are not cancelled; the check before publishing drops any result whose query
     * is no longer the current one.
     */
    fun onBotOmniSearchQueryChanged(query: String) {
        _botOmniSearchQuery.value = query
        if (query.isBlank()) { _botOmniSearchResults.value = emptyList(); return }
        scope.launch {
            val results = DayTradeQuickSearchQueryCoroutine(this@MoonPulseViewModel, query.trim()).invoke(this)
            // A newer query may have been typed while this one ran; only the latest one is shown.
            if (_botOmniSearchQuery.value == query) _botOmniSearchResults.value = results
        }
    }

    fun prepareGuruCoinDraft(guruName: String, overrides: BotLaunchOverrides) {
        scope.launch { prepareDraft(guruName, overrides) }
    }

    /**
     * Hot symbols and the tickers of existing deployments are excluded, and drafts are always made
     * for the solana chain.
     */
    private suspend fun prepareDraft(guruName: String, overrides: BotLaunchOverrides): BotLaunchPackage? {
        _statusBanner.tryEmit("Crafting an uncreated meta for $guruName...")
        val social = (_socialState.value as? SocialPulseUiState.Success)?.items.orEmpty()
        val hot = (_marketState.value as? MarketUiState.Success)?.items.orEmpty()
        val excluded = hot.map { it.symbol.uppercase() }.toSet() + _botDeployments.value.map { it.launchPackage.ticker.uppercase() }
        val cfg = _botConfig.value
        // On success, the package is staged and its art is regenerated, and the staged value as it
        // stands after that is returned. A failure is recorded under DRAFT and returns null.
        return aiRepo.generateFullBotLaunchPackage(social, hot, guruName, "solana", cfg.launchPlatform.displayName, excluded, overrides).fold(
            onSuccess = { pkg ->
                _stagedBotPackage.value = pkg
                regenerateStagedCoinArt(pkg, useVectorFallback = false)
                _stagedBotPackage.value
            },
            onFailure = {
                BotDiagnosticsManager.getDevDeployChannel().recordError("DRAFT", it.localizedMessage ?: "draft failed", it)
                _statusBanner.tryEmit("Draft failed: ${it.localizedMessage}")
                null
            }
        )
    }

    /**
     * The art is regenerated for the package staged at the time of the call; without one, nothing
     * happens.
     */
    fun regenerateStagedCoinArt(withStylePlaca: Boolean) {
        val staged = _stagedBotPackage.value ?: return
        scope.launch { regenerateStagedCoinArt(staged, withStylePlaca) }
    }

    fun clearStagedBotDraft() { _stagedBotPackage.value = null }

    fun launchAutomatedCoinAndTrade(guruName: String, overrides: BotLaunchOverrides) {
        scope.launch {
            // The staged draft is used if there is one; otherwise a new draft is made, and a
            // failed draft ends the launch.
            val pkg = _stagedBotPackage.value ?: prepareDraft(guruName, overrides) ?: return@launch
            val mode = _botExecutionMode.value
            val cfg = _botConfig.value
            val solRate = _solPriceUsd.value.takeIf { it > 1.0 } ?: 185.0
            val devBuySol = cfg.resolveDevBuySol(solRate)
            val apiKey = runCatching { securityVault.loadEncryptedApiKey() }.getOrDefault("")
            // In live mode, a missing API key or a failed launch records the error and returns
            // before any deployment, balance or staging change.
            val live = if (mode != BotExecutionMode.PUMP_PORTAL_LIVE) null else {
                val sent = if (apiKey.isBlank()) Result.failure(IllegalStateException("no PumpPortal API key saved"))
                else pumpPortalRepo.launchCoinViaLightning(pkg, cfg, devBuySol, apiKey)
                sent.getOrElse { e ->
                    BotDiagnosticsManager.getDevDeployChannel().recordError("LAUNCH", "Live launch of ${pkg.ticker} failed: ${e.localizedMessage}", e)
                    _statusBanner.tryEmit("Live launch of ${pkg.ticker} failed: ${e.localizedMessage}")
                    return@launch
                }
            }
            // If no ticker wallet can be made, the deployment has no deployer id and an empty
            // deployer address.
            val tickerWallet = walletManager?.let { runCatching { generateTickerWallet(it, pkg) }.getOrNull() }
            // Every deployment starts from this fixed entry market cap.
            val entryMc = 4_500.0
            // The token count is the dev buy's USD value divided by the entry cap, capped at 0.2
            // of one billion. For example, 0.5 SOL × 185 = 92.5 USD, and 92.5 / 4,500 ≈ 0.0206,
            // which gives about 20.6 million tokens.
            val tokens = 1_000_000_000.0 * (devBuySol * solRate / entryMc).coerceAtMost(0.2)
            val sol = String.format(Locale.US, "%.4f", devBuySol)
            // A simulated deployment gets a mint of the form "sim_" plus the lowercased ticker and
            // the time.
            val dep = ActiveBotDeployment(
                id = "bot_${UUID.randomUUID().toString().take(10)}", mode = mode, phase = BotLifecyclePhase.ACTIVE_MONITORING,
                launchPackage = pkg, config = cfg, mintAddress = live?.mintAddress ?: "sim_${pkg.ticker.lowercase()}_${System.currentTimeMillis()}",
                deployerWalletId = tickerWallet?.id, deployerAddress = tickerWallet?.publicAddress.orEmpty(),
                txSignature = live?.txSignature, ipfsUri = live?.metadataUri,
                investedSol = devBuySol, initialTokenBalance = tokens, remainingTokenBalance = tokens, moonbagTokenBalance = tokens * cfg.moonbagPct / 100.0,
                entryMarketCapUsd = entryMc, currentMarketCapUsd = entryMc, peakMarketCapUsd = entryMc,
                marketCapHistoryUsd = listOf(entryMc),
                logs = listOf(
                    if (live == null) TradingBotEngine.log("DEPLOY", "Simulated launch of ${pkg.ticker} with $sol SOL dev buy", -devBuySol)
                    else TradingBotEngine.log("DEPLOY", "Live launch of ${pkg.ticker} with $sol SOL dev buy • mint ${live.mintAddress} • tx ${live.txSignature} • ${live.metadataUri}", -devBuySol)
                )
            )
            tickerWallet?.let { updateLaunchCoinMint(this@MoonPulseViewModel, it, dep.mintAddress) }
            // The key used for the launch is kept in memory by deployment id, and applyBotStep
            // sends that deployment's sells with it.
            if (live != null) launchApiKeys[dep.id] = apiKey
            // The dev buy is subtracted from the simulated balance in both modes.
            _botSimBalanceSol.update { it - devBuySol }
            _botDeployments.update { it + dep }
            _stagedBotPackage.value = null
            _statusBanner.tryEmit("Launched ${pkg.ticker} (${mode.badge})")
            // The bot loop is started, or left running if it already runs.
            startBotLoop()
        }
    }

    /**
     * Only one bot loop runs at a time. It stops once every deployment is closed, and the next
     * launch starts it again.
     */
    private fun startBotLoop() {
        if (botLoopJob?.isActive == true) return
        botLoopJob = scope.launch {
            while (isActive && _botDeployments.value.any { !it.isPositionClosed }) {
                delay(BOT_TICK_MS)
                // Paused and closed deployments are skipped on each tick.
                _botDeployments.value.filter { !it.isPositionClosed && !it.isAutoTradingPaused }.forEach { dep ->
                    // A live coin's market cap is its mint's market as the app's token lookup reports it.
                    val mc = if (dep.mode == BotExecutionMode.SIMULATION_CURVE) TradingBotEngine.computeMarketCapStep(dep, 0.0)
                    else marketRepo.searchTokens(dep.mintAddress).getOrNull()?.firstOrNull { it.tokenAddress == dep.mintAddress }?.marketCapUsd
                    // A null or non-positive market cap skips this deployment for the tick.
                    mc?.takeIf { it > 0.0 }?.let { applyBotStep(dep.id) { d -> TradingBotEngine.applyNewMarketCap(d, it) } }
                }
            }
        }
    }

    /**
     * A missing deployment, or a step that returns null, changes nothing.
     */
    private suspend fun applyBotStep(botId: String, step: (ActiveBotDeployment) -> BotStepResult?) {
        val dep = _botDeployments.value.firstOrNull { it.id == botId } ?: return
        val prevMc = dep.currentMarketCapUsd
        var result = step(dep) ?: return
        // The dump guard is evaluated on the stepped deployment, comparing the previous cap with
        // the new one.
        val guard = TradingBotEngine.evaluateDumpGuard(result.deployment, prevMc, result.deployment.currentMarketCapUsd)
        // A live coin's sells go to PumpPortal first; a failed sell keeps the tokens and the step is not applied.
        // The engine's TP percentages are of the original lot, so each sell sends the share of what is held now.
        if (dep.mode == BotExecutionMode.PUMP_PORTAL_LIVE) listOfNotNull(dep to result, guard?.let { result.deployment to it }).filter { it.second.sellPctTriggered > 0 }.forEach { (held, r) ->
            val pct = ((1.0 - r.deployment.remainingTokenBalance / held.remainingTokenBalance) * 100.0).roundToInt().coerceIn(1, 100)
            // The sell percentage is the share of the currently held tokens that the step removes,
            // rounded and kept within 1 to 100. For example, going from 1,000,000 held to 750,000
            // sends 25%, and a guard going from 750,000 to 600,000 then sends 20%. A failed sell
            // returns before any state is applied.
            pumpPortalRepo.sellCoinViaLightning(dep.mintAddress, pct, dep.config, launchApiKeys[dep.id].orEmpty()).onFailure { e ->
                BotDiagnosticsManager.getDevDeployChannel().recordError("SELL", "Live sell of $pct% ${dep.launchPackage.ticker} failed: ${e.localizedMessage}", e)
                _statusBanner.tryEmit("Live sell of ${dep.launchPackage.ticker} failed: ${e.localizedMessage}")
                return
            }
        }
        // The guard's realized SOL is added to the step's, and the guard's message is preferred
        // when it has one.
        guard?.let { result = it.copy(realizedSolGained = result.realizedSolGained + it.realizedSolGained, eventMessage = it.eventMessage ?: result.eventMessage) }
        _botDeployments.update { list -> list.map { if (it.id == botId) result.deployment else it } }
        // Realized SOL is credited to the simulated bot balance, and a step that realizes nothing
        // leaves the balance alone.
        if (result.realizedSolGained != 0.0) _botSimBalanceSol.update { it + result.realizedSolGained }
        result.eventMessage?.let { _statusBanner.tryEmit(it) }
    }

    /**
     * The identifier matches a mint address or a deployment id, and the cap moves by the
     * percentage: 10 multiplies it by 1.1.
     */
    fun simulateMarketMove(mint: String, percent: Double) {
        val dep = _botDeployments.value.firstOrNull { it.mintAddress == mint || it.id == mint } ?: return
        scope.launch { applyBotStep(dep.id) { d -> TradingBotEngine.applyNewMarketCap(d, d.currentMarketCapUsd * (1.0 + percent / 100.0)) } }
    }

    fun toggleBotPause(botId: String) {
        _botDeployments.update { list -> list.map { if (it.id == botId) it.copy(isAutoTradingPaused = !it.isAutoTradingPaused) else it } }
    }

    /**
     * A close goes through applyBotStep, so a live deployment sells on chain before the close is
     * applied.
     */
    fun closeBotPosition(botId: String) { scope.launch { applyBotStep(botId) { TradingBotEngine.closeEntirePosition(it) } } }

    fun sellBotDownToMoonbag(botId: String) { scope.launch { applyBotStep(botId) { TradingBotEngine.sellDownToMoonbag(it) } } }

    fun dismissBotDeployment(botId: String) { _botDeployments.update { list -> list.filterNot { it.id == botId } } }

    /**
     * Each open deployment is closed in its own coroutine, so one failed sell does not hold up the
     * others.
     */
    fun sellAllActiveDeployments() {
        _botDeployments.value.filter { !it.isPositionClosed }.forEach { closeBotPosition(it.id) }
    }

    /**
     * Non-positive amounts are ignored.
     */
    fun depositSolToBot(amount: Double) {
        if (amount <= 0.0) return
        _botSimBalanceSol.update { it + amount }
        _statusBanner.tryEmit("Deposited ${String.format(Locale.US, "%.4f", amount)} SOL to the bot balance")
    }

    fun regenerateBotLogo(botId: String) {
        val dep = _botDeployments.value.firstOrNull { it.id == botId } ?: return
        scope.launch {
            // The seed is bumped by one so the new logo differs. If the AI bitmap fails, a vector
            // bitmap made from the same seed is used.
            val seed = dep.launchPackage.variationSeed + 1
            val bmp = aiRepo.generateBotCoinLogoBitmap(dep.launchPackage, seed).getOrNull()
                ?: aiRepo.createStudioVectorCoinBitmap(dep.launchPackage.ticker, dep.launchPackage.name, dep.launchPackage.narrativeThesis, dep.launchPackage.chain, seed)
            _botDeployments.update { list ->
                list.map { if (it.id == botId) it.copy(launchPackage = it.launchPackage.copy(logoBitmap = bmp, variationSeed = seed)) else it }
            }
        }
    }

    // ── Dev wallet ────────────────────────────────────────────────────────────

    fun generateFreshDevWallet() {
        // Wallet work runs on IO. A failure becomes the wallet state's error message.
        val mgr = walletManager ?: return walletUnavailable()
        scope.launch(Dispatchers.IO) {
            runCatching { GenerateFreshDevWalletCoroutine(mgr, this@MoonPulseViewModel).invoke(this) }
                .onFailure { e -> _devWalletState.update { it.copy(errorMessage = e.localizedMessage) } }
        }
    }

    fun importDevWalletInput(input: String) {
        val mgr = walletManager ?: return walletUnavailable()
        scope.launch(Dispatchers.IO) { ImportDevWalletInputCoroutine(mgr, input, this@MoonPulseViewModel).invoke(this) }
    }

    fun revealDevWalletSecrets() {
        val mgr = walletManager ?: return walletUnavailable()
        scope.launch(Dispatchers.IO) { revealDevWalletSecrets(mgr) }
    }

    /**
     * Hiding just clears the secrets from the state, and the panel then stops showing them.
     */
    fun hideDevWalletSecrets() { _devWalletState.update { it.copy(secrets = null) } }

    private fun walletUnavailable() {
        _statusBanner.tryEmit("Secure wallet storage is unavailable on this device")
    }

    /**
     * The refreshing flag is raised and the old error cleared before the fetches start. A fetch
     * that fails keeps the previous balance.
     */
    fun refreshDevWalletBalance(announce: Boolean = false) {
        val info = _devWalletState.value.walletInfo ?: return
        _devWalletState.update { it.copy(isRefreshingBalance = true, balanceError = null) }
        scope.launch {
            val sol = fetchSolBalanceResult(info.publicAddress)
            val bnb = fetchBnbBalanceOrNull(info.evmAddress)
            val baseEth = fetchBaseEthBalanceOrNull(info.evmAddress)
            _devWalletState.update {
                it.copy(
                    onChainBalanceSol = sol.getOrNull() ?: it.onChainBalanceSol,
                    onChainBalanceBnb = bnb ?: it.onChainBalanceBnb,
                    onChainBalanceBaseEth = baseEth ?: it.onChainBalanceBaseEth,
                    isRefreshingBalance = false,
                    balanceError = sol.exceptionOrNull()?.localizedMessage,
                    tickerRegistry = walletManager?.listSavedTickerWallets().orEmpty()
                )
            }
            // The last observed SOL balance is updated only from a successful fetch.
            sol.getOrNull()?.let { lastObservedWalletSol = it }
            // The latency probes run one after another, and accounting is recomputed once they
            // finish.
            probeRpcLatency(this@MoonPulseViewModel)
            probeBscLatency(this@MoonPulseViewModel)
            probeBaseLatency(this@MoonPulseViewModel)
            recomputeWalletAccounting()
            if (announce) sol.getOrNull()?.let { _statusBanner.tryEmit("Wallet balance: ${String.format(Locale.US, "%.4f", it)} SOL") }
        }
    }

    fun sendSolFromDevWallet(recipient: String, amount: Double) {
        val mgr = walletManager ?: return walletUnavailable()
        val from = _devWalletState.value.walletInfo?.publicAddress ?: return
        // The spend check also receives the recipient. A blocked transfer sets the Error state
        // without any network call.
        val allowed = securityVault.checkOutgoingSolAllowed(amount, recipient)
        if (allowed is TradeSpendCheckResult.Blocked) {
            _devWalletState.update { it.copy(transferState = WalletTransferState.Error(allowed.reason), transferError = allowed.reason) }
            return
        }
        // Sending is shown before the coroutine starts, so the panel updates at once.
        _devWalletState.update { it.copy(transferState = WalletTransferState.Sending, transferError = null) }
        scope.launch {
            // On success, the spend is recorded, the transfer time is stamped and the balance is
            // refreshed with a banner; a failure only sets the error state.
            solanaRpcRepo.sendSolFromDevWallet(recipient, from, amount, mgr).fold(
                onSuccess = { sig ->
                    securityVault.recordOutgoingSolSpent(amount)
                    lastExpectedSolTransferAtMs = System.currentTimeMillis()
                    _devWalletState.update { it.copy(transferState = WalletTransferState.Success(sig, amount, recipient), lastTxSignature = sig) }
                    refreshDevWalletBalance(true)
                },
                onFailure = { e ->
                    val msg = e.localizedMessage ?: "Transfer failed"
                    _devWalletState.update { it.copy(transferState = WalletTransferState.Error(msg), transferError = msg) }
                }
            )
        }
    }

    fun resetWalletTransferState() {
        _devWalletState.update { it.copy(transferState = WalletTransferState.Idle, transferError = null) }
    }

    /** Tops up BNB gas from SOL when short, then sells every BEP-20 token the EVM wallet holds. */
    fun fundBscGasAndCashoutAllBscTokens() {
        val mgr = walletManager ?: return walletUnavailable()
        val info = _devWalletState.value.walletInfo ?: return
        // Without an EVM address there is nothing to cash out.
        if (info.evmAddress.isBlank()) return
        scope.launch {
            _statusBanner.tryEmit("BSC cash-out: checking gas and token balances...")
            // The cached SOL balance is used first, then a live fetch, then 0.0.
            val solAvailable = _devWalletState.value.onChainBalanceSol ?: fetchSolOrNull(this@MoonPulseViewModel, info.publicAddress) ?: 0.0
            val gas = bscRpcRepo.ensureDestinationGasReady(
                mgr, info.publicAddress, info.evmAddress, "bsc", _solPriceUsd.value.takeIf { it > 1.0 } ?: 185.0, solAvailable, solanaRpcRepo
            )
            // Without gas, nothing is sold.
            if (gas.isFailure) {
                _statusBanner.tryEmit("BSC cash-out stopped: ${gas.exceptionOrNull()?.localizedMessage ?: "no gas"}")
                return@launch
            }
            val tokens = discoverBep20TokenAddresses(info.evmAddress, bscRpcRepo, "bsc")
            var sold = 0
            // Each token is sold in full and the successes are counted. A failure is logged with
            // the first 10 characters of the token address, and the loop goes on.
            tokens.forEach { token ->
                bscRpcRepo.sellBscTokenToSolOrBnb(
                    mgr, info.evmAddress, info.publicAddress, token, 100, _dayTradeConfig.value.slippagePct,
                    _bnbPriceUsd.value, "bsc", isForceSell = true
                ).onSuccess { sold++ }
                    .onFailure { recordLiveDiagnosticEvent("BSC_CASHOUT", "${token.take(10)}: ${it.localizedMessage}") }
            }
            lastExpectedSolTransferAtMs = System.currentTimeMillis()
            _statusBanner.tryEmit("BSC cash-out: sold $sold of ${tokens.size} token(s)")
            refreshDevWalletBalance(true)
        }
    }

    /**
     * Unwraps wrapped SOL and closes empty token accounts, then sells every token the EVM wallet
     * holds on BSC and Base (topping up gas first), and reports what each step did.
     */
    fun executeEmergencyCrossChainAndRentRecovery() {
        val mgr = walletManager ?: return walletUnavailable()
        val info = _devWalletState.value.walletInfo ?: return
        val addr = info.publicAddress
        scope.launch {
            // The recovery state is reset to recovering, with the wallet addresses, before any
            // step runs.
            _emergencyRecovery.value = EmergencyRecoveryUiState(isRecovering = true, solAddress = addr, bscAddress = info.evmAddress)
            _statusBanner.tryEmit("Emergency recovery: reclaiming rent and checking EVM tokens...")
            // The wSOL unwrap and the rent reclaim each return their own Result, so one failing
            // does not hide the other in the report.
            val (unwrapped, reclaimed) = unwrapAndReclaimRent(this@MoonPulseViewModel, mgr, addr)
            val report = mutableListOf(
                unwrapped.fold({ (n, sol) -> "unwrapped $n wSOL account(s) (${String.format(Locale.US, "%.4f", sol)} SOL)" }, { "wSOL unwrap failed: ${it.localizedMessage}" }),
                reclaimed.fold({ "closed $it empty token account(s)" }, { "rent reclaim failed: ${it.localizedMessage}" })
            )
            // BSC and Base are handled in turn, and a chain with no discovered tokens is skipped.
            if (info.evmAddress.isNotBlank()) for (chain in listOf("bsc", "base")) {
                val tokens = discoverBep20TokenAddresses(info.evmAddress, bscRpcRepo, chain)
                if (tokens.isEmpty()) continue
                // The SOL balance is fetched again for each chain, since the BSC gas top-up may
                // have spent some.
                val solAvailable = fetchSolOrNull(this@MoonPulseViewModel, addr) ?: 0.0
                val gas = bscRpcRepo.ensureDestinationGasReady(mgr, addr, info.evmAddress, chain, _solPriceUsd.value.takeIf { it > 1.0 } ?: 185.0, solAvailable, solanaRpcRepo)
                // lastError starts as the gas error and is then overwritten by each failed sell,
                // so the report shows the last failure.
                var lastError = gas.exceptionOrNull()?.localizedMessage
                // No sells are tried on a chain whose gas check failed; otherwise every token is
                // sold in full and successes are counted.
                val sold = if (gas.isFailure) 0 else tokens.count { token ->
                    bscRpcRepo.sellBscTokenToSolOrBnb(mgr, info.evmAddress, addr, token, 100, _dayTradeConfig.value.slippagePct, _bnbPriceUsd.value, chain, isForceSell = true)
                        .onFailure { lastError = it.localizedMessage; recordLiveDiagnosticEvent("RECOVERY", "${token.take(10)}: ${it.localizedMessage}") }.isSuccess
                }
                // Each chain adds a line such as "BSC sold 2 of 3 token(s) (reason)".
                report += "${chain.uppercase()} sold $sold of ${tokens.size} token(s)" + (lastError?.let { " ($it)" } ?: "")
            }
            lastExpectedSolTransferAtMs = System.currentTimeMillis()
            // The summary and counters are written once all steps are done, and failed steps count
            // as zero.
            _emergencyRecovery.update {
                it.copy(
                    isRecovering = false, summary = "Emergency recovery: ${report.joinToString(" • ")}", lastUpdatedMs = System.currentTimeMillis(),
                    wsolUnwrappedSol = unwrapped.getOrNull()?.second ?: 0.0, solRentAccountsClosed = reclaimed.getOrNull() ?: 0
                )
            }
            _statusBanner.tryEmit(_emergencyRecovery.value.summary.orEmpty())
            refreshDevWalletBalance(true)
        }
    }

    /**
     * The current address, or an empty string, is handed to the baseline reset, which also
     * announces the result.
     */
    fun resetWalletAccountingBaseline() {
        val addr = _devWalletState.value.walletInfo?.publicAddress.orEmpty()
        scope.launch { resetWalletAccountingBaselineInternal(addr, announce = true) }
    }

    fun dismissWalletAccountingAlert() {
        _walletAccountingState.update { it.copy(lastAlertMessage = null, hasReconciliationWarning = false, reconciliationMessage = null) }
    }

    /** Rebuilds the accounting view from the baseline, the wallet balance and the open live positions. */
    fun recomputeWalletAccounting() {
        val solRate = _solPriceUsd.value.takeIf { it > 1.0 } ?: 185.0
        val wallet = _devWalletState.value
        val openLive = _dayTradePositions.value.filter { it.mode == BotExecutionMode.PUMP_PORTAL_LIVE && !it.isClosed }
        // Open live cost is invested SOL times the remaining fraction clamped to 0 to 1: 0.5 SOL
        // with 0.4 remaining counts 0.2.
        val openCostSol = openLive.sumOf { it.investedSol * it.remainingFraction.coerceIn(0.0, 1.0) }
        val solBal = wallet.onChainBalanceSol
        // Equity is null while the balance is unknown. For example, a balance of 2 plus 0.2 open
        // at 150 gives 330 USD.
        val equityUsd = solBal?.let { (it + openCostSol) * solRate }
        val startUsd = startWalletUsdBaseline
        // The delta is equity minus the start USD; it is 0 when either is missing. With a start of
        // 300 the example gives +30.
        val delta = if (equityUsd != null && startUsd != null) equityUsd - startUsd else 0.0
        // needsRebaseline stays true once set, and it is also raised when a balance exists but no
        // start baseline does.
        _walletAccountingState.update {
            it.copy(
                startWalletSol = startWalletSolBaseline, startWalletUsd = startUsd,
                currentSolBalance = solBal, currentSolEquityUsd = solBal?.let { s -> s * solRate },
                currentBnbBalance = wallet.onChainBalanceBnb, currentBnbUsd = wallet.onChainBalanceBnb?.let { b -> b * _bnbPriceUsd.value },
                currentBaseEthBalance = wallet.onChainBalanceBaseEth,
                openPositionsCostSol = openCostSol, openPositionsCostUsd = openCostSol * solRate,
                ledgerExpectedEquityUsd = equityUsd, reconciliationDeltaUsd = delta,
                needsRebaseline = it.needsRebaseline || (startWalletSolBaseline == null && solBal != null),
                rebaselineReason = if (startWalletSolBaseline == null && solBal != null) "No start equity anchored yet" else it.rebaselineReason,
                lastUpdatedMs = System.currentTimeMillis()
            )
        }
    }

    // ── Diagnostics ───────────────────────────────────────────────────────────

    fun recordLiveDiagnosticEvent(tag: String, message: String) {
        // The message is redacted before it goes into the local event buffer, and each line is
        // prefixed with the epoch ms and the tag.
        val line = "${System.currentTimeMillis()} [$tag] ${BotDiagnosticsManager.redactSecrets(message)}"
        // Once over MAX_DIAGNOSTIC_EVENTS, the oldest lines are dropped, so the buffer keeps the
        // newest 200.
        synchronized(liveDiagnosticEvents) {
            liveDiagnosticEvents.addLast(line)
            while (liveDiagnosticEvents.size > MAX_DIAGNOSTIC_EVENTS) liveDiagnosticEvents.removeFirst()
        }
        BotDiagnosticsManager.getDayTraderChannel().recordInfo(tag, message)
    }

    /**
     * The report is built from the current stats, config and error notice through the redacting
     * report builder.
     */
    fun buildDayTraderDiagnosticReport(): String {
        val stats = dayTraderStats.value
        val cfg = _dayTradeConfig.value
        return BotDiagnosticsManager.buildRedactedReport(
            bot = BotDomain.PRO_DAY_TRADER,
            modeLabel = _botExecutionMode.value.label,
            statusSummary = if (_isDayBotAutoRunning.value) "Auto running" else "Idle",
            metrics = mapOf(
                "open" to _dayTradePositions.value.count { !it.isClosed }.toString(),
                "closed" to stats.totalClosed.toString(),
                "winRate" to String.format(Locale.US, "%.1f%%", stats.winRatePct),
                "netProfitUsd" to String.format(Locale.US, "%.2f", stats.netProfitUsd),
                "ticketUsd" to cfg.tradeAmountUsd.toString(),
                "chainScope" to cfg.chainScope.name,
                "banned" to _bannedTwoLossAddresses.value.size.toString(),
                "lastError" to (_dayTradeErrorNotice.value ?: "none")
            ),
            supervisor = _dayTraderSupervisor.value
        )
    }

    fun buildDevDeployDiagnosticReport(): String = BotDiagnosticsManager.buildRedactedReport(
        bot = BotDomain.DEV_DEPLOY,
        modeLabel = _botExecutionMode.value.label,
        statusSummary = "${_botDeployments.value.count { !it.isPositionClosed }} active deployment(s)",
        metrics = mapOf(
            "deployments" to _botDeployments.value.size.toString(),
            "simBalanceSol" to String.format(Locale.US, "%.4f", _botSimBalanceSol.value),
            "staged" to (_stagedBotPackage.value?.ticker ?: "none"),
            "platform" to _botConfig.value.launchPlatform.displayName
        ),
        supervisor = _devDeploySupervisor.value
    )

    fun buildLiveDiagnosticReport(): String {
        // The events are copied under the lock, so the report is built from a fixed list while the
        // loops keep recording.
        val events = synchronized(liveDiagnosticEvents) { liveDiagnosticEvents.toList() }
        val wallet = _devWalletState.value
        return BotDiagnosticsManager.buildRedactedReport(
            bot = BotDomain.PRO_DAY_TRADER,
            modeLabel = _botExecutionMode.value.label,
            statusSummary = "Live diagnostics",
            metrics = mapOf(
                "wallet" to BotDiagnosticsManager.sanitizeWalletAddress(wallet.walletInfo?.publicAddress.orEmpty()),
                "walletSol" to (wallet.onChainBalanceSol?.toString() ?: "--"),
                "solRpcMs" to (_rpcLatencyMs.value?.toString() ?: "--"),
                "bscRpcMs" to (_bscLatencyMs.value?.toString() ?: "--"),
                "baseRpcMs" to (_baseLatencyMs.value?.toString() ?: "--"),
                "solUsd" to _solPriceUsd.value.toString(),
                "feedError" to (_lastRefreshError.value ?: "none")
            ),
            supervisor = _dayTraderSupervisor.value,
            extraLogs = events
        )
    }

    /** Stops every loop and the live feed; the instance is not used afterwards. */
    fun close() {
        // The feed is stopped first; a failure there does not stop the scope from being cancelled,
        // which ends every loop and pending launch.
        runCatching { liveWsRepo.stop() }
        scope.cancel()
    }

    companion object {
        private const val ACCOUNTING_PREFS = "moonpulse_truthful_accounting"
        private const val KEY_START_SOL = "start_wallet_sol"
        private const val KEY_START_USD = "start_wallet_usd"
        private const val KEY_LAST_SOL = "last_observed_wallet_sol"
        private const val KEY_LAST_TRANSFER_AT = "last_expected_sol_transfer_at"
        /**
         * One feed refresh round takes this long plus the refresh time itself.
         */
        private const val FEED_REFRESH_INTERVAL_MS = 15_000L
        /**
         * This is the longest the day-trader loop waits between cycles without an urgent wake-up.
         */
        private const val DAY_TRADER_LOOP_MS = 4_000L
        private const val BOT_TICK_MS = 2_500L
        /**
         * Spikes below this score are never alerted.
         */
        private const val SPIKE_ALERT_MIN_SCORE = 60
        private const val PROFIT_SIM_INTERVAL_MS = 60_000L
        private const val COUNCIL_INTERVAL_MS = 10 * 60_000L
        private const val EVOLUTION_INTERVAL_MS = 10 * 60_000L
        /**
         * This is how long evolveWithTimeout waits before cancelling the evolution.
         */
        private const val EVOLVE_TIMEOUT_MS = 1_800L
        /**
         * This is how long a token stays off-limits to the autopilot after a losing close.
         */
        private const val LOST_TOKEN_COOLDOWN_MS = 30 * 60_000L
        /**
         * The paper fee fraction is charged on every paper buy and sell.
         */
        private const val PAPER_FEE_FRACTION = 0.003
        private const val PAPER_HISTORY_MAX = 120
        private const val MAX_DIAGNOSTIC_EVENTS = 200

        /** Chain scope, ban, wallet and base-token checks a token must pass to be traded. */
        fun isSupportedTradeToken(
            bannedAddrs: Set<String>,
            model: MoonPulseViewModel,
            mode: BotExecutionMode,
            bscWalletAddr: String,
            isAutopilot: Boolean,
            cfg: DayTradeConfig,
            c: MemecoinMarketItem
        ): Boolean {
            // Any chain id containing "bnb" counts as BSC, as does "bsc".
            val chain = c.chainId.lowercase()
            val isSol = chain == "solana"
            val isBsc = chain == "bsc" || chain.contains("bnb")
            val isBase = chain == "base"
            val inScope = when (cfg.chainScope) {
                DayTradeChainScope.SOLANA_ONLY -> isSol
                DayTradeChainScope.BNB_ONLY -> isBsc
                DayTradeChainScope.BASE_ONLY -> isBase
                // The combined scope also admits Base tokens, not just Solana and BSC.
                DayTradeChainScope.SOL_AND_BNB -> isSol || isBsc || isBase
            }
            // A token out of scope or without a positive price is rejected first.
            if (!inScope || c.priceUsd <= 0.0) return false
            // The ban check lowercases the address, matching how the ban set stores entries.
            if (c.tokenAddress.lowercase() in bannedAddrs) return false
            if (MarketRepository.isWrappedOrNativeBaseToken(c.tokenAddress, c.symbol)) return false
            // Live EVM trades need the companion EVM wallet; autopilot also skips tokens still cooling down after a loss.
            if (mode == BotExecutionMode.PUMP_PORTAL_LIVE && (isBsc || isBase) && bscWalletAddr.isBlank()) return false
            // Only the autopilot honours the loss cooldown; a cooldown time still in the future
            // rejects the token.
            if (isAutopilot && (model.recentlyLostTokenCooldownMs[c.tokenAddress.lowercase()] ?: 0L) > System.currentTimeMillis()) return false
            return true
        }
    }
}

/** Time of one Solana readiness probe in ms, or -1 when it fails. */
internal suspend fun measureSearch(model: MoonPulseViewModel): Long {
    // The time covers the whole probe. The latency is stored only when the probe returns one, and
    // −1 means the probe returned null.
    var ok = false
    val ms = measureTimeMillis { ok = model.solanaLatencyMs()?.also { model._rpcLatencyMs.value = it } != null }
    return if (ok) ms else -1L
}

/** Time of one BSC readiness probe in ms, -1 when it fails or BSC is out of scope. */
internal suspend fun measureB(cfg: DayTradeConfig, model: MoonPulseViewModel): Long {
    // The same pattern applies for BSC: the stored latency is updated only on success.
    var ok = false
    val ms = measureTimeMillis { ok = model.bscLatencyMs(cfg)?.also { model._bscLatencyMs.value = it } != null }
    return if (ok) ms else -1L
}

/** Time of one Base readiness probe in ms, -1 when it fails or Base is out of scope. */
internal suspend fun measureBase(cfg: DayTradeConfig, model: MoonPulseViewModel): Long {
    // The same pattern applies for Base.
    var ok = false
    val ms = measureTimeMillis { ok = model.baseLatencyMs(cfg)?.also { model._baseLatencyMs.value = it } != null }
    return if (ok) ms else -1L
}

/** Ticks one open position at its freshest price: the fetched pair, the live tick, or its last price. */
internal fun finalStepForPosition(
    fetchedPairsByPosId: Map<String, MemecoinMarketItem>,
    pos: DayTradePosition,
    livePriceByAddr: Map<String, Double>,
    model: MoonPulseViewModel,
    walletAddr: String?,
    cfg: DayTradeConfig,
    hasRealSolRate: Boolean,
    solRateNowLoop: Double,
    loopNowMs: Long,
    marketItems: List<MemecoinMarketItem>,
    canLiveTrade: Boolean,
    bscWalletAddr: String?
): Pair<DayTradePosition, DayTradeStepResult> {
    // The price is taken from the first positive value among the fetched pair, the live tick and
    // the feed item, else the position's last price. For example, no pair and a tick of 0.004
    // gives 0.004.
    val price = fetchedPairsByPosId[pos.id]?.priceUsd?.takeIf { it > 0.0 }
        ?: livePriceByAddr[pos.tokenAddress.lowercase()]?.takeIf { it > 0.0 }
        ?: marketItems.firstOrNull { it.tokenAddress.equals(pos.tokenAddress, ignoreCase = true) }?.priceUsd?.takeIf { it > 0.0 }
        ?: pos.currentPriceUsd
    // The position is paired with the engine's tick result at loopNowMs.
    return pos to DayTraderEngine.evaluateTick(pos, price, cfg, loopNowMs)
}

/** Venue search queries for the chains a tactical sweep includes. */
internal fun tacticalSweepQueries(includeSol: Boolean, includeBsc: Boolean, includeBase: Boolean): List<String> = buildList {
    // Queries are added in chain order (Solana, BSC, Base), and a chain that is left out adds
    // none.
    if (includeSol) addAll(listOf("pump", "bonk", "meteora"))
    if (includeBsc) addAll(listOf("four.meme", "pancakeswap"))
    if (includeBase) addAll(listOf("clanker", "aerodrome"))
}
