/*
 * Gathers memecoin market data and social or news items from many public web sources to feed a
 * trading radar. The BNB price lookup queries three sources at once and keeps a short-lived cache
 * in volatile fields. The feed and sweep loaders collect token lists concurrently, merge and
 * deduplicate the mint addresses, hydrate them into DexScreener pairs, and score each token's
 * deepest pair as one item. The social stream launches every source at once, merges results under
 * a mutex and emits the growing list; it also stores ticker queries that
 * buildAdaptiveSearchQueries later puts first. Companion helpers normalize search input and filter
 * out wrapped or native base tokens.
 */
package com.example.data.repository

import android.util.Log
import com.example.data.model.CtRegion
import com.example.data.model.DexPair
import com.example.data.model.DexTokenBoost
import com.example.data.model.DexTokenProfile
import com.example.data.model.MemecoinMarketItem
import com.example.data.model.RiskTier
import com.example.data.model.SocialPulseItem
import com.example.data.model.UpbitTicker
import com.example.data.remote.DexScreenerApi
import com.example.data.remote.NetworkModule
import com.example.data.remote.PumpPortalApi
import com.example.data.remote.SocialNewsApi
import com.example.data.remote.VenueDiscoveryApi
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.HttpStatusCode
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bundles the lists from one market refresh; feedBySource defaults to an empty map, so callers
 * with no per-source split can leave it out.
 */
data class MarketSnapshot(
    val trending: List<TrendingToken>,
    val watchlistPairs: List<DexPair>,
    val birdeyeReady: Boolean,
    val scoutedPools: List<DexPair>,
    val tokenScout: List<TrendingToken>,
    val feedBySource: Map<ScoutDataSource, List<TrendingToken>> = emptyMap(),
)

/**
 * With no arguments, the instance takes its DexScreener and PumpPortal clients from NetworkModule
 * and creates its own PrefsRepository.
 */
