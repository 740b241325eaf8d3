/*
 * Fetches SOL and multi-coin perp market data from the Hyperliquid info API and Pyth Hermes, wraps
 * the per-venue snapshot fetchers, and turns live perp opens and closes into Jupiter spot swaps
 * that the wallet manager signs and SolanaRpcRepository broadcasts. Every network call goes
 * through the two blocking HTTP helpers at the bottom, which share one lazily built OkHttp client,
 * report failures to BugReportManager and throw errors whose messages begin with "HTTP <code>".
 * Public entry points switch to Dispatchers.IO and return Result, while a CancellationException is
 * always rethrown rather than wrapped. Two volatile timestamps let the Pyth and Binance paths fail
 * fast during a backoff window.
 */
package com.example.data.repository

import com.example.core.BugReportManager
import com.example.data.model.PerpCandle
import com.example.data.model.PerpMarketContract
import com.example.data.model.PerpSide
import com.example.data.model.PerpTimeframe
import com.example.data.model.PerpsVenue
import com.example.data.model.SolPerpMarketSnapshot
import com.example.data.wallet.SolanaDevWalletManager
import java.io.IOException
import java.math.BigInteger
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The injected RPC repository is used for SPL balance lookups and for broadcasting signed swap
 * transactions, and it is internal so other code in the module can reach it.
 */