class MarketRepository(
    internal val dexApi: DexScreenerApi = NetworkModule.dexScreenerApi,
    private val pumpFunApi: PumpPortalApi = NetworkModule.pumpPortalApi,
    private val prefs: PrefsRepository = PrefsRepository()
) : GeckoTerminalRepository() {
    /**
     * Queries Dexscreener, Binance and GeckoTerminal in parallel and returns the first price above 10 USD.
     * A cached price younger than 45 s is reused unless [forceRefresh] is set; when no source answers,
     * the cached price is returned if it is above 10 USD.
     */
    suspend fun fetchLiveBnbUsdPrice(forceRefresh: Boolean): Double? = coroutineScope {
        // The time is read once before any request, so lastBnbFetchMs records when this round
        // started, not when it finished.
        val nowMs = System.currentTimeMillis()
        // Example: a cached 600.0 stored 30 s ago is returned with no network call. The initial
        // 0.0 never passes the above-10 test, so the first call always fetches.
        if (!forceRefresh && cachedBnbUsdPrice > 10.0 && nowMs - lastBnbFetchMs < 45_000L) return@coroutineScope cachedBnbUsdPrice

        // The inner scope waits for all three lookups. Each one catches its own errors and returns
        // null, so a failing source leaves the other two running.
        val candidates = coroutineScope {
            val dex = async {
                runCatching {
                    val resp = client.get("$DEX_TOKEN_URL/$WBNB_ADDRESS")
                    // A non-200 status ends this lookup with null instead of throwing.
                    if (resp.status != HttpStatusCode.OK) return@async null
                    val dto: DexResponseDto = resp.body()
                    // Only pairs on the bsc chain are considered, and the price comes from the
                    // pair that bestLiquidPair picks among them.
                    bestLiquidPair(dto.pairs?.filter { it.chainId == "bsc" } ?: emptyList())
                        ?.priceUsd
                        ?.toDoubleOrNull()
                        ?.takeIf { it > 1.0 }
                }.onFailure { Log.w(TAG, "BNB USD price via Dexscreener failed: ${it.message}") }.getOrNull()
            }
            val binance = async {
                runCatching {
                    val resp = client.get(BINANCE_BASE_URL) {
                        parameter("symbol", "BNBUSDT")
                    }
                    if (resp.status != HttpStatusCode.OK) return@async null
                    // A missing, non-numeric or at-most-1.0 price string becomes null.
                    resp.body<BinanceTickerPriceDto>().price?.toDoubleOrNull()?.takeIf { it > 1.0 }
                }.onFailure { Log.w(TAG, "BNB USD price via Binance failed: ${it.message}") }.getOrNull()
            }
            val gecko = async {
                runCatching {
                    val url =
                        "$BASE_URL/simple/token_price/bsc?contract_addresses=${WBNB_ADDRESS.lowercase()}&vs_currencies=usd&include_24hr_change=true"
                    val resp = client.get(url)
                    if (resp.status != HttpStatusCode.OK) return@async null
                    // The response map is keyed by the lowercased contract address, so the same
                    // lowercase form is used in the URL and in the lookup.
                    resp.body<Map<String, TokenPriceDataDto>>()[WBNB_ADDRESS.lowercase()]
                        ?.price_usd
                        ?.takeIf { it > 1.0 }
                }.onFailure { Log.w(TAG, "BNB USD price via GeckoTerminal failed: ${it.message}") }.getOrNull()
            }
            // The list order sets the priority among answers: Dexscreener first, then Binance,
            // then the CoinGecko-based lookup.
            listOf(dex.await(), binance.await(), gecko.await())
        }

        // Example: [null, 598.2, 601.0] resolves to 598.2; [5.0, null, 600.0] resolves to 600.0,
        // because 5.0 fails the above-10 test.
        val resolved = candidates.firstOrNull { it != null && it > 10.0 }
        if (resolved != null && resolved > 10.0) {
            // The cache and its timestamp change only when a fresh price qualified, so a round
            // with no answer leaves the old timestamp in place.
            cachedBnbUsdPrice = resolved
            lastBnbFetchMs = nowMs
        }
        // When no source answered, the cached price is returned no matter how old it is, provided
        // it is above 10.
        resolved ?: cachedBnbUsdPrice.takeIf { it > 10.0 }
    }


    /**
     * Collects runner mints from Jupiter, Raydium and GDEX alongside DEX search results for [queries],
     * then hydrates the collected mints into pairs chunk by chunk.
     */
    suspend fun runAdaptiveTacticalRunnerSweep(
        queries: List<String>,
        includeSolana: Boolean,
        cycle: Int,
    ): List<DexPair> = withContext(Dispatchers.IO) {
        // Four independent sources run at once, and their results are unpacked through Quadruple,
        // since the standard library stops at Triple.
        val (jupMints, rayMints, gdexMints, searchPairs) = coroutineScope {
            val jupDef = async { jupiterV2RunnerMints(includeSolana, this@MarketRepository, cycle) }
            val rayDef = async {
                // Raydium pools are queried only when Solana is included; otherwise this slot
                // contributes nothing.
                if (includeSolana) fetchRaydiumV3RunnerMints() else emptyList()
            }
            val gdexDef = async { geckoSolanaRunnerMints(includeSolana, this@MarketRepository, cycle) }
            val searchDefs = queries.map { q ->
                async {
                    // Failed or timed-out searches contribute no pairs.
                    withTimeoutOrNull(2200L) {
                        // A null pairs field makes runCatching yield null, which the elvis below
                        // turns into an empty list, the same as a timeout.
                        runCatching { dexApi.searchPairs(q).pairs }.getOrNull()
                    } ?: emptyList()
                }
            }
            // All searches are awaited together, and their pair lists are concatenated in query
            // order.
            Quadruple(jupDef.await(), rayDef.await(), gdexDef.await(), searchDefs.awaitAll().flatten())
        }

        // distinct compares exact strings, so one mint written in two different cases remains two
        // entries.
        val mints = (jupMints + rayMints + gdexMints).distinct()
        val hydratedPairs = coroutineScope {
            // Each request carries up to 30 comma-joined mints and has its own 2.2 s budget.
            // Example: 75 mints become three requests of 30, 30 and 15; a timeout drops only that
            // chunk.
            mints.chunked(30).map { chunk ->
                async {
                    withTimeoutOrNull(2200L) {
                        runCatching {
                            dexApi.getPairsByTokens(chunk.joinToString(",")).pairs ?: emptyList()
                        }.getOrNull()
                    } ?: emptyList()
                }
            }.awaitAll().flatten()
        }

        // Search pairs come before hydrated pairs, and no deduplication happens here.
        searchPairs + hydratedPairs
    }

    /**
     * A four-value holder used only to destructure the parallel results in the sweep.
     */
    private data class Quadruple<A, B, C, D>(
        val a: A,
        val b: B,
        val c: C,
        val d: D,
    )

    /**
     * The social, news and venue clients come from NetworkModule.
     */
    internal val socialApi: SocialNewsApi = NetworkModule.socialNewsApi
    internal val venueApi: VenueDiscoveryApi = NetworkModule.venueDiscoveryApi

    /** Latest DexScreener profiles and boosts by lowercased token address, refreshed by each feed load. */
    @Volatile internal var cachedProfileMap: Map<String, DexTokenProfile> = emptyMap()
    @Volatile internal var cachedBoostMap: Map<String, DexTokenBoost> = emptyMap()

    /**
     * SOL/USD cache fields; 0.0 and 0L mean nothing is cached yet.
     */
    @Volatile internal var cachedSolUsdPrice: Double = 0.0
    @Volatile internal var lastSolFetchMs: Long = 0L
    /**
     * Read and written by fetchLiveBnbUsdPrice. They are volatile so that concurrent callers see
     * the latest values.
     */
    @Volatile internal var cachedBnbUsdPrice: Double = 0.0
    @Volatile internal var lastBnbFetchMs: Long = 0L

    /** Tickers seen in the latest social pulse, searched first by the adaptive venue search. */
    @Volatile private var trendSearchQueries: List<String> = emptyList()
    /**
     * getAndIncrement gives each feed load its own cycle number, starting at 0, which is passed to
     * loadLiveMarketFeed.
     */
    private val feedCycle = AtomicInteger(0)

    /**
     * The radar feed: DexScreener profiles and boosts, Jupiter, Raydium and GeckoTerminal runner
     * mints and the adaptive venue search are loaded together, the mints are hydrated into
     * DexScreener pairs, and each token's most liquid pair becomes one item, best score first.
     */
    suspend fun fetchLiveMarketFeed(): Result<List<MemecoinMarketItem>> = withContext(Dispatchers.IO) {
        try {
            val cycle = feedCycle.getAndIncrement()
            // Each holder starts empty and is filled by loadLiveMarketFeed through its element
            // field, so a source that leaves its holder unset contributes nothing.
            val profiles = Ref.ObjectRef<List<DexTokenProfile>>().apply { element = emptyList() }
            val topBoosts = Ref.ObjectRef<List<DexTokenBoost>>().apply { element = emptyList() }
            val latestBoosts = Ref.ObjectRef<List<DexTokenBoost>>().apply { element = emptyList() }
            val jupV2Mints = Ref.ObjectRef<List<String>>().apply { element = emptyList() }
            val raydiumV3Mints = Ref.ObjectRef<List<String>>().apply { element = emptyList() }
            val geckoDexMints = Ref.ObjectRef<List<String>>().apply { element = emptyList() }
            val geckoAddrs = Ref.ObjectRef<List<String>>().apply { element = emptyList() }
            val venueSearchPairs = Ref.ObjectRef<List<DexPair>>().apply { element = emptyList() }
            // coroutineScope returns only after loadLiveMarketFeed and any coroutines it starts in
            // this scope have finished, so every holder is complete before it is read below.
            coroutineScope {
                loadLiveMarketFeed(
                    this@MarketRepository, cycle, profiles, topBoosts, latestBoosts,
                    jupV2Mints, raydiumV3Mints, geckoDexMints, geckoAddrs, venueSearchPairs
                )
            }
            // Keys are trimmed and lowercased; if two profiles share an address, associateBy keeps
            // the later one.
            cachedProfileMap = profiles.element
                .filter { !it.tokenAddress.isNullOrBlank() }
                .associateBy { it.tokenAddress!!.trim().lowercase() }
            // Top and latest boosts are merged, and for each address the boost with the largest
            // totalAmount (falling back to amount, then 0) is kept. groupBy never yields an empty
            // group, so maxByOrNull always finds one.
            cachedBoostMap = (topBoosts.element + latestBoosts.element)
                .filter { !it.tokenAddress.isNullOrBlank() }
                .groupBy { it.tokenAddress!!.trim().lowercase() }
                .mapValues { (_, boosts) -> boosts.maxByOrNull { it.totalAmount ?: it.amount ?: 0.0 }!! }

            val searchPairs = venueSearchPairs.element
            // Base tokens already covered by a search pair are not hydrated a second time.
            val knownBase = searchPairs.mapNotNull { it.baseToken?.address?.lowercase() }.toSet()
            // Addresses are gathered from every source, trimmed, and deduplicated without regard
            // to case; the first spelling seen is the one kept.
            val mints = (
                profiles.element.mapNotNull { it.tokenAddress } +
                    topBoosts.element.mapNotNull { it.tokenAddress } +
                    latestBoosts.element.mapNotNull { it.tokenAddress } +
                    jupV2Mints.element + raydiumV3Mints.element + geckoDexMints.element + geckoAddrs.element
                )
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .distinctBy { it.lowercase() }
                .filter { it.lowercase() !in knownBase }
            // The remaining mints are turned into DexScreener pairs by hydratePairs.
            val hydrated = coroutineScope { hydratePairs(mints, this@MarketRepository) }
            // The fallback runs only when both search and hydration returned nothing; a null
            // fallback counts as empty.
            val pairs = (searchPairs + hydrated).ifEmpty { fetchFallbackPairs().orEmpty() }

            val now = System.currentTimeMillis()
            // Pairs with a blank or wrapped/native base token are dropped. The rest are grouped
            // per chain and token, the group's deepest-liquidity pair is scored, ids are
            // deduplicated, and the list is sorted best first.
            val items = pairs
                .filter { p ->
                    val address = p.baseToken?.address.orEmpty()
                    address.isNotBlank() && !isWrappedOrNativeBaseToken(address, p.baseToken?.symbol)
                }
                .groupBy { (it.chainId.orEmpty()).lowercase() + "_" + (it.baseToken?.address.orEmpty()).lowercase() }
                .mapNotNull { (_, group) -> group.maxByOrNull { it.liquidity?.usd ?: 0.0 } }
                .mapNotNull { p ->
                    val addr = p.baseToken?.address?.lowercase()
                    // The maps set just above supply profile and boost details; pairs without a
                    // positive price come back as null and are dropped.
                    mapPairToDomain(p, addr?.let { cachedProfileMap[it] }, addr?.let { cachedBoostMap[it] }, now)
                }
                .distinctBy { it.id }
                .sortedWith(SortedByScoreDescending())
            Result.success(items)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other exception is logged and returned as a failure, so callers never see it
            // thrown.
            Log.e(TAG, "Live market feed failed", e)
            Result.failure(e)
        }
    }

    /**
     * Maps a DexScreener pair to a radar item with its derived scores. Null when the pair has no
     * base token address or no positive USD price.
     */
    internal fun mapPairToDomain(
        pair: DexPair,
        profile: DexTokenProfile?,
        activeBoost: DexTokenBoost?,
        now: Long,
    ): MemecoinMarketItem? {
        val tokenAddress = pair.baseToken?.address?.trim().orEmpty()
        val priceUsd = pair.priceUsd?.toDoubleOrNull() ?: 0.0
        // A missing or non-numeric price becomes 0.0 and is rejected here together with a blank
        // address.
        if (tokenAddress.isBlank() || priceUsd <= 0.0) return null
        val chainId = pair.chainId.orEmpty().lowercase()
        val pairAddress = pair.pairAddress.orEmpty()

        val change5m = pair.priceChange?.m5 ?: 0.0
        val change1h = pair.priceChange?.h1 ?: 0.0
        val change6h = pair.priceChange?.h6 ?: 0.0
        val change24h = pair.priceChange?.h24 ?: 0.0
        val volume5m = pair.volume?.m5 ?: 0.0
        val volume1h = pair.volume?.h1 ?: 0.0
        val volume24h = pair.volume?.h24 ?: 0.0
        val buys5m = pair.txns?.m5?.buys ?: 0
        val sells5m = pair.txns?.m5?.sells ?: 0
        val buys1h = pair.txns?.h1?.buys ?: 0
        val sells1h = pair.txns?.h1?.sells ?: 0
        val liquidityUsd = pair.liquidity?.usd ?: 0.0
        val fdvUsd = pair.fdv ?: 0.0
        // Market cap falls back to FDV, and then to 0.0 when both are missing.
        val marketCapUsd = pair.marketCap ?: fdvUsd
        val createdAt = pair.pairCreatedAt ?: 0L
        // Example: a pair created 3 h ago gives 3.0. A future timestamp clamps to 0. An unknown
        // creation time gives Double.MAX_VALUE, which scores as the oldest age band and never
        // counts as a new launch.
        val ageHours = if (createdAt > 0L) (now - createdAt).coerceAtLeast(0L) / 3_600_000.0 else Double.MAX_VALUE

        // Links come from the pair, the profile and the boost; blank and duplicate URLs are
        // removed, and the remaining count feeds the gem score.
        val socialLinks = (
            pair.info?.websites.orEmpty().mapNotNull { it.url } +
                pair.info?.socials.orEmpty().mapNotNull { it.url } +
                profile?.links.orEmpty().mapNotNull { it.url } +
                activeBoost?.links.orEmpty().mapNotNull { it.url }
            ).filter { it.isNotBlank() }.distinct()
        // The pair's own active boost count wins. Otherwise the boost amount is truncated to an
        // Int, and 0 is used when neither exists.
        val boostActive = pair.boosts?.active ?: (activeBoost?.totalAmount ?: activeBoost?.amount)?.toInt() ?: 0

        // Buy share of the last hour's trades, falling back to the 5 minute window; 0.5 without trades.
        val buyPressureRatio = when {
            // Example: 30 buys and 10 sells in the last hour give 0.75.
            buys1h + sells1h > 0 -> buys1h.toDouble() / (buys1h + sells1h)
            buys5m + sells5m > 0 -> buys5m.toDouble() / (buys5m + sells5m)
            else -> 0.5
        }
        // 5 minute volume against the hourly pace: 1.0 means the usual pace, 3.0 three times it.
        val volumeAcceleration = if (volume1h > 0.0) volume5m * 12.0 / volume1h else 0.0
        // Four capped parts add up to at most 40 + 20 + 25 + 15 = 100, and negative parts clamp to
        // 0. Example: +10% in 5 min gives 20, +20% in 1 h gives 10, acceleration 2.0 gives 15 and
        // buy ratio 0.75 gives 15, for a score of 60.
        val spikeIntensityScore = (
            (change5m * 2.0).coerceIn(0.0, 40.0) +
                (change1h * 0.5).coerceIn(0.0, 20.0) +
                ((volumeAcceleration - 1.0) * 15.0).coerceIn(0.0, 25.0) +
                ((buyPressureRatio - 0.5) * 60.0).coerceIn(0.0, 15.0)
            ).toInt().coerceIn(0, 100)
        // The example above is not a spike: 60 is below 70, and although the 5-minute change is
        // 10%, the 500 USD 5-minute volume is under 1,000.
        val isSuddenSpike = spikeIntensityScore >= 70 ||
            (change5m >= 8.0 && volume5m >= 1_000.0 && buyPressureRatio >= 0.55)

        val liquidityToCap = if (marketCapUsd > 0.0) liquidityUsd / marketCapUsd else 0.0
        // The parts are age (up to 25), cap band (25), liquidity ratio (20), links (15), boost
        // (10) and buy share (5). Example: 3 h old, 500k cap, 60k liquidity (ratio 0.12), 2 links,
        // no boost, ratio 0.75 gives 25 + 25 + 20 + 8 + 0 + 5 = 83. A cap of exactly 2,000,000
        // falls in the first band because the branches are checked in order.
        val gemPotentialScore = (
            when {
                ageHours < 6.0 -> 25
                ageHours < 24.0 -> 18
                ageHours < 72.0 -> 10
                else -> 4
            } + when {
                marketCapUsd in 20_000.0..2_000_000.0 -> 25
                marketCapUsd in 2_000_000.0..10_000_000.0 -> 15
                else -> 5
            } + when {
                liquidityToCap >= 0.10 -> 20
                liquidityToCap >= 0.05 -> 12
                else -> 4
            } + (socialLinks.size * 4).coerceAtMost(15) +
                (if (boostActive > 0) 10 else 0) +
                (if (buyPressureRatio >= 0.6) 5 else 0)
            ).coerceIn(0, 100)
        // The order matters: a pair with 5k liquidity is THIN_LIQ even when it has also moved 40%
        // in the hour.
        val riskTier = when {
            liquidityUsd < 10_000.0 -> RiskTier.THIN_LIQ
            marketCapUsd < 100_000.0 -> RiskTier.MICRO_SPEC
            kotlin.math.abs(change1h) >= 25.0 || spikeIntensityScore >= 60 -> RiskTier.VOLATILE
            else -> RiskTier.HEALTHY
        }

        // The id joins the chain with the pair address (or the token address when the pair address
        // is blank), lowercased. The icon is taken from the pair first, then the profile, then the
        // boost, and the DexScreener link is built from the same parts when the pair has no URL.
        return MemecoinMarketItem(
            id = "${chainId}_${pairAddress.ifBlank { tokenAddress }}".lowercase(),
            chainId = chainId,
            tokenAddress = tokenAddress,
            pairAddress = pairAddress,
            dexId = pair.dexId.orEmpty(),
            dexUrl = pair.url ?: "https://dexscreener.com/$chainId/${pairAddress.ifBlank { tokenAddress }}",
            symbol = pair.baseToken?.symbol.orEmpty(),
            name = pair.baseToken?.name.orEmpty(),
            iconUrl = pair.info?.imageUrl ?: profile?.icon ?: activeBoost?.icon,
            description = profile?.description ?: activeBoost?.description,
            priceUsd = priceUsd,
            priceChange5m = change5m,
            priceChange1h = change1h,
            priceChange6h = change6h,
            priceChange24h = change24h,
            volume5m = volume5m,
            volume1h = volume1h,
            volume24h = volume24h,
            buys5m = buys5m,
            sells5m = sells5m,
            buys1h = buys1h,
            sells1h = sells1h,
            liquidityUsd = liquidityUsd,
            fdvUsd = fdvUsd,
            marketCapUsd = marketCapUsd,
            pairCreatedAtMs = createdAt,
            isNewLaunch = ageHours < 24.0,
            boostActive = boostActive,
            socialLinks = socialLinks,
            buyPressureRatio = buyPressureRatio,
            spikeIntensityScore = spikeIntensityScore,
            gemPotentialScore = gemPotentialScore,
            isSuddenSpike = isSuddenSpike,
            riskTier = riskTier
        )
    }

    /**
     * Search terms for the venue search: the latest social tickers (when [includeTrendQueries]),
     * then a window of the fixed terms that moves on each cycle, six wide in [highFrequency] mode.
     */
    internal fun buildAdaptiveSearchQueries(
        insightCycle: Int,
        includeTrendQueries: Boolean,
        highFrequency: Boolean,
    ): List<String> {
        val window = if (highFrequency) 6 else 3
        // With 16 terms, cycle 2 and window 3 give start 6, so "dog", "cat", "frog". floorMod
        // keeps negative cycles inside the list.
        val start = Math.floorMod(insightCycle * window, ADAPTIVE_SEARCH_TERMS.size)
        // The index wraps past the end. Example: cycle 5 with window 3 starts at 15 and yields
        // "based", "pump", "raydium".
        val rotated = List(window) { ADAPTIVE_SEARCH_TERMS[(start + it) % ADAPTIVE_SEARCH_TERMS.size] }
        // At most one window's worth of trend tickers is used, taken in the order the pulse stream
        // stored them.
        val trend = if (includeTrendQueries) trendSearchQueries.take(window) else emptyList()
        // Duplicates are compared case-insensitively, so a trend ticker placed first hides the
        // same fixed term.
        return (trend + rotated).distinctBy { it.lowercase(Locale.US) }
    }

    /**
     * Candidate search queries in a social post: contract addresses first, then $TICKERs, majors
     * and stablecoins left out.
     */
    internal fun extractCtCandidateQueries(item: SocialPulseItem): List<String> {
        val text = "${item.title} ${item.snippet}"
        val evm = EVM_ADDRESS_REGEX.findAll(text).map { it.value }
        // Base58 matches with no digit are dropped, which keeps long all-letter words from passing
        // as Solana mints.
        val sol = SOLANA_ADDRESS_REGEX.findAll(text).map { it.value }.filter { it.any(Char::isDigit) }
        // A cashtag needs a letter and then 1 to 9 letters or digits. "$pepe" becomes "PEPE",
        // "$BTC" is then removed as a major ticker, and "$5" never matches.
        val tickers = CASHTAG_REGEX.findAll(text).map { it.groupValues[1].uppercase(Locale.US) }
            .filter { it !in MAJOR_TICKERS }
        // The result keeps EVM addresses first, then Solana mints, then tickers, with repeats
        // removed.
        return (evm + sol + tickers).distinct().toList()
    }

    /** Memecoins named in the social items, resolved to radar items. */
    suspend fun resolveCtPulseTokensToMarket(
        socialItems: List<SocialPulseItem>,
        limitQueries: Int,
    ): List<MemecoinMarketItem> = resolveCtPulseTokensToMarketBody(socialItems, this, limitQueries)

    /**
     * Social and news pulse: every source runs at once and each answer emits the merged list so
     * far, newest first. A source that fails or times out adds nothing.
     */
    fun fetchSocialAndNewsPulseStream(): Flow<List<SocialPulseItem>> = channelFlow {
        val repo = this@MarketRepository
        // Fourteen sources are listed. Two of them get their timeouts here, and a timeout's null
        // becomes an empty list.
        val sources: List<suspend () -> List<SocialPulseItem>> = listOf(
            { repo.fetchNewsDef() },
            { repo.fetchReddit1Def() },
            { repo.fetchReddit2Def() },
            { repo.cnRssDef() },
            { repo.krRssDef() },
            { repo.fetchTwRssDef() },
            { withTimeoutOrNull(3_800L) { repo.fetchChineseCtRss() } ?: emptyList() },
            { repo.discordAlphaDef() },
            { repo.discordTwitchPreRunDef() },
            { XTwitterDefFetch(repo).run() },
            { TwitchLiveDefFetch(repo).run() },
            { UpbitDefFetch(repo).run() },
            { fetchCoinGeckoTrendingWithTimeout(repo) },
            { withTimeoutOrNull(3_200L) { repo.cryptoCompareNews() } ?: emptyList() },
        )
        // ArrayList is not thread-safe, so every update to collected goes through this mutex.
        val lock = Mutex()
        val collected = ArrayList<SocialPulseItem>()
        // Each source runs in its own child of the channelFlow scope, and the flow completes once
        // all of them have finished.
        sources.forEach { source ->
            launch {
                // Failures other than cancellation count as an empty answer.
                val items = try { source() } catch (e: CancellationException) { throw e } catch (e: Exception) { emptyList() }
                // An empty answer sends nothing, so the flow can emit fewer times than there are
                // sources, or not at all.
                if (items.isEmpty()) return@launch
                // Sent under the lock, so the emissions arrive in the order they grew.
                lock.withLock {
                    collected.addAll(items)
                    // Items are deduplicated by URL, or by id when the URL is blank; the first
                    // copy kept comes from whichever source answered earlier.
                    val merged = collected.distinctBy { it.url.ifBlank { it.id } }.sortedWith(SocialPulseRecencyComparator())
                    // Tickers and mints from the merged items are stored for the adaptive search.
                    // Anything starting with "0x" or longer than 12 characters is dropped, which
                    // removes addresses, and at most 8 are kept.
                    trendSearchQueries = merged.flatMap { extractCtCandidateQueries(it) }
                        .filter { !it.startsWith("0x") && it.length <= 12 }
                        .distinct()
                        .take(8)
                    // send runs inside the lock, so a slow collector holds up every other source
                    // that is waiting to merge.
                    send(merged)
                }
            }
        }
    }.flowOn(Dispatchers.IO)

    /** Headlines of a Google News RSS search as pulse items; an empty list when the feed fails. */
    suspend fun fetchGoogleNewsRss(url: String, sourceLabel: String, region: CtRegion): List<SocialPulseItem> =
        withContext(Dispatchers.IO) {
            try {
                // use closes the response stream once the document has been parsed.
                val xml = socialApi.getRawUrl(url).byteStream().use { input ->
                    DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input)
                }
                val nodes = xml.getElementsByTagName("item")
                (0 until nodes.length).mapNotNull { i ->
                    val el = nodes.item(i) as? org.w3c.dom.Element ?: return@mapNotNull null
                    // Returns the trimmed text of the first matching descendant, or an empty
                    // string when the tag is missing.
                    fun text(tag: String): String =
                        el.getElementsByTagName(tag).item(0)?.textContent?.trim().orEmpty()
                    val title = text("title")
                    val link = text("link")
                    // Items without a title are skipped, while an empty link is allowed.
                    if (title.isBlank()) return@mapNotNull null
                    val publisher = text("source")
                    // pubDate is read as RFC 1123; a missing or malformed date becomes the current
                    // time, so such items sort as newest.
                    val published = runCatching {
                        java.time.ZonedDateTime.parse(text("pubDate"), java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME)
                            .toEpochSecond()
                    }.getOrDefault(System.currentTimeMillis() / 1000L)
                    // The id is the hash of the guid, link or title, in that order of preference,
                    // written as unsigned hex, so a repeated guid yields the same id on every
                    // load. The description has its tags stripped, its whitespace collapsed and is
                    // cut to 280 characters.
                    SocialPulseItem(
                        id = "rss_" + (text("guid").ifBlank { link.ifBlank { title } }).hashCode().toUInt().toString(16),
                        source = if (publisher.isBlank()) sourceLabel else "$sourceLabel · $publisher",
                        title = title,
                        snippet = text("description").replace(HTML_TAG_REGEX, " ").replace(Regex("\\s+"), " ").trim().take(280),
                        url = link,
                        engagementScore = 0,
                        commentCount = 0,
                        publishedEpochSec = published,
                        isNews = true,
                        region = region
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed feed is logged as a warning and gives an empty list, so one bad feed
                // does not break the stream.
                Log.w(TAG, "RSS feed $sourceLabel failed: ${e.message}")
                emptyList()
            }
        }

    /** CryptoCompare's latest English news as pulse items; an empty list when the call fails. */
    internal suspend fun fetchCryptoCompareNews(): List<SocialPulseItem> = try {
        // The id uses the article id or, failing that, the title's hash; a missing publish time
        // becomes the current time.
        socialApi.getCryptoNews().data.orEmpty().mapNotNull { n ->
            val title = n.title?.trim().orEmpty()
            if (title.isBlank()) return@mapNotNull null
            SocialPulseItem(
                id = "cc_" + (n.id ?: title.hashCode().toString()),
                source = "CryptoCompare" + (n.source?.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""),
                title = title,
                snippet = n.body.orEmpty().trim().take(280),
                url = n.url.orEmpty(),
                engagementScore = 0,
                commentCount = 0,
                publishedEpochSec = n.publishedOn ?: (System.currentTimeMillis() / 1000L),
                isNews = true,
                region = CtRegion.GLOBAL
            )
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Any failure other than cancellation gives an empty list without logging.
        emptyList()
    }

    /** CoinGecko's trending coins, highest rank scoring most; an empty list when the call fails. */
    internal suspend fun fetchCoinGeckoTrending(): List<SocialPulseItem> = try {
        // Entries with no item are removed before indexing, so trending ranks count only the coins
        // kept.
        val coins = socialApi.getCoinGeckoTrending().coins.orEmpty().mapNotNull { it.item }
        val nowSec = System.currentTimeMillis() / 1000L
        // Example: with 15 coins, the first gets engagement 150 and the last gets 10. A coin
        // skipped for a blank symbol still uses up its index, so the rank numbers can skip.
        coins.mapIndexedNotNull { index, coin ->
            val symbol = coin.symbol?.trim()?.uppercase(Locale.US).orEmpty()
            if (symbol.isBlank()) return@mapIndexedNotNull null
            SocialPulseItem(
                id = "cg_" + (coin.id ?: symbol),
                source = "CoinGecko Trending",
                title = "\$$symbol ${coin.name.orEmpty()} trending #${index + 1} on CoinGecko",
                snippet = coin.marketCapRank?.let { "Market cap rank #$it" } ?: "Unranked",
                url = coin.id?.let { "https://www.coingecko.com/en/coins/$it" }.orEmpty(),
                engagementScore = (coins.size - index) * 10,
                commentCount = 0,
                publishedEpochSec = nowSec,
                isNews = false,
                region = CtRegion.GLOBAL
            )
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        emptyList()
    }

    /** The KRW markets on Upbit moving most in 24 h, as Korean CT items. */
    internal suspend fun fetchUpbitKoreanTrends(): List<SocialPulseItem> = try {
        val nowSec = System.currentTimeMillis() / 1000L
        // All listed KRW markets are fetched in one call, sorted with
        // ChangeRateDescendingComparator, and the first five are kept.
        socialApi.getUpbitTickers(UPBIT_MARKETS)
            .sortedWith(ChangeRateDescendingComparator<UpbitTicker>())
            .take(5)
            .mapNotNull { t ->
                val market = t.market ?: return@mapNotNull null
                // "KRW-PEPE" becomes "PEPE".
                val symbol = market.substringAfter('-')
                // The rate is a fraction. Example: 0.0523 becomes 5.23 and is shown as "+5.23%";
                // -0.078 gives engagement 7 after abs and truncation.
                val pct = (t.signedChangeRate ?: 0.0) * 100.0
                SocialPulseItem(
                    id = "upbit_$market",
                    source = "Upbit KRW",
                    title = "\$$symbol ${if (pct >= 0) "+" else ""}${String.format(Locale.US, "%.2f", pct)}% on Upbit",
                    snippet = "Price ₩${String.format(Locale.US, "%,.2f", t.tradePrice ?: 0.0)}, 24h turnover ₩${String.format(Locale.US, "%,.0f", t.accTradePrice24h ?: 0.0)}",
                    url = "https://upbit.com/exchange?code=CRIX.UPBIT.$market",
                    engagementScore = kotlin.math.abs(pct).toInt(),
                    commentCount = 0,
                    publishedEpochSec = nowSec,
                    isNews = false,
                    region = CtRegion.KOREAN_CT
                )
            }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        emptyList()
    }

    /** Jupiter's token lists, one per cycle in turn, as runner mints best first. */
    internal suspend fun fetchJupiterV2RunnerMints(cycle: Int): List<String> =
        fetchJupiterV2Mints(JUPITER_V2_RUNNER_URLS[Math.floorMod(cycle, JUPITER_V2_RUNNER_URLS.size)])

    /**
     * Mints of a Jupiter tokens v2 list (a JSON array, or an object holding "tokens"), ranked by
     * organic score, price change, buy share and liquidity. Wrapped natives and pools under
     * $5k liquidity are left out.
     */
    internal fun parseJupiterV2RunnerMints(raw: String): List<String> {
        val trimmed = raw.trim()
        // Both payload shapes are accepted. An object without "tokens" yields an empty array; text
        // that is not valid JSON throws JSONException to the caller.
        val arr = if (trimmed.startsWith("[")) JSONArray(trimmed) else JSONObject(trimmed).optJSONArray("tokens") ?: JSONArray()
        val scored = ArrayList<Pair<String, Double>>(arr.length())
        for (i in 0 until arr.length()) {
            // Entries that are not objects are skipped.
            val t = arr.optJSONObject(i) ?: continue
            // "id" is preferred, with "address" used when it is blank.
            val mint = t.optString("id").ifBlank { t.optString("address") }.trim()
            if (mint.isBlank() || isWrappedOrNativeBaseToken(mint, t.optString("symbol"))) continue
            // A NaN reading counts as 0, so a token with a missing or invalid liquidity value
            // fails the 5k floor.
            val liquidity = t.optDouble("liquidity", 0.0).takeIf { !it.isNaN() } ?: 0.0
            if (liquidity < 5_000.0) continue
            val s5 = t.optJSONObject("stats5m")
            val s1 = t.optJSONObject("stats1h")
            val change5m = s5?.optDouble("priceChange", 0.0)?.takeIf { !it.isNaN() } ?: 0.0
            val change1h = s1?.optDouble("priceChange", 0.0)?.takeIf { !it.isNaN() } ?: 0.0
            val buyVol = s1?.optDouble("buyVolume", 0.0)?.takeIf { !it.isNaN() } ?: 0.0
            val sellVol = s1?.optDouble("sellVolume", 0.0)?.takeIf { !it.isNaN() } ?: 0.0
            // Example: 6k of buy volume and 4k of sell volume give 0.6; no volume gives a neutral
            // 0.5.
            val buyShare = if (buyVol + sellVol > 0.0) buyVol / (buyVol + sellVol) else 0.5
            val organic = t.optDouble("organicScore", 0.0).takeIf { !it.isNaN() } ?: 0.0
            // Example: organic 80 gives 40, +30% in 1 h gives 9, +4% in 5 min gives 2, buy share
            // 0.6 gives 12 and liquidity 99,999 gives log10(100,000) × 2 = 10, for a total of 73.
            // The clamps mean a +900% hour counts only as 200.
            val score = organic * 0.5 +
                change1h.coerceIn(-50.0, 200.0) * 0.3 +
                change5m.coerceIn(-20.0, 100.0) * 0.5 +
                buyShare * 20.0 +
                kotlin.math.log10(liquidity + 1.0) * 2.0
            scored.add(mint to score)
        }
        // After sorting, distinct keeps the first, highest-scored, occurrence of each mint.
        return scored.sortedWith(runnerMintScoreDescending).map { it.first }.distinct()
    }

    /**
     * Non-quote mints of Raydium's busiest pools, ranked by 24 h volume against pool TVL. Empty
     * when the call fails or takes over 2.8 s.
     */
    internal suspend fun fetchRaydiumV3RunnerMints(): List<String> = withTimeoutOrNull(2_800L) {
        // The try sits inside the timeout: errors return null, and a timeout also yields null;
        // orEmpty turns both into an empty list.
        try {
            val raw = venueApi.fetchRawJson(RAYDIUM_V3_POOLS_URL).string()
            // The pools are nested under data.data; if either level is missing, the list is empty.
            val pools = JSONObject(raw).optJSONObject("data")?.optJSONArray("data") ?: JSONArray()
            val scored = ArrayList<Pair<String, Double>>(pools.length())
            for (i in 0 until pools.length()) {
                val pool = pools.optJSONObject(i) ?: continue
                val tvl = pool.optDouble("tvl", 0.0).takeIf { !it.isNaN() } ?: 0.0
                val volume = pool.optJSONObject("day")?.optDouble("volume", 0.0)?.takeIf { !it.isNaN() } ?: 0.0
                // Example: 2M of daily volume on 500k TVL gives 4.0; zero TVL gives 0.
                val score = if (tvl > 0.0) volume / tvl else 0.0
                // Both sides of each pool are examined, and quote mints are skipped, so a SOL/USDC
                // pool contributes nothing while a token/SOL pool contributes the token.
                for (side in listOf("mintA", "mintB")) {
                    val m = pool.optJSONObject(side) ?: continue
                    val mint = m.optString("address").trim()
                    if (mint.isBlank() || mint in RAYDIUM_QUOTE_MINTS || isWrappedOrNativeBaseToken(mint, m.optString("symbol"))) continue
                    scored.add(mint to score)
                }
            }
            // A mint found in several pools keeps its best score's position, and at most 40 mints
            // are returned.
            scored.sortedWith(runnerMintScoreDescending).map { it.first }.distinct().take(40)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }.orEmpty()

    companion object {
        private const val TAG = "MarketRepository"
        private const val WSOL_MINT = "So11111111111111111111111111111111111111112"
        private const val WBNB_ADDRESS = "0xbb4CdB9CBd36B01bD1cBaEBF2De08d9173bc095c"
        private const val DEX_TOKEN_URL = "https://api.dexscreener.com/latest/dex/tokens"
        private const val BINANCE_BASE_URL = "https://api.binance.com/api/v3/ticker/price"
        private const val BASE_URL = "https://api.coingecko.com/api/v3"
        // The entries are lowercase because the check lowercases its input before comparing.
        private val WRAPPED_NATIVE_ADDRESSES = setOf(
            WSOL_MINT.lowercase(),
            "0xbb4cdb9cbd36b01bd1cbaebf2de08d9173bc095c", // WBNB
            "0x4200000000000000000000000000000000000006", // WETH on Base
        )
        // Symbols are compared after trimming, dropping a leading "$" and uppercasing.
        private val WRAPPED_NATIVE_SYMBOLS = setOf("SOL", "WSOL", "BNB", "WBNB", "ETH", "WETH")
        // Cashtags matching these are removed from the social candidate queries.
        private val MAJOR_TICKERS = setOf("BTC", "ETH", "SOL", "BNB", "USDT", "USDC", "USD", "XRP", "WSOL", "WBNB", "WETH")
        // The buildAdaptiveSearchQueries window rotates through these 16 terms.
        private val ADAPTIVE_SEARCH_TERMS = listOf(
            "pump", "raydium", "meteora", "pumpswap", "bonk", "pepe",
            "dog", "cat", "frog", "ai", "moon", "inu", "trump", "elon", "wif", "based",
        )
        // Four list URLs, chosen by cycle mod 4, so each URL is used every fourth cycle.
        private val JUPITER_V2_RUNNER_URLS = listOf(
            "https://lite-api.jup.ag/tokens/v2/toptrending/1h?limit=100",
            "https://lite-api.jup.ag/tokens/v2/toporganicscore/5m?limit=100",
            "https://lite-api.jup.ag/tokens/v2/toptraded/1h?limit=100",
            "https://lite-api.jup.ag/tokens/v2/recent",
        )
        // Requests one page of 100 pools sorted by 24 h volume, in descending order.
        private const val RAYDIUM_V3_POOLS_URL =
            "https://api-v3.raydium.io/pools/info/list?poolType=all&poolSortField=volume24h&sortType=desc&pageSize=100&page=1"
        // Compared by exact string at the Raydium filter, with no change of case.
        private val RAYDIUM_QUOTE_MINTS = setOf(
            WSOL_MINT,
            "EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v", // USDC
            "Es9vMFrzaCERmJfrF4H2FYD4KCoNkY11McCe8BenwNYB", // USDT
        )
        // Sent as one comma-separated parameter, so all these markets arrive in a single response.
        private const val UPBIT_MARKETS = "KRW-BTC,KRW-ETH,KRW-SOL,KRW-XRP,KRW-DOGE,KRW-SHIB,KRW-PEPE,KRW-BONK"
        private val EVM_ADDRESS_REGEX = Regex("0x[a-fA-F0-9]{40}")
        private val SOLANA_ADDRESS_REGEX = Regex("\\b[1-9A-HJ-NP-Za-km-z]{32,44}\\b")
        // Group 1 holds the ticker without its "$".
        private val CASHTAG_REGEX = Regex("\\$([A-Za-z][A-Za-z0-9]{1,9})\\b")
        // Strips anything between angle brackets from RSS descriptions.
        private val HTML_TAG_REGEX = Regex("<[^>]*>")

        /**
         * A search box entry reduced to what the search sends: trimmed, a pasted link reduced
         * to its last path segment, a leading "$" dropped and inner whitespace collapsed.
         */
        fun normalizeOmniSearchQuery(query: String): String {
            var q = query.trim()
            if (q.startsWith("http://", ignoreCase = true) || q.startsWith("https://", ignoreCase = true)) {
                // Example: a pasted link ending in "/solana/TOKEN/?ref=x" loses its query, then
                // its trailing slash, and yields "TOKEN".
                q = q.substringBefore('?').substringBefore('#').trimEnd('/').substringAfterLast('/')
            }
            // Example: "  $ pepe   coin " becomes "pepe coin", because the second trim runs after
            // the "$" is removed.
            return q.removePrefix("$").trim().replace(Regex("\\s+"), " ")
        }

        /** True for wrapped or native SOL, BNB and ETH, by address or by symbol. */
        fun isWrappedOrNativeBaseToken(address: String, symbol: String?): Boolean =
            address.trim().lowercase() in WRAPPED_NATIVE_ADDRESSES ||
                symbol?.trim()?.removePrefix("$")?.uppercase(Locale.US) in WRAPPED_NATIVE_SYMBOLS
    }
}