class SolPerpsRepository(
    internal val solanaRpcRepository: SolanaRpcRepository = SolanaRpcRepository()
) {
    /**
     * While the wall clock is before this epoch-millisecond value, fetchFromBinance returns a
     * failure without touching the network; it is volatile because reads and writes happen on IO
     * threads.
     */
    @Volatile
    internal var binancePerpsBackoffUntilMs = 0L

    /**
     * This is set to now plus 30 minutes when Hermes answers 401 or 403, and fetchPythSolOracle
     * refuses to call Hermes until it passes.
     */
    @Volatile
    private var pythHermesBackoffUntilMs = 0L

    /**
     * The client is built on the first request, so constructing the repository costs nothing; the
     * short timeouts keep a slow venue from stalling a price tick for long.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(7, TimeUnit.SECONDS)
            .writeTimeout(7, TimeUnit.SECONDS)
            .build()
    }

    suspend fun fetchLivePerpUniverseAndActiveSnapshot(
        activeContract: PerpMarketContract,
        timeframe: PerpTimeframe
    ): Result<MultiPerpUniverseBundle> = withContext(Dispatchers.IO) {
        // This delegates to the overload that takes the timeframe first, running it on the IO
        // dispatcher.
        fetchLivePerpUniverseAndActiveSnapshot(timeframe, activeContract)
    }

    suspend fun fetchCandlesForCoin(
        coin: String,
        timeframe: PerpTimeframe
    ): Result<List<PerpCandle>> = withContext(Dispatchers.IO) {
        loadCandlesForCoin(coin, timeframe)
    }

    /**
     * One allMids request returns mids for every coin, and only the requested coins are kept; the
     * Pair holds the price map and the elapsed milliseconds.
     */
    suspend fun fetchFastMultiPerpMidTicks(
        targetCoins: Set<String>
    ): Result<Pair<Map<String, Double>, Long>> = withContext(Dispatchers.IO) {
        val t0 = System.nanoTime()
        runCatching {
            val body = JSONObject().put("type", "allMids").toString()
            val json = JSONObject(httpPostJson(HYPERLIQUID_INFO_URL, body))
            val m = HashMap<String, Double>(targetCoins.size + 4)
            targetCoins.forEach { coin ->
                json.optString(coin).toDoubleOrNull()
                    ?.takeIf { it.isFinite() && it > 0.0 }
                    ?.let { m[coin] = it }
            }
            // Fall back to the Pyth SOL price when Hyperliquid returned no usable mids.
            if (m.isEmpty()) {
                fetchPythSolOracle().getOrNull()?.priceUsd
                    ?.takeIf { it > 0.0 }
                    ?.let { m["SOL"] = it }
            }
            // The integer division floors to whole milliseconds and max lifts it to at least 1, so
            // a 0.4 ms round trip reports 1 rather than 0.
            val latMs = max((System.nanoTime() - t0) / 1_000_000, 1)
            // An empty map is only reached when Hyperliquid gave nothing usable and the Pyth
            // fallback also failed, which turns the result into a failure.
            if (m.isEmpty()) error("No fast perp mid ticks returned")
            m to latMs
        }.onFailure { if (it is CancellationException) throw it }
    }

    private suspend fun loadCandlesForCoin(
        coin: String,
        timeframe: PerpTimeframe
    ): Result<List<PerpCandle>> = runCatching {
        // Intervals below one minute are raised to 60_000 ms, so the window never shrinks below 72
        // minutes.
        val intervalMs = timeframe.intervalMillis.coerceAtLeast(60_000L)
        val endTime = System.currentTimeMillis()
        // The window covers 72 bars, for example a 5-minute interval gives 300_000 × 72 =
        // 21_600_000 ms, which is six hours before now.
        val lookbackMs = intervalMs * 72L
        val startTime = endTime - lookbackMs

        val canReqBody = JSONObject()
            .put("type", "candleSnapshot")
            .put(
                "req",
                JSONObject()
                    .put("coin", coin)
                    .put("interval", timeframe.hyperliquidInterval)
                    .put("startTime", startTime)
                    .put("endTime", endTime)
            )
            .toString()

        // Parsing as a JSONArray makes an object-shaped error body throw inside runCatching
        // instead of silently yielding no candles.
        val canArr = JSONArray(httpPostJson(HYPERLIQUID_INFO_URL, canReqBody))
        val parsed = parseHyperliquidCandles(canArr.toString())
        if (parsed.isEmpty()) error("No candle data supplied by Hyperliquid CDN for $coin")
        parsed
    }

    /**
     * Entries that are not objects, lack any OHLC string, have a timestamp of zero or less, hold
     * non-finite prices or have a close of zero or less are skipped. A missing or unparsable
     * volume becomes 0.0, and negative volume is clamped to 0.0. Any parse exception yields an
     * empty list instead of a failure, and the output is sorted by ascending timestamp whatever
     * order the API used.
     */
    internal fun parseHyperliquidCandles(raw: String): List<PerpCandle> {
        if (raw.isBlank()) return emptyList()
        return runCatching {
            val arr = JSONArray(raw)
            val out = ArrayList<PerpCandle>(arr.length())
            for (i in 0 until arr.length()) {
                val c = arr.optJSONObject(i) ?: continue
                val ts = c.optLong("t", 0L)
                val open = c.optString("o").toDoubleOrNull() ?: continue
                val high = c.optString("h").toDoubleOrNull() ?: continue
                val low = c.optString("l").toDoubleOrNull() ?: continue
                val close = c.optString("c").toDoubleOrNull() ?: continue
                val vol = c.optString("v").toDoubleOrNull() ?: 0.0
                if (ts <= 0L || !open.isFinite() || !high.isFinite() || !low.isFinite() || !close.isFinite() || close <= 0.0) continue
                out.add(
                    PerpCandle(
                        timestampMs = ts,
                        open = open,
                        high = high,
                        low = low,
                        close = close,
                        volume = vol.coerceAtLeast(0.0)
                    )
                )
            }
            out.sortedBy { it.timestampMs }
        }.getOrElse { emptyList() }
    }

    suspend fun fetchLiveSolPerpSnapshot(
        timeframe: PerpTimeframe
    ): Result<SolPerpMarketSnapshot> = withContext(Dispatchers.IO) {
        try {
            // getOrThrow turns a failed fallback Result into an exception so that the catch below
            // can map it back to a failure, while still letting cancellation escape.
            supervisorScope { Result.success(fetchLiveSolPerpSnapshotWithFallback(this@SolPerpsRepository, timeframe).getOrThrow()) }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }

    suspend fun fetchPythSolOracle(): Result<PythOracleQuote> = withContext(Dispatchers.IO) {
        // During the backoff window this returns immediately, so callers such as
        // fetchFastSolMarkTick go straight to their Hyperliquid fallback.
        if (System.currentTimeMillis() < pythHermesBackoffUntilMs) {
            return@withContext Result.failure(
                IllegalStateException("Pyth Hermes backed off; using venue oracle")
            )
        }
        runCatching {
            // Suppressing the bug report on 401 and 403 keeps an auth rejection from being logged
            // on every poll, since the backoff below already handles it.
            val json = JSONObject(httpGet(PYTH_SOL_HERMES_URL, suppressBugReportOnAuthError = true))
            val parsedArr = json.optJSONArray("parsed")
                ?: error("Pyth response missing parsed array")
            val first = parsedArr.optJSONObject(0)
                ?: error("Pyth response empty")
            val priceObj = first.optJSONObject("price")
                ?: error("Pyth price object missing")
            val rawPrice = priceObj.optString("price").toDouble()
            val rawConf = priceObj.optString("conf").toDoubleOrNull() ?: 0.0
            val expo = priceObj.optInt("expo", -8)
            // The raw integer is scaled by ten to the exponent, for example a raw 14523000000 with
            // expo -8 gives 145.23 USD; the confidence interval uses the same scale and defaults
            // to 0.0 when it is absent.
            val scale = 10.0.pow(expo.toDouble())
            val priceUsd = rawPrice * scale
            val confUsd = rawConf * scale
            require(priceUsd.isFinite() && priceUsd > 0.0) { "Invalid Pyth SOL oracle price" }
            PythOracleQuote(priceUsd = priceUsd, confidenceUsd = confUsd.coerceAtLeast(0.0))
        }.onFailure { err ->
            if (err is CancellationException) throw err
            val msg = err.localizedMessage.orEmpty()
            // Auth rejections back Hermes off for 30 minutes.
            if (msg.contains("HTTP 401") || msg.contains("HTTP 403")) {
                // 30 × 60_000 ms is 1_800_000 ms, measured from the moment of the failure.
                pythHermesBackoffUntilMs = System.currentTimeMillis() + 30 * 60_000L
            }
        }
    }

    /**
     * Fast SOL mid: Pyth first, then Hyperliquid SOL mid fallback.
     */
    suspend fun fetchFastSolMarkTick(): Result<Pair<Double, Long>> = withContext(Dispatchers.IO) {
        val t0 = System.nanoTime()
        runCatching {
            val pythFirst = fetchPythSolOracle()
            // Latency is measured right after the Pyth attempt, so a Pyth hit reports only its own
            // time.
            val pythMs = max((System.nanoTime() - t0) / 1_000_000, 1)
            if (pythFirst.isSuccess) {
                return@runCatching pythFirst.getOrThrow().priceUsd to pythMs
            }
            // The fallback latency is measured from the same start time, so it also includes the
            // time spent on the failed Pyth attempt.
            val body = JSONObject().put("type", "allMids").toString()
            val json = JSONObject(httpPostJson(HYPERLIQUID_INFO_URL, body))
            val price = json.optString("SOL").toDoubleOrNull()
            if (price != null && price.isFinite() && price > 0.0) {
                val ms = max((System.nanoTime() - t0) / 1_000_000, 1)
                price to ms
            } else {
                error("No fast SOL price tick")
            }
        }.onFailure { if (it is CancellationException) throw it }
    }

    internal suspend fun fetchFromHyperliquid(
        timeframe: PerpTimeframe
    ): Result<SolPerpMarketSnapshot> = try {
        // supervisorScope keeps a failing child coroutine from cancelling its siblings, and any
        // exception that escapes is mapped to a failure unless it is cancellation.
        supervisorScope { SolPerpsHyperliquidFetch(this@SolPerpsRepository, timeframe).fetch() }
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        Result.failure(t)
    }

    internal suspend fun fetchFromOkx(
        timeframe: PerpTimeframe
    ): Result<SolPerpMarketSnapshot> = try {
        supervisorScope { fetchFromOkxSnapshot(timeframe) }
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        Result.failure(t)
    }

    internal suspend fun fetchFromBybit(
        timeframe: PerpTimeframe
    ): Result<SolPerpMarketSnapshot> = try {
        supervisorScope { fetchFromBybitSnapshot(timeframe) }
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        Result.failure(t)
    }

    internal suspend fun fetchFromBinance(
        timeframe: PerpTimeframe
    ): Result<SolPerpMarketSnapshot> {
        // This check runs before any scope is opened, so a backed-off Binance costs no network
        // round trip.
        if (System.currentTimeMillis() < binancePerpsBackoffUntilMs) {
            return Result.failure(
                IllegalStateException("Binance Futures temporarily skipped (DNS/regional block backoff)")
            )
        }
        return try {
            supervisorScope { fetchFromBinanceSnapshot(timeframe) }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }

    /**
     * outputMint and outputAmountAtomic default to empty strings; the direct Jupiter path fills
     * them with the swap's output mint and the quoted outAmount, not a settled amount.
     */
    data class LivePerpOrderResult(
        val txSignature: String,
        val executedPriceUsd: Double,
        val venueLabel: String,
        val outputMint: String = "",
        val outputAmountAtomic: String = ""
    )

    /**
     * The bundle holds the active market's snapshot together with SOL reference figures,
     * per-market telemetry for the scanned universe and the scan's elapsed milliseconds.
     */
    data class MultiPerpUniverseBundle(
        val activeSnapshot: SolPerpMarketSnapshot,
        val solReferencePriceUsd: Double,
        val solChange24hPct: Double,
        val universeMarkets: List<RawPerpMarketTelemetry>,
        val scanLatencyMs: Long
    )

    data class PythOracleQuote(
        val priceUsd: Double,
        val confidenceUsd: Double
    )

    data class RawPerpMarketTelemetry(
        val contract: PerpMarketContract,
        val markPriceUsd: Double,
        val oraclePriceUsd: Double,
        val change24hPct: Double,
        val fundingRate8hPct: Double,
        val openInterestUsd: Double,
        val volume24hUsd: Double
    )

    /**
     * This runs placeLiveOrderViaGateway on the IO dispatcher and passes every argument through
     * unchanged.
     */
    suspend fun executeLiveOrderViaGateway(
        gatewayBaseUrl: String,
        venue: PerpsVenue,
        action: String,
        side: PerpSide,
        collateralSol: Double,
        leverage: Double,
        markPriceUsd: Double,
        walletManager: com.example.data.wallet.SolanaDevWalletManager,
        closeFraction: Double = 1.0,
        trackedCollateralMint: String = "",
        trackedTokenAmountAtomic: String = "",
        marketSymbol: String = "SOL-PERP",
        targetLongMint: String = ""
    ): Result<LivePerpOrderResult> = withContext(Dispatchers.IO) {
        placeLiveOrderViaGateway(
            gatewayBaseUrl = gatewayBaseUrl,
            venue = venue,
            action = action,
            side = side,
            collateralSol = collateralSol,
            leverage = leverage,
            markPriceUsd = markPriceUsd,
            walletManager = walletManager,
            closeFraction = closeFraction,
            trackedCollateralMint = trackedCollateralMint,
            trackedTokenAmountAtomic = trackedTokenAmountAtomic,
            marketSymbol = marketSymbol,
            targetLongMint = targetLongMint
        )
    }

    /**
     * The direct path builds a Jupiter spot swap instead of a perp position. Opening swaps SOL
     * lamports into the collateral mint, and closing swaps some or all of the on-chain collateral
     * balance back to wrapped SOL. executedPriceUsd in the result is the markPriceUsd that was
     * passed in, not a fill price.
     */
    internal suspend fun executeDirectJupiterOnChainOrder(
        venue: PerpsVenue,
        action: String,
        side: PerpSide,
        collateralSol: Double,
        markPriceUsd: Double,
        walletManager: com.example.data.wallet.SolanaDevWalletManager,
        closeFraction: Double,
        trackedCollateralMint: String,
        trackedTokenAmountAtomic: String,
        marketSymbol: String = "SOL-PERP",
        targetLongMint: String = ""
    ): Result<LivePerpOrderResult> {
        val walletInfo = walletManager.getOrCreateWalletInfo()
        val ownerPubkey = walletInfo.publicAddress
        // A target mint that looks like a real SPL mint (and is not wrapped SOL) wins; otherwise JitoSOL.
        val resolvedLongMint = targetLongMint.trim()
            .takeIf { it.length >= 32 && it != WRAPPED_SOL_MINT }
            ?: JITOSOL_MINT
        // A stored tracked mint wins; otherwise shorts settle in USDC and longs in the resolved
        // long mint.
        val resolvedCollateralMint = trackedCollateralMint.ifBlank {
            if (side == PerpSide.SHORT) USDC_MINT else resolvedLongMint
        }
        // The label only appears in error messages; any mint that is neither USDC nor JitoSOL is
        // named after the market symbol without its "-PERP" suffix.
        val targetMintLabel = when (resolvedCollateralMint) {
            USDC_MINT -> "USDC"
            JITOSOL_MINT -> "JitoSOL"
            else -> marketSymbol.removeSuffix("-PERP")
        }

        val swapAmount = if (action.equals("open", ignoreCase = true)) {
            // Collateral is raised to at least 0.002 SOL and converted to lamports, for example
            // 0.5 SOL becomes 500_000_000.
            val collateralLamports = (collateralSol.coerceAtLeast(0.002) * 1_000_000_000.0).roundToLong()
            if (collateralLamports <= 0L) {
                return Result.failure(IllegalArgumentException("Collateral SOL amount is too small for on-chain Jupiter swap."))
            }
            Pair(
                WRAPPED_SOL_MINT,
                collateralLamports.toString()
            )
        } else {
            // A close is sized from the wallet's actual token holding, so a failed lookup or a
            // zero balance stops the close before any quote is requested.
            val holdingResult = solanaRpcRepository.fetchSplTokenHolding(
                ownerPubkey,
                resolvedCollateralMint
            )
            val holding = holdingResult.getOrElse {
                return Result.failure(
                    IllegalStateException("Unable to verify on-chain $targetMintLabel balance for live close: ${it.localizedMessage}")
                )
            }
            if (holding.atomicBalance <= BigInteger.ZERO) {
                return Result.failure(
                    IllegalStateException("No on-chain $targetMintLabel balance found in Perps Wallet to settle ${side.label} close.")
                )
            }
            
            val trackedAtomicLimit = trackedTokenAmountAtomic.trim().toBigIntegerOrNull()
            // A positive tracked amount caps the close at whichever is smaller, the holding or the
            // tracked amount, so tokens the position never bought are left alone; a blank or
            // unparsable value means the whole holding.
            var closeAmountAtomic = if (trackedAtomicLimit != null && trackedAtomicLimit > BigInteger.ZERO) {
                holding.atomicBalance.min(trackedAtomicLimit)
            } else {
                holding.atomicBalance
            }
            
            // Partial closes are scaled in basis points of the base amount.
            val fraction = closeFraction.coerceIn(0.05, 1.0)
            // At a fraction of 0.99 or more the whole base amount is closed. Otherwise, for
            // example, a 1_000_000 base with fraction 0.25 gives 2500 bps and closes 250_000
            // atomic units, and the floor of 500 bps matches the 0.05 lower clamp.
            if (!(fraction >= 0.99)) {
                val numerator = (fraction * 10000.0).roundToLong().coerceIn(500L, 10000L)
                closeAmountAtomic = closeAmountAtomic
                    .multiply(BigInteger.valueOf(numerator))
                    .divide(BigInteger.valueOf(10000L))
            }
            // Integer division can round a tiny base down to zero, and a zero-amount swap is
            // refused here.
            if (closeAmountAtomic <= BigInteger.ZERO) {
                return Result.failure(IllegalStateException("Calculated $targetMintLabel close amount is zero."))
            }
            Pair(
                resolvedCollateralMint,
                closeAmountAtomic.toString()
            )
        }

        val inputMint = swapAmount.first
        val finalOutputMint = if (action.equals("open", ignoreCase = true)) {
            resolvedCollateralMint
        } else {
            WRAPPED_SOL_MINT
        }
        val amountAtomic = swapAmount.second
        // Opens into JitoSOL or USDC allow 120 bps and opens into any other mint allow 180, while
        // every close allows 250 bps.
        val slippageBps = if (action.equals("open", ignoreCase = true)) {
            if (resolvedCollateralMint == JITOSOL_MINT || resolvedCollateralMint == USDC_MINT) 120 else 180
        } else {
            250
        }

        var lastDirectErr: Throwable? = null
        var broadcastAttempted = false
        // Endpoints are tried in list order; a failure while quoting, building or signing moves on
        // to the next pair.
        for ((quoteUrl, swapUrl) in JUPITER_ENDPOINTS) {
            val attempt = runCatching {
                // The mints and amount go into the query string unencoded, which works because
                // they are base58 strings and decimal digits.
                val quoteUrlStr = "$quoteUrl?inputMint=$inputMint&outputMint=$finalOutputMint&amount=$amountAtomic&slippageBps=$slippageBps"
                val quoteJson = JSONObject(httpGet(quoteUrlStr))
                val outAtomic = quoteJson.optString("outAmount")
                if (outAtomic.isNullOrBlank()) {
                    error("Jupiter quote returned empty outAmount.")
                }

                // The whole quote object is sent back to the swap builder, with SOL wrapping and
                // unwrapping enabled, a dynamic compute unit limit and a 35000-lamport priority
                // fee.
                val swapRequestBody = JSONObject().apply {
                    put("quoteResponse", quoteJson)
                    put("userPublicKey", ownerPubkey)
                    put("wrapAndUnwrapSol", true)
                    put("dynamicComputeUnitLimit", true)
                    put("prioritizationFeeLamports", 35000L)
                }

                val swapJson = JSONObject(httpPostJson(swapUrl, swapRequestBody.toString()))
                val swapTransactionBase64 = swapJson.optString("swapTransaction")
                if (swapTransactionBase64.isNullOrBlank()) {
                    error("Jupiter swap builder did not return a serialized transaction.")
                }

                val signedTx = walletManager.signSerializedTransactionBase64(swapTransactionBase64).getOrElse {
                    error("Hardware Keystore signing failed: ${it.localizedMessage}")
                }

                // The flag is set before broadcasting because a broadcast that throws may still
                // have reached the network.
                broadcastAttempted = true
                val txSignature = solanaRpcRepository.broadcastSignedTransactionBase64(
                    signedTx,
                    false,
                    true
                ).getOrElse {
                    error("On-chain Jupiter swap confirmation failed: ${it.localizedMessage}")
                }

                LivePerpOrderResult(
                    txSignature = txSignature,
                    executedPriceUsd = markPriceUsd,
                    venueLabel = "${venue.label} (Jupiter Direct)",
                    outputMint = finalOutputMint,
                    outputAmountAtomic = outAtomic
                )
            }
            if (attempt.isSuccess) return attempt
            lastDirectErr = attempt.exceptionOrNull()
            // A cancellation caught by runCatching is rethrown so the loop does not treat it as an
            // endpoint failure.
            if (lastDirectErr is CancellationException) throw lastDirectErr
            // A broadcast swap may still land, so no second swap is built on another endpoint.
            if (broadcastAttempted) break
        }
        // With no endpoint succeeding, the last error's message is reported, or a generic busy
        // message if none was recorded.
        return Result.failure(
            IllegalStateException(
                "Direct Jupiter on-chain ${action.uppercase()} failed: ${lastDirectErr?.localizedMessage ?: "RPC/Jupiter busy — retry"}"
            )
        )
    }

    /**
     * The call blocks the current thread, so callers run it on Dispatchers.IO.
     */
    internal fun httpPostJson(url: String, jsonBody: String): String {
        val request = Request.Builder()
            .url(url)
            .post(jsonBody.toRequestBody(JSON_MEDIA_TYPE))
            .header("Accept", "application/json")
            .header("User-Agent", "MoonPot-SolPerps/1.0")
            .build()
        return try {
            client.newCall(request).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    // A non-2xx response is reported with at most 90 characters of its body and
                    // then thrown with at most 140 characters; error() throws
                    // IllegalStateException, so the IOException handler below does not report it a
                    // second time.
                    BugReportManager.recordApiFailure(url, "HTTP ${resp.code}: ${text.take(90)}", "SOL Perps Bot")
                    error("HTTP ${resp.code} from $url: ${text.take(140)}")
                }
                text
            }
        } catch (e: IOException) {
            // Transport failures such as DNS errors and timeouts are reported and then rethrown
            // unchanged, so callers still see the IOException type.
            BugReportManager.recordApiFailure(url, "${e::class.java.simpleName}: ${e.localizedMessage}", "SOL Perps Bot")
            throw e
        }
    }

    /**
     * This follows the same contract as httpPostJson, except that the error message omits the body
     * and the report can be skipped for auth failures.
     */
    internal fun httpGet(
        url: String,
        suppressBugReportOnAuthError: Boolean = false
    ): String {
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("User-Agent", "MoonPot-SolPerps/1.0")
            .build()
        return try {
            client.newCall(request).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    // The report is skipped only when the caller asked for it and the code is 401
                    // or 403; the exception is still thrown.
                    val skipReport = suppressBugReportOnAuthError && (resp.code == 401 || resp.code == 403)
                    if (!skipReport) {
                        BugReportManager.recordApiFailure(url, "HTTP ${resp.code}", "SOL Perps Bot")
                    }
                    // fetchPythSolOracle matches on the "HTTP <code>" prefix of this message to
                    // start its backoff.
                    error("HTTP ${resp.code} from $url")
                }
                text
            }
        } catch (e: IOException) {
            BugReportManager.recordApiFailure(url, "${e::class.java.simpleName}: ${e.localizedMessage}", "SOL Perps Bot")
            throw e
        }
    }

    companion object {
        private const val HYPERLIQUID_INFO_URL = "https://api.hyperliquid.xyz/info"
        /**
         * The lite host is tried first and the second host only after a failure that happened
         * before broadcast.
         */
        private val JUPITER_ENDPOINTS = listOf(
            "https://lite-api.jup.ag/swap/v1/quote" to "https://lite-api.jup.ag/swap/v1/swap",
            "https://api.jup.ag/swap/v1/quote" to "https://api.jup.ag/swap/v1/swap"
        )
        /**
         * The price feed id is fixed in the query, so this URL only ever returns the one SOL feed
         * that fetchPythSolOracle reads as parsed[0].
         */
        private const val PYTH_SOL_HERMES_URL =
            "https://hermes.pyth.network/v2/updates/price/latest?ids[]=0xef0d8b6fda2ceba41da15d4095d1da392a0d2f8ed0c6c7bc0f4cfac8c280b56d"
        private const val JITOSOL_MINT = "J1toso1uCk3RLmjorhTtrVwY9HJ7X8V9yYac6Y7kGCPn"
        private const val USDC_MINT = "EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v"
        /**
         * Jupiter uses this mint for native SOL, so opens spend it as input and closes receive it
         * as output.
         */
        private const val WRAPPED_SOL_MINT = "So11111111111111111111111111111111111111112"
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
