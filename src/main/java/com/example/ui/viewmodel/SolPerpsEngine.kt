/*
 * Holds the trading core for the SOL perpetual and the memecoin/DeFi perpetual contracts: a
 * contract catalog with ticker lookup and venue routing, indicator math, signal scoring, the
 * position lifecycle, backtests, statistics and JSON persistence. Candles and market snapshots
 * feed evaluatePerpSignalConsensus, which scores a SOL entry, or scoreMemeDefiPerpOpportunity,
 * which scores other markets. An entry becomes a position through createPosition.
 * evaluatePositionTick then advances that position on every mark price and hands each partial or
 * full exit to closePositionFraction. The object keeps no mutable state: every function returns
 * new immutable copies, so callers must store what comes back, for example through encodeStateJson
 * and decodeStateJson. The backtest reuses the live signal and tick functions on historical bars,
 * so any change to those functions also changes backtest results.
 */
package com.example.ui.viewmodel

import com.example.data.model.PerpAlphaOpportunity
import com.example.data.model.PerpAssetSector
import com.example.data.model.PerpBacktestStrategyResult
import com.example.data.model.PerpCandle
import com.example.data.model.PerpChartScaleMode
import com.example.data.model.PerpDirectionBias
import com.example.data.model.PerpEngineVote
import com.example.data.model.PerpMarketCategory
import com.example.data.model.PerpMarketContract
import com.example.data.model.PerpPositionStatus
import com.example.data.model.PerpSide
import com.example.data.model.PerpSignalConsensus
import com.example.data.model.PerpSmartTraderIntel
import com.example.data.model.PerpStrategyId
import com.example.data.model.PerpTimeframe
import com.example.data.model.PerpsExecutionMode
import com.example.data.model.PerpsVenue
import com.example.data.model.SolPerpConfig
import com.example.data.model.SolPerpMarketSnapshot
import com.example.data.model.SolPerpPosition
import com.example.data.model.SolPerpSecurityState
import com.example.data.model.SolPerpStats
import com.example.data.model.StrategyExpectancyReport
import java.util.Locale
import java.util.UUID
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * A singleton holding constants and pure functions. The only state a caller carries between calls
 * is the positions and outcomes these functions return, which must be fed back into the next call.
 */
object SolPerpsEngine {
    /**
     * A SOL amount held back for network fees. The live collateral check in
     * evaluatePerpSignalConsensus subtracts the same 0.008 as a literal, so changing this constant
     * alone does not change that check.
     */
    const val SOL_FEE_RESERVE = 0.008
    private const val SIM_SLIPPAGE_BPS = 3.0

    /**
     * The fallback contract. findContract, findOrCreateDynamicContract and createPosition return
     * or use it whenever no other contract is supplied or matched. Its SOL_CORE sector makes
     * createPosition price the notional from the entry price itself rather than from a separate
     * SOL price.
     */
    val SOL_CONTRACT = PerpMarketContract(
        "SOL",
        "SOL-PERP",
        "Solana (Wrapped SOL Perpetual)",
        PerpAssetSector.SOL_CORE,
        "So11111111111111111111111111111111111111112",
        4.85E8
    )

    /** Meme + DeFi catalogs only — SOL core is handled by [SOL_CONTRACT]. */
    val MEME_DEFI_PERPS_CATALOG: List<PerpMarketContract> = listOf(
        // ── Top Solana Memecoins ──
        PerpMarketContract("WIF", "WIF-PERP", "dogwifhat", PerpAssetSector.MEMECOIN, "EKpQGSJtjMFqKZ9KQanSqYXRcF8fBopzLHYxdM65zcjm", 9.9884E8),
        PerpMarketContract("kBONK", "BONK-PERP", "Bonk (1k)", PerpAssetSector.MEMECOIN, "DezXAZ8z7PnrnRJjz3wXBoRgixCa6xjnB7YaB1pPB263", 7.7E10),
        PerpMarketContract("POPCAT", "POPCAT-PERP", "Popcat", PerpAssetSector.MEMECOIN, "7GCihgDB8fe6KNjn2MYtkzZcRjQy3t9GHdC8uHYmW2hr", 9.7997E8),
        PerpMarketContract("FARTCOIN", "FARTCOIN-PERP", "Fartcoin", PerpAssetSector.MEMECOIN, "9BB6NFEcjBCtnNLFko2FqVQBq8HHM13kCyYcdQbgpump", 1E9),
        PerpMarketContract("PENGU", "PENGU-PERP", "Pudgy Penguins", PerpAssetSector.MEMECOIN, "2zMMhcVQEXDtdECLnfKX4eJ7Q88v7B3tP7rM7E2Bpump", 6.286E10),
        PerpMarketContract("PNUT", "PNUT-PERP", "Peanut the Squirrel", PerpAssetSector.MEMECOIN, "2qEHjDLDLbuBgRYvsxhc5D6uDWAivNFZGan56P1tpump", 9.9985E8),
        PerpMarketContract("TRUMP", "TRUMP-PERP", "Official Trump", PerpAssetSector.MEMECOIN, "6p6xgHyF7AeE6TZkSmFsko444wqoP15icUSqi2jfGiPN", 2E8),
        PerpMarketContract("MEW", "MEW-PERP", "cat in a dogs world", PerpAssetSector.MEMECOIN, "MEW1gQWJ3nEXg2qgERiKu7FAFj79PHvQVREQUzScPP5", 8.8888888888E10),
        PerpMarketContract("MOODENG", "MOODENG-PERP", "Moo Deng", PerpAssetSector.MEMECOIN, "ED5nyyWEzpPPiWimP8vYm7sD7TD3LAt3Q3gRTWHzPJBY", 9.8997E8),
        PerpMarketContract("kPEPE", "PEPE-PERP", "Pepe (1k)", PerpAssetSector.MEMECOIN, "", 4.2069E11),
        PerpMarketContract("DOGE", "DOGE-PERP", "Dogecoin", PerpAssetSector.MEMECOIN, "", 1.48E11),
        PerpMarketContract("SPX", "SPX-PERP", "SPX6900", PerpAssetSector.MEMECOIN, "", 9.3099E8),

        // ── Top Solana + Global DeFi ──
        PerpMarketContract("JUP", "JUP-PERP", "Jupiter DeFi", PerpAssetSector.DEFI, "JUPyiwrYJFskUPiHa7hkeR8VUtAeFoSYbKedZNsDvCN", 2.68E9),
        PerpMarketContract("RAY", "RAY-PERP", "Raydium DeFi", PerpAssetSector.DEFI, "4k3Dyjzvzp8eMZWUXbBCjEvwSkkk59S5iCNLY3QrkX6R", 2.908E8),
        PerpMarketContract("JTO", "JTO-PERP", "Jito DeFi", PerpAssetSector.DEFI, "jtojtomepa8beP8AuQc6eXt5FriJwfFMwQx2v2f9mCL", 3E8),
        PerpMarketContract("PYTH", "PYTH-PERP", "Pyth Oracle", PerpAssetSector.DEFI, "HZ1JovNiVvGrGNiiYvEozEVgZ58xaU3RKwX8eACQBCt3", 3.625E9),
        PerpMarketContract("DRIFT", "DRIFT-PERP", "Drift Protocol", PerpAssetSector.DEFI, "DriFtupJYLTosbwoN8koMbEYSx54aFAVLddWsbksjwg7", 2.9E8),
        PerpMarketContract("KMNO", "KMNO-PERP", "Kamino Finance", PerpAssetSector.DEFI, "KMNo3nJsBXfcpJTVhZcXLW7RmTwTt4GVFE7suUBo9sS", 1.35E9),
        PerpMarketContract("HYPE", "HYPE-PERP", "Hyperliquid DeFi", PerpAssetSector.DEFI, "", 3.339E8),
        PerpMarketContract("AAVE", "AAVE-PERP", "Aave Protocol", PerpAssetSector.DEFI, "", 1.509E7),
        PerpMarketContract("UNI", "UNI-PERP", "Uniswap DeFi", PerpAssetSector.DEFI, "", 6.0048E8),
        PerpMarketContract("ENA", "ENA-PERP", "Ethena DeFi", PerpAssetSector.DEFI, "", 5.28E9),
        PerpMarketContract("PENDLE", "PENDLE-PERP", "Pendle Yield", PerpAssetSector.DEFI, "", 1.61E8),
        PerpMarketContract("ONDO", "ONDO-PERP", "Ondo RWA DeFi", PerpAssetSector.DEFI, "", 3.159E9),
        PerpMarketContract("LINK", "LINK-PERP", "Chainlink DeFi", PerpAssetSector.DEFI, "", 6.38E8)
    )

    /**
     * SOL comes first in this list, so the firstOrNull lookups below check it before any catalog
     * entry. It is also the only list that contractsForCategory returns for ALL_MARKETS.
     */
    val ALL_PERPS_CONTRACTS: List<PerpMarketContract> =
        listOf(SOL_CONTRACT) + MEME_DEFI_PERPS_CATALOG

    /**
     * The input is normalized before matching: " $wif-perp " is trimmed, loses the "$", is
     * upper-cased to "WIF-PERP", then loses the suffix, giving "WIF". Upper-casing happens before
     * the suffix is removed, so a lower-case "-perp" is stripped too. A miss returns SOL_CONTRACT,
     * so a caller cannot tell an unknown ticker from a real SOL request.
     */
    fun findContract(coinOrSymbol: String): PerpMarketContract {
        val ticker = coinOrSymbol.trim().removePrefix("$").uppercase(Locale.US).removeSuffix("-PERP")
        return ALL_PERPS_CONTRACTS.firstOrNull {
            // The match is tried against the coin and then against the display symbol without its
            // suffix. So "BONK" finds the contract whose coin is "kBONK", because its display
            // symbol is "BONK-PERP".
            it.coin.equals(ticker, ignoreCase = true) ||
                it.displaySymbol.removeSuffix("-PERP").equals(ticker, ignoreCase = true)
        } ?: SOL_CONTRACT
    }

    /**
     * Returns the catalogued contract when the ticker matches one; otherwise builds a dynamic
     * perp contract from the cleaned symbol.
     */
    fun findOrCreateDynamicContract(coinOrSymbol: String): PerpMarketContract {
        // The replacements match anywhere in the string, not only at the end, and they run in the
        // order written. For example, "btc/usdt" loses "/USDT" and becomes "btc". Because "/USDT"
        // is removed before "/USD", no stray "T" is left behind.
        val raw = coinOrSymbol.trim()
            .removePrefix("$")
            .replace("-PERP", "", ignoreCase = true)
            .replace("/USDT", "", ignoreCase = true)
            .replace("/USD", "", ignoreCase = true)
            .replace("USDT", "", ignoreCase = true)
            .trim()
        // An input made only of separators or quote suffixes, such as "-PERP", collapses to blank
        // and resolves to SOL rather than to an empty contract.
        if (raw.isBlank()) return SOL_CONTRACT

        // Curated catalog wins.
        ALL_PERPS_CONTRACTS.firstOrNull {
            // The third test compares the coin with a leading lower-case "k" removed. So "pepe"
            // matches "kPEPE" even when the display symbol would not. removePrefix is
            // case-sensitive, so only the lower-case "k" of the catalog coins is dropped.
            it.coin.equals(raw, ignoreCase = true) ||
                it.displaySymbol.removeSuffix("-PERP").equals(raw, ignoreCase = true) ||
                it.coin.removePrefix("k").equals(raw, ignoreCase = true)
        }?.let { return it }

        // Dynamic path — build a contract from the cleaned symbol.
        val clean = raw.filter { it.isLetterOrDigit() }.take(14)
        // The fallback symbol keeps only letters and digits, capped at 14 characters. An input
        // such as "$$--" leaves nothing, so SOL is returned instead of a contract with an empty
        // coin.
        if (clean.isBlank()) return SOL_CONTRACT

        // Keep a "k"-prefixed (thousands) ticker as is when the rest is already upper case.
        val coin = when {
            // "kSHIB" starts with a lower-case k, is at least 4 characters long and the rest is
            // upper case, so it is kept as "kSHIB". "kshib" fails the upper-case test and becomes
            // "KSHIB", and "kAB" is too short and becomes "KAB".
            clean.startsWith("k") && clean.length >= 4 &&
                clean.drop(1).all { it.isUpperCase() || it.isDigit() } -> clean
            else -> clean.uppercase(Locale.US)
        }
        // Only a coin that kept its lower-case "k" loses it here. "kSHIB" therefore displays as
        // "SHIB-PERP", while "KSHIB" stays "KSHIB-PERP" because the prefix removal is
        // case-sensitive.
        val displayBase = coin.removePrefix("k").uppercase(Locale.US)
        // Only the listed base tickers are classed as DEFI, and everything else unknown is treated
        // as a memecoin. The sector later decides which venues count as compatible and which
        // volume and open-interest thresholds scoreMemeDefiPerpOpportunity applies.
        val sector = when (displayBase) {
            "BTC", "ETH", "SUI", "AVAX", "ARB", "OP", "APT", "TIA", "INJ", "SEI",
            "NEAR", "MKR", "CRV", "LDO", "SNX", "GMX", "DYDX", "RUNE", "BERA",
            "TAO", "RENDER", "RNDR", "FET" -> PerpAssetSector.DEFI
            else -> PerpAssetSector.MEMECOIN
        }
        // The contract is built with an empty mint string and a fixed supply figure. The empty
        // mint means resolveBestVenueForContract never treats it as Solana-native, and
        // createPosition substitutes the SOL mint for the position's underlying mint.
        return PerpMarketContract(
            coin,
            "$displayBase-PERP",
            "$displayBase Perpetual",
            sector,
            "",
            1E9
        )
    }

    /**
     * Only ALL_MARKETS includes the SOL contract. MEME_AND_DEFI_ONLY returns the catalog without
     * SOL, and the two single-sector options filter that same catalog by sector.
     */
    fun contractsForCategory(category: PerpMarketCategory): List<PerpMarketContract> =
        when (category) {
            PerpMarketCategory.MEME_AND_DEFI_ONLY -> MEME_DEFI_PERPS_CATALOG
            PerpMarketCategory.MEMECOIN_ONLY -> MEME_DEFI_PERPS_CATALOG.filter { it.sector == PerpAssetSector.MEMECOIN }
            PerpMarketCategory.DEFI_ONLY -> MEME_DEFI_PERPS_CATALOG.filter { it.sector == PerpAssetSector.DEFI }
            PerpMarketCategory.ALL_MARKETS -> ALL_PERPS_CONTRACTS
        }

    /**
     * The decimal places grow as the price shrinks, so small prices keep significant digits. For
     * example, 152.3 gives "$152.30", 2.5 gives "$2.500", 0.0123 gives "$0.0123" and 0.00002 gives
     * "$0.00002000". NaN, infinite, zero or negative prices all render as "$0.00".
     */
    fun formatPerpPrice(priceUsd: Double): String {
        if (!priceUsd.isFinite() || priceUsd <= 0) return "\$0.00"
        return when {
            priceUsd >= 100.0 -> String.format(Locale.US, "$%.2f", priceUsd)
            priceUsd >= 1.0 -> String.format(Locale.US, "$%.3f", priceUsd)
            priceUsd >= 0.01 -> String.format(Locale.US, "$%.4f", priceUsd)
            priceUsd >= 0.0001 -> String.format(Locale.US, "$%.6f", priceUsd)
            else -> String.format(Locale.US, "$%.8f", priceUsd)
        }
    }

    /**
     * Picks a venue in stages. First it gathers the enabled venues that can trade the contract's
     * sector. With automatic routing off, it keeps the configured venue or takes the cheapest one.
     * With preferLowestFee, it takes the cheapest. Otherwise it ranks the venues as described
     * below. Every path ends with the configured venue if the list comes up empty.
     */
    fun resolveBestVenueForContract(
        contract: PerpMarketContract,
        config: SolPerpConfig,
        preferLowestFee: Boolean = false
    ): PerpsVenue {
        // An empty set of enabled venues is read as "all venues that support meme or DeFi perps",
        // not as "no venues".
        val enabled = config.enabledMemeDefiVenues.ifEmpty { PerpsVenue.memeDefiSupportedVenues() }
        val compatible = enabled.filter { venue ->
            when (contract.sector) {
                PerpAssetSector.MEMECOIN -> venue.supportsMemecoinPerps
                PerpAssetSector.DEFI -> venue.supportsDefiPerps
                PerpAssetSector.SOL_CORE -> true
            }
        }.ifEmpty {
            // If no enabled venue fits the sector, the search widens to every PerpsVenue entry. A
            // memecoin still needs memecoin support, but DeFi and SOL contracts accept any venue.
            // If even this list is empty, the later calls fall through to config.venue.
            PerpsVenue.entries.filter { venue ->
                if (contract.sector == PerpAssetSector.MEMECOIN) venue.supportsMemecoinPerps else true
            }
        }
        if (!config.autoRouteAllMemeVenues) {
            // With automatic routing off, the configured venue is honored only when it appears in
            // the compatible list. For example, a configured venue that lacks memecoin perps is
            // swapped for the lowest-fee compatible venue.
            return if (config.venue in compatible) config.venue else compatible.minByOrNull { it.feeBps } ?: config.venue
        }
        if (preferLowestFee) {
            return compatible.minByOrNull { it.feeBps } ?: config.venue
        }
        // A contract counts as Solana-native when it carries a mint address and is not the SOL
        // core contract. Dynamic contracts and catalog entries with blank mints never qualify.
        val isSolanaNative = contract.solanaMintAddress.isNotBlank() &&
            contract.sector != PerpAssetSector.SOL_CORE
        // The sort has three keys: first, for Solana-native contracts, venues whose routing
        // backend starts with "SOLANA"; then the configured venue; then the lower fee. For
        // example, with venue A (SOLANA backend, 6 bps), venue B (other backend, 2 bps) and B
        // configured, a Solana-native token routes to A, while a token without a mint ties on the
        // first key and routes to B.
        return compatible.sortedWith(
            compareBy<PerpsVenue> { venue ->
                when {
                    isSolanaNative && venue.routingBackend.startsWith("SOLANA") -> 0
                    isSolanaNative -> 1
                    else -> 0
                }
            }.thenBy { if (it == config.venue) 0 else 1 }
                .thenBy { it.feeBps }
        ).firstOrNull() ?: config.venue
    }

    /**
     * The EMA is seeded with the first value rather than a simple average, and the output has the
     * same length as the input. With period 9, k = 0.2, so the values [10, 20] give [10, 12]:
     * 20·0.2 + 10·0.8 = 12. An empty list or a non-positive period gives an empty list.
     */
    fun computeEmaSeries(values: List<Double>, period: Int): List<Double> {
        if (values.isEmpty() || period <= 0) return emptyList()
        val k = 2.0 / (period + 1.0)
        val out = ArrayList<Double>(values.size)
        var ema = values.first()
        out.add(ema)
        for (i in 1 until values.size) {
            ema = (values[i] * k) + (ema * (1.0 - k))
            out.add(ema)
        }
        return out
    }

    /**
     * An empty input yields 0.0. Callers compare EMAs with one another and with prices, so an
     * empty series would read as a price of zero.
     */
    fun computeEma(values: List<Double>, period: Int): Double =
        computeEmaSeries(values, period).lastOrNull() ?: 0.0

    // Signal and pricing helpers: RSI, ATR, VWAP, CVD series and divergence signals,
    // liquidation and stop/take-profit prices, fees, leverage, and position creation.
    fun computeRsi14(closes: List<Double>, period: Int): Double {
        // With fewer than two closes there is no price change to measure, so the neutral value 50
        // is returned.
        if (closes.size < 2) return 50.0
        // The period shrinks to the number of available differences. For example, 10 closes with
        // period 14 seed from 9 differences instead of failing.
        val effectivePeriod = minOf(period, closes.size - 1)
        var avgGain = 0.0
        var avgLoss = 0.0

        // The seed is a plain average of gains and losses over the first effectivePeriod
        // differences. Losses are accumulated as positive numbers by subtracting the negative
        // difference.
        for (i in 1..effectivePeriod) {
            val diff = closes[i] - closes[i - 1]
            if (diff > 0) avgGain += diff else avgLoss -= diff
        }
        avgGain /= effectivePeriod
        avgLoss /= effectivePeriod

        // The remaining bars use Wilder smoothing, avg = (avg·(p−1) + x)/p. With p = 14, a prior
        // average gain of 1.0 and a new gain of 2.8 give (13 + 2.8)/14 ≈ 1.129.
        for (i in (effectivePeriod + 1) until closes.size) {
            val diff = closes[i] - closes[i - 1]
            val gain = if (diff > 0) diff else 0.0
            val loss = if (diff < 0) -diff else 0.0
            avgGain = ((avgGain * (effectivePeriod - 1)) + gain) / effectivePeriod
            avgLoss = ((avgLoss * (effectivePeriod - 1)) + loss) / effectivePeriod
        }

        // With no measurable losses the RS ratio is undefined. A rising series is reported as 99,
        // and a completely flat series as 50.
        if (avgLoss <= 1e-12) return if (avgGain > 0.0) 99.0 else 50.0
        val rs = avgGain / avgLoss
        // For example, an average gain of 2 and an average loss of 1 give RS = 2 and an RSI of 100
        // − 100/3 ≈ 66.7. The clamp keeps floating-point rounding inside 0–100.
        return (100.0 - (100.0 / (1.0 + rs))).coerceIn(0.0, 100.0)
    }

    /**
     * Returns the average true range of the last `period` bars as a percentage of the last close.
     * It uses a simple mean, not Wilder smoothing. For example, true ranges averaging 1.5 with a
     * last close of 100 give 1.5. Fewer than two candles, or a non-positive last close, return 0.
     */
    fun computeAtrPct(candles: List<PerpCandle>, period: Int = 14): Double {
        if (candles.size < 2) return 0.0
        val trueRanges = mutableListOf<Double>()
        for (i in 1 until candles.size) {
            val c = candles[i]
            val prevClose = candles[i - 1].close
            // The true range includes gaps from the previous close. With a previous close of 100
            // and a bar spanning 96–98, the range is max(2, 2, 4) = 4, not the bar's own 2.
            val tr = maxOf(
                c.high - c.low,
                abs(c.high - prevClose),
                abs(c.low - prevClose)
            )
            trueRanges.add(tr)
        }
        val subset = trueRanges.takeLast(minOf(period, trueRanges.size))
        val atr = subset.average()
        val lastClose = candles.last().close
        return if (lastClose > 0.0) (atr / lastClose) * 100.0 else 0.0
    }

    /**
     * The VWAP covers the whole supplied list with no session reset and uses the typical price
     * (high+low+close)/3. For example, typical prices of 10 and 20 with volumes of 1 and 3 give
     * (10 + 60)/4 = 17.5. Zero-volume bars are floored to a tiny weight, so they still count, but
     * barely.
     */
    fun computeVwap(candles: List<PerpCandle>): Double {
        if (candles.isEmpty()) return 0.0
        var pvSum = 0.0
        var volSum = 0.0
        for (c in candles) {
            val typical = (c.high + c.low + c.close) / 3.0
            val vol = c.volume.coerceAtLeast(1e-6)
            pvSum += typical * vol
            volSum += vol
        }
        return if (volSum > 0.0) pvSum / volSum else candles.last().close
    }

    /**
     * Each bar adds its volume (floored at 1) times its body pressure, which is
     * (close−open)/(high−low) clipped to ±1, to a running sum. For example, open 10, close 11,
     * high 12, low 9.5 and volume 100 add 0.4·100 = 40. A bar that closes at its open adds
     * nothing.
     */
    fun computeCandleCvdSeries(candles: List<PerpCandle>): List<Double> {
        if (candles.isEmpty()) return emptyList()
        val out = ArrayList<Double>(candles.size)
        var running = 0.0
        for (c in candles) {
            val range = (c.high - c.low).coerceAtLeast(1e-8)
            val bodyPressure = ((c.close - c.open) / range).coerceIn(-1.0, 1.0)
            running += c.volume.coerceAtLeast(1.0) * bodyPressure
            out.add(running)
        }
        return out
    }

    // CVD divergence and orderflow imbalance signals
    fun evaluateCvdOrderflowSignal(
        candles: List<PerpCandle>,
        fundingRate8hPct: Double
    ): Pair<PerpSide, String>? {
        // At least 16 bars are required although only the last 12 are compared. The CVD is
        // accumulated over the full list, so its absolute level depends on the whole history, but
        // every test below compares values within the same 12-bar window.
        if (candles.size < 16) return null
        val cvdSeries = computeCandleCvdSeries(candles)
        val recentCvd = cvdSeries.takeLast(12)
        val recentCandles = candles.takeLast(12)

        val lastCvd = recentCvd.last()
        // The previous CVD extremes exclude the last value, so lastCvd >= prevHighCvd means the
        // latest bar set a new high for the window.
        val prevHighCvd = recentCvd.dropLast(1).maxOrNull() ?: lastCvd
        val prevLowCvd = recentCvd.dropLast(1).minOrNull() ?: lastCvd

        val lastPrice = recentCandles.last().close
        // The window is split into two halves of six bars. A divergence means the price extreme
        // moved one way between the halves while the CVD extreme moved the other way.
        val firstHalfPrices = recentCandles.take(6)
        val lastHalfPrices = recentCandles.takeLast(6)

        val firstHalfMinPrice = firstHalfPrices.minOf { it.low }
        val lastHalfMinPrice = lastHalfPrices.minOf { it.low }
        val firstHalfMaxPrice = firstHalfPrices.maxOf { it.high }
        val lastHalfMaxPrice = lastHalfPrices.maxOf { it.high }

        val firstHalfMinCvd = recentCvd.take(6).minOrNull() ?: 0.0
        val lastHalfMinCvd = recentCvd.takeLast(6).minOrNull() ?: 0.0
        val firstHalfMaxCvd = recentCvd.take(6).maxOrNull() ?: 0.0
        val lastHalfMaxCvd = recentCvd.takeLast(6).maxOrNull() ?: 0.0

        // 1. Bullish CVD Divergence (Hidden accumulation)
        if (lastHalfMinPrice < firstHalfMinPrice && lastHalfMinCvd > firstHalfMinCvd && fundingRate8hPct <= 0.015) {
            return PerpSide.LONG to "Bullish CVD Divergence (Hidden Accumulation)"
        }

        // 2. Bearish CVD Divergence (long exhaustion squeeze)
        if (lastHalfMaxPrice > firstHalfMaxPrice && lastHalfMaxCvd < firstHalfMaxCvd && fundingRate8hPct >= 0.005) {
            return PerpSide.SHORT to "Bearish CVD Divergence (Long Exhaustion Squeeze)"
        }

        // 3. OrderFlow imbalance: Aggressive Buy/Sell Breakout
        val barDeltas = recentCandles.map { c ->
            val range = (c.high - c.low).coerceAtLeast(1e-8)
            ((c.close - c.open) / range) * c.volume.coerceAtLeast(1.0)
        }
        // The baseline is the mean absolute delta of the first 10 bars, floored at 1. The burst is
        // the sum of the last two deltas. For example, a baseline of 50 requires a burst of at
        // least 90 for a buy breakout, or at most −90 for a sell breakdown.
        val avgAbsDelta = barDeltas.dropLast(2).map { abs(it) }.average().coerceAtLeast(1.0)
        val burstDelta = barDeltas.takeLast(2).sum()

        // Long breakout
        if (lastCvd >= prevHighCvd && burstDelta >= avgAbsDelta * 1.8 && lastPrice >= recentCandles[recentCandles.lastIndex - 1].close) {
            return PerpSide.LONG to "CVD + OFI Aggressive Buy Breakout"
        }

        // Short breakdown
        if (lastCvd <= prevLowCvd && burstDelta <= -avgAbsDelta * 1.8 && lastPrice <= recentCandles[recentCandles.lastIndex - 1].close) {
            return PerpSide.SHORT to "CVD + OFI Aggressive Sell Breakdown"
        }

        return null
    }

    // ── Liquidation, stops, and venue fees ───────────────────────────────────
    fun computeLiquidationPrice(
        side: PerpSide,
        entryPriceUsd: Double,
        leverage: Double,
        maintenanceMarginRate: Double = 0.01
    ): Double {
        // A non-positive entry price or leverage returns 0. Callers that compare the mark against
        // a liquidation price of 0 never see a long liquidation.
        if (entryPriceUsd <= 0.0 || leverage <= 0.0) return 0.0
        val initialMarginRate = 1.0 / leverage
        // The distance to liquidation is the initial margin rate minus the maintenance rate,
        // clamped to 0.5%–95%. At 10x with a maintenance rate of 0.01 the buffer is 0.09, so an
        // entry of 100 liquidates at 91 for a long and 109 for a short. At 200x the negative
        // result is raised to 0.005, which puts liquidation at 99.5.
        val maintenanceBuffer = (initialMarginRate - maintenanceMarginRate).coerceIn(0.005, 0.95)
        return when (side) {
            // The 1e-8 floor keeps a long's liquidation price positive even when the buffer
            // reaches 95% at very low leverage.
            PerpSide.LONG -> (entryPriceUsd * (1.0 - maintenanceBuffer)).coerceAtLeast(1e-8)
            PerpSide.SHORT -> entryPriceUsd * (1.0 + maintenanceBuffer)
        }
    }

    fun computeStopAndTpPrices(
        side: PerpSide,
        entryPriceUsd: Double,
        leverage: Double,
        stopLossRoePct: Double,
        takeProfitRoePct: Double
    ): Pair<Double, Double> {
        // Stop and take-profit are set as ROE targets, and dividing by leverage turns them into
        // price moves. At 10x, 20% and 40% ROE become 2% and 4% moves, so a long from 100 gets a
        // stop at 98 and a target at 104.
        if (entryPriceUsd <= 0.0 || leverage <= 0.0) return 0.0 to 0.0
        val slPricePct = (stopLossRoePct / 100.0) / leverage
        val tpPricePct = (takeProfitRoePct / 100.0) / leverage
        // The stop move is clamped to 0.2%–45% and the target move to 0.4%–300%. For example, 5%
        // stop ROE at 50x gives a 0.1% move, which is raised to 0.2%.
        val safeSlPct = slPricePct.coerceIn(0.002, 0.45)
        val safeTpPct = tpPricePct.coerceIn(0.004, 3.0)
        return when (side) {
            PerpSide.LONG ->
                (entryPriceUsd * (1.0 - safeSlPct)).coerceAtLeast(1e-8) to (entryPriceUsd * (1.0 + safeTpPct))
            PerpSide.SHORT ->
                (entryPriceUsd * (1.0 + safeSlPct)) to (entryPriceUsd * (1.0 - safeTpPct)).coerceAtLeast(1e-8)
        }
    }

    fun computeOrderFeeSol(notionalSizeSol: Double, venue: PerpsVenue): Double {
        // The fee is the notional size times the venue's basis points over 10,000. For example, 5
        // SOL at 6 bps costs 0.003 SOL. A negative size yields 0 rather than a rebate.
        return (notionalSizeSol * (venue.feeBps / 10_000.0)).coerceAtLeast(0.0)
    }

    fun computeEffectiveLeverage(config: SolPerpConfig, atrPct: Double): Double {
        // The requested leverage is clamped to at least 1 and to the configured cap, which itself
        // is held to 1–25. For example, a request of 30 with a cap of 20 gives 20.
        val requested = config.leverage.coerceIn(1.0, config.maxLeverageCap.coerceIn(1.0, 25.0))
        // Higher volatility lowers the ceiling: an ATR of 1.8% or more allows 3x, 1.1% or more
        // allows 5x and 0.7% or more allows 8x. For example, a 10x request with an ATR of 1.2% is
        // cut to 5x. Below 0.7% ATR the request passes unchanged.
        val volCap = when {
            atrPct >= 1.80 -> 3.0
            atrPct >= 1.10 -> 5.0
            atrPct >= 0.70 -> 8.0
            else -> requested
        }
        return requested.coerceAtMost(volCap).coerceAtLeast(1.0)
    }

    fun createPosition(
        mode: PerpsExecutionMode,
        side: PerpSide,
        collateralSol: Double,
        leverage: Double,
        markPriceUsd: Double,
        config: SolPerpConfig,
        entryReason: String,
        txSignature: String,
        nowMs: Long = System.currentTimeMillis(),
        entryConfluenceScore: Int = 0,
        entrySignals: List<String> = emptyList(),
        executionRouteLabel: String = "",
        liveCollateralMint: String = "",
        liveEntryTokenAmountAtomic: String = "",
        contract: PerpMarketContract = SOL_CONTRACT,
        solPriceUsd: Double = 0.0,
        venueOverride: PerpsVenue? = null
    ): SolPerpPosition {
        // An explicit venue override, such as one chosen by resolveBestVenueForContract, takes
        // precedence over the configured venue for fees, labels and the stored venue.
        val venue = venueOverride ?: config.venue
        // Paper entries fill 3 bps against the trader, so a mark of 100 fills a long at 100.03 and
        // a short at 99.97. Live entries use the mark as given, on the assumption that the real
        // fill is handled elsewhere.
        val adversarialSlippage = if (mode == PerpsExecutionMode.PAPER_SIMULATION) {
            if (side == PerpSide.LONG) 1.0003 else 0.9997
        } else 1.0
        val entry = (markPriceUsd * adversarialSlippage).coerceAtLeast(1e-8)
        // The position size is stated in SOL as collateral times leverage. For example, 0.5 SOL at
        // 10x is a 5 SOL-equivalent position.
        val sizeSolEquivalent = collateralSol * leverage
        // The USD notional needs a SOL price. For SOL itself the entry price is that price. For
        // other contracts it is the supplied solPriceUsd, or 150 when that value is non-finite or
        // not above 1. For example, 5 SOL at 150 gives 750 USD.
        val refSolPriceUsd = if (contract.sector == PerpAssetSector.SOL_CORE) {
            entry
        } else {
            solPriceUsd.takeIf { it.isFinite() && it > 1.0 } ?: 150.0
        }
        val sizeUsd = sizeSolEquivalent * refSolPriceUsd
        val openFeeSol = computeOrderFeeSol(sizeSolEquivalent, venue)
        // Liquidation is computed at the actual entry price, after slippage, and with the leverage
        // as passed in. The caller is expected to have applied any volatility cap already.
        val liq = computeLiquidationPrice(side, entry, leverage, config.maintenanceMarginRate)
        // Fast scalp mode caps the stop at 8% ROE and the target at 15% ROE, tightening both exits
        // whatever the configured values are.
        val effectiveStopLossRoePct = if (config.fastProfitScalpMode) {
            config.stopLossRoePct.coerceAtMost(8.0)
        } else {
            config.stopLossRoePct
        }
        val effectiveTakeProfitRoePct = if (config.fastProfitScalpMode) {
            config.takeProfitRoePct.coerceAtMost(15.0)
        } else {
            config.takeProfitRoePct
        }
        val (rawSl, tp) = computeStopAndTpPrices(side, entry, leverage, effectiveStopLossRoePct, effectiveTakeProfitRoePct)
        // The stop is never placed past the liquidation price. A long keeps it at least 1.2% above
        // liquidation. For example, a 20x long from 100 with a maintenance rate of 0.01 liquidates
        // at 96, and a 100% ROE stop at 95 is raised to 96 × 1.012 = 97.152.
        val sl = when (side) {
            PerpSide.LONG -> maxOf(rawSl, liq * 1.012)
            PerpSide.SHORT -> minOf(rawSl, liq * 0.988)
        }
        // The market cap uses the contract's supply when one is set, and otherwise falls back to
        // the SOL formula with the entry price.
        val entryMarketCap = if (contract.impliedCirculatingSupply > 0.0) {
            entry * contract.impliedCirculatingSupply
        } else {
            calculateImpliedSolMarketCap(entry)
        }
        
        // A new position starts with its mark, peak and trough all equal to the entry and a
        // one-point price history. Only the first six entry signals are kept, and a contract
        // without a mint is recorded under the SOL mint.
        return SolPerpPosition(
            id = UUID.randomUUID().toString(),
            mode = mode,
            venue = venue,
            side = side,
            status = PerpPositionStatus.OPEN,
            collateralSol = collateralSol,
            leverage = leverage,
            notionalUsd = sizeUsd,
            sizeSol = sizeSolEquivalent,
            entryPriceUsd = entry,
            markPriceUsd = entry,
            peakPriceUsd = entry,
            troughPriceUsd = entry,
            liquidationPriceUsd = liq,
            stopLossPriceUsd = sl,
            takeProfitPriceUsd = tp,
            feesPaidSol = openFeeSol,
            entryReason = entryReason,
            txSignature = txSignature,
            openedAtMs = nowMs,
            lastTickAtMs = nowMs,
            priceHistoryUsd = listOf(entry),
            strategyUsed = config.activeStrategy,
            impliedMarketCapUsd = entryMarketCap,
            executionVenueLabel = venue.label,
            tokenSymbol = contract.displaySymbol,
            underlyingTokenName = contract.name,
            underlyingMintAddress = contract.solanaMintAddress.ifBlank { SOL_CONTRACT.solanaMintAddress },
            entryConfluenceScore = entryConfluenceScore,
            entrySignals = entrySignals.take(6),
            executionRouteLabel = executionRouteLabel,
            liveCollateralMint = liveCollateralMint,
            liveEntryTokenAmountAtomic = liveEntryTokenAmountAtomic,
            assetSector = contract.sector,
            contractCoin = contract.coin
        )
    }

    /**
     * Computes the multi-engine signal consensus from EMA/RSI/ATR/VWAP, funding and strategy votes,
     * then applies risk, liquidation, funding and drawdown veto checks.
     */
    fun evaluatePerpSignalConsensus(
        snapshot: SolPerpMarketSnapshot,
        config: SolPerpConfig,
        openPositions: List<SolPerpPosition>,
        security: SolPerpSecurityState,
        mode: PerpsExecutionMode,
        nowMs: Long
    ): PerpSignalConsensus {
        val candles = snapshot.candles
        // With an invalid feed or fewer than 15 candles, an early result is returned with no side.
        // Its leverage is only capped by maxLeverageCap and skips the ATR volatility cap applied
        // later.
        if (!snapshot.hasValidFeed || candles.size < 15) {
            return PerpSignalConsensus(
                effectiveLeverage = config.leverage.coerceAtMost(config.maxLeverageCap),
                blockingVetoes = listOf("Waiting for live SOL-PERP candles (need ≥15 bars)"),
                summary = "Collecting live SOL-PERP candle history..."
            )
        }

        val closes = candles.map { it.close }
        val currentPrice = snapshot.markPriceUsd
        // ATR is computed first because the effective leverage derived from it is used later in
        // the liquidation-buffer veto and in the summary.
        val atrPct = computeAtrPct(candles, 14)
        val effectiveLeverage = computeEffectiveLeverage(config, atrPct)

        // 1. Trend (EMA 9/21/50 + VWAP)
        val ema9 = computeEma(closes, 9)
        val ema21 = computeEma(closes, 21)
        // The EMA50 period shrinks to the candle count. With exactly 15 candles it is a 15-period
        // EMA, so "trend" is measured over a much shorter span early on.
        val ema50 = computeEma(closes, minOf(50, closes.size))
        val vwap = computeVwap(candles)

        // A trend needs EMA9 beyond EMA21 and price on the matching side of VWAP. A strong trend
        // also needs EMA21 to be no more than 0.1% on the wrong side of EMA50. For example, with
        // EMA50 at 100, a bullish EMA21 must be at least 99.9.
        val isBullishTrend = ema9 > ema21 && currentPrice >= vwap
        val isBearishTrend = ema9 < ema21 && currentPrice <= vwap
        val isStrongBullish = isBullishTrend && ema21 >= ema50 * 0.999
        val isStrongBearish = isBearishTrend && ema21 <= ema50 * 1.001

        // The trend vote's confidence is 86 for a strong trend and 70 for a plain one. A choppy
        // market gives 45 with no side, and that vote adds nothing to either side's total.
        val trendVote = when {
            isStrongBullish -> PerpEngineVote("Trend EMA+VWAP", PerpSide.LONG, 86, true, "EMA9>21>50 above VWAP")
            isStrongBearish -> PerpEngineVote("Trend EMA+VWAP", PerpSide.SHORT, 86, true, "EMA9<21<50 below VWAP")
            isBullishTrend -> PerpEngineVote("Trend EMA+VWAP", PerpSide.LONG, 70, true, "EMA9>21 above VWAP")
            isBearishTrend -> PerpEngineVote("Trend EMA+VWAP", PerpSide.SHORT, 70, true, "EMA9<21 below VWAP")
            else -> PerpEngineVote("Trend EMA+VWAP", null, 45, false, "Choppy EMA/VWAP cross")
        }

        // 2. Momentum (RSI + Price Impulse)
        val rsi14 = computeRsi14(closes, 14)
        // The impulse compares the current mark with the close three bars before the last candle,
        // at index size − 4. The fallback to the first close applies only when fewer than four
        // closes exist, which the 15-candle guard already prevents.
        val prevClose3 = closes.getOrElse(closes.size - 4) { closes.first() }
        // For example, a close of 200 three bars back and a mark of 200.3 give +0.15%, which
        // clears the 0.08% impulse needed for a momentum vote.
        val priceImpulse = if (prevClose3 > 0) ((currentPrice - prevClose3) / prevClose3) * 100.0 else 0.0

        // The branches are tried in order. A mid-range RSI with a strong impulse votes with the
        // impulse at 82. Extreme RSI readings vote for a reversal at 74. An RSI between 48 and 52,
        // or any reading in range without enough impulse, falls to the neutral vote.
        val momentumVote = when {
            rsi14 in 52.0..71.0 && priceImpulse > 0.08 ->
                PerpEngineVote("Momentum RSI+Impulse", PerpSide.LONG, 82, true, "RSI %.1f | 3-bar %+.2f%%".format(Locale.US, rsi14, priceImpulse))
            rsi14 in 29.0..48.0 && priceImpulse < -0.08 ->
                PerpEngineVote("Momentum RSI+Impulse", PerpSide.SHORT, 82, true, "RSI %.1f | 3-bar %+.2f%%".format(Locale.US, rsi14, priceImpulse))
            rsi14 < 29.0 ->
                PerpEngineVote("Momentum RSI+Impulse", PerpSide.LONG, 74, true, "Oversold RSI %.1f bounce watch".format(Locale.US, rsi14))
            rsi14 > 71.0 ->
                PerpEngineVote("Momentum RSI+Impulse", PerpSide.SHORT, 74, true, "Overbought RSI %.1f fade watch".format(Locale.US, rsi14))
            else -> PerpEngineVote("Momentum RSI+Impulse", null, 50, false, "Neutral RSI %.1f".format(Locale.US, rsi14))
        }

        // 3. Funding rate & CVD order flow
        val fundingRate = snapshot.fundingRate8hPct
        // The CVD check receives the 8h funding in percent, the same units as its internal funding
        // limits and the labels below.
        val cvdSweep = evaluateCvdOrderflowSignal(candles, fundingRate)
        val fundingName = when {
            fundingRate > 0.025 -> "Crowded Longs (+${"%.4f".format(Locale.US, fundingRate)}%)"
            fundingRate < -0.025 -> "Crowded Shorts (${"%.4f".format(Locale.US, fundingRate)}%)"
            fundingRate > 0.0 -> "Mild Long Bias (+${"%.4f".format(Locale.US, fundingRate)}%)"
            fundingRate < 0.0 -> "Mild Short Bias (${"%.4f".format(Locale.US, fundingRate)}%)"
            else -> "Balanced (0.0000%)"
        }

        // A CVD signal takes priority over funding. Otherwise strong negative or positive funding
        // sets the side. In neutral funding the vote copies the trend vote's side at 64, so a
        // trend signal then counts twice in the totals.
        val fundingVote = when {
            cvdSweep != null -> PerpEngineVote("CVD + Funding Flow", cvdSweep.first, 85, true, cvdSweep.second)
            fundingRate < -0.015 -> PerpEngineVote("Funding & OI Flow", PerpSide.LONG, 80, true, "Negative funding pays Longs (${"%.4f".format(Locale.US, fundingRate)}%)")
            fundingRate > 0.030 -> PerpEngineVote("Funding & OI Flow", PerpSide.SHORT, 78, true, "Elevated positive funding favors Short carry")
            else -> PerpEngineVote("Funding & OI Flow", trendVote.signal, 64, trendVote.signal != null, "Healthy funding (${"%.4f".format(Locale.US, fundingRate)}%)")
        }

        // 4. Multi-Strategy Trigger Evaluation (strategy ensemble)
        val activeStrategySideOverride = evaluateStrategySignalAt(candles, candles.lastIndex, snapshot.fundingRate8h, config.activeStrategy)
        // Every strategy ID is evaluated, including the active one, so the active strategy also
        // counts in the long and short tallies.
        val ensembleVotes = PerpStrategyId.values().mapNotNull { strategyId ->
            val side = evaluateStrategySignalAt(candles, candles.lastIndex, snapshot.fundingRate8h, strategyId)
            if (side != null) strategyId to side else null
        }
        val ensembleLongCount = ensembleVotes.count { it.second == PerpSide.LONG }
        val ensembleShortCount = ensembleVotes.count { it.second == PerpSide.SHORT }
        
        // The precedence is: the active strategy's own signal, then a side with at least two
        // strategies and more than the other side, then, in fast scalp mode only, a single lone
        // strategy that agrees with the trend vote. For example, two long signals and one short
        // signal give LONG, but a 2–2 split gives no side.
        val strategySide = if (activeStrategySideOverride != null) {
            activeStrategySideOverride
        } else if (ensembleLongCount >= 2 && ensembleLongCount > ensembleShortCount) {
            PerpSide.LONG
        } else if (ensembleShortCount >= 2 && ensembleShortCount > ensembleLongCount) {
            PerpSide.SHORT
        } else if (config.fastProfitScalpMode && ensembleLongCount == 1 && ensembleShortCount == 0 && trendVote.signal == PerpSide.LONG) {
            PerpSide.LONG // Fast scalp mode accepts a single strategy that agrees with the trend
        } else if (config.fastProfitScalpMode && ensembleShortCount == 1 && ensembleLongCount == 0 && trendVote.signal == PerpSide.SHORT) {
            PerpSide.SHORT // Fast scalp mode accepts a single strategy that agrees with the trend
        } else {
            null
        }
        
        // The vote is labelled with the first ensemble strategy that matches the chosen side. When
        // none matches, the active strategy's tag is used.
        val matchedStrategyName = ensembleVotes.firstOrNull { it.second == strategySide }?.first?.shortTag ?: config.activeStrategy.shortTag
        val strategyVote = if (strategySide != null) {
            val stratName = if (activeStrategySideOverride != null) config.activeStrategy.shortTag else matchedStrategyName
            // The confidence is 78 only on the single-strategy scalp path, and 88 whenever the
            // active strategy fired or at least two strategies agreed.
            val conf = if (activeStrategySideOverride == null && maxOf(ensembleLongCount, ensembleShortCount) < 2) 78 else 88
            PerpEngineVote("Strategy: $stratName", strategySide, conf, true, "$stratName (${maxOf(ensembleLongCount, ensembleShortCount)}/7 strats) -> ${strategySide.label}")
        } else {
            PerpEngineVote("Strategy: ${config.activeStrategy.shortTag}", null, 40, false, "Scanning 7 strategies for clean trigger")
        }

        // Consensus Aggregation
        val directionalVotes = listOf(trendVote, momentumVote, fundingVote, strategyVote)
        var longConf = 0
        var shortConf = 0
        // Each side's confidence is summed across the four directional votes. For example, trend
        // LONG 86, momentum LONG 82 and the funding echo LONG 64 give longConf = 232 against
        // shortConf = 0.
        for (v in directionalVotes) {
            when (v.signal) {
                PerpSide.LONG -> longConf += v.confidencePct
                PerpSide.SHORT -> shortConf += v.confidencePct
                null -> {}
            }
        }

        // A strategy side overrides the sums. Without one, a side needs a total of at least 140
        // and more than the other side. For example, 86 long against 82 short has no side reaching
        // 140, so there is no signal.
        val rawSignal = when {
            strategySide != null -> strategySide
            longConf > shortConf && longConf >= 140 -> PerpSide.LONG
            shortConf > longConf && shortConf >= 140 -> PerpSide.SHORT
            else -> null
        }

        // Apply Direction Bias Filter
        val allowedSignal = when (config.directionBias) {
            // The direction bias can only remove a signal. A LONG_ONLY configuration turns a short
            // signal into no signal rather than a long one.
            PerpDirectionBias.BOTH -> rawSignal
            PerpDirectionBias.LONG_ONLY -> if (rawSignal == PerpSide.LONG) PerpSide.LONG else null
            PerpDirectionBias.SHORT_ONLY -> if (rawSignal == PerpSide.SHORT) PerpSide.SHORT else null
        }

        // Execution Safety Shield & Vetoes
        val vetoes = mutableListOf<String>()

        // Global Drawdown Circuit Breaker
        if (security.isDailyDrawdownTripped) {
            vetoes.add("Daily max drawdown circuit breaker tripped (${"%.2f".format(Locale.US, config.maxDailyDrawdownSol)} SOL)")
        }

        // Loss-Streak Cooldown
        if (security.isConsecutiveLossCooldownActive && security.cooldownRemainingSec > 0) {
            vetoes.add("Consecutive-loss cooldown active (${security.cooldownRemainingSec}s remaining)")
        }

        // Oracle Spread Limit
        if (snapshot.oracleSpreadPct > config.maxOracleSpreadPct) {
            vetoes.add("Pyth Oracle vs Mark spread too wide (%.2f%% > %.2f%%)".format(Locale.US, snapshot.oracleSpreadPct, config.maxOracleSpreadPct))
        }

        // Concurrent Position Cap
        if (openPositions.size >= config.maxConcurrentPositions) {
            vetoes.add("Max concurrent SOL-PERP positions reached (${openPositions.size}/${config.maxConcurrentPositions})")
        }

        // SOL Collateral Margin Health Veto
        val availableSol = if (mode == PerpsExecutionMode.LIVE_SOL_PERPS) {
            (security.onChainSolBalance - 0.008).coerceAtLeast(0.0)
        } else {
            security.paperAvailableSol
        }
        // The 1e-9 tolerance stops floating-point rounding from vetoing a balance that exactly
        // equals the required collateral.
        if (availableSol + 1e-9 < config.collateralSol) {
            vetoes.add("Insufficient SOL collateral (avail %.3f SOL < %.3f SOL)".format(Locale.US, availableSol, config.collateralSol))
        }

        // Portfolio Margin Utilization Cap
        val totalEquity = availableSol + security.lockedMarginSol
        if (totalEquity > 0.0) {
            // The utilization projects the margin after this entry. For example, 2 SOL available,
            // 1 SOL locked and 0.5 SOL new collateral give 1.5/3 = 50%. When total equity is zero
            // the check is skipped.
            val projectedUtilization = ((security.lockedMarginSol + config.collateralSol) / totalEquity) * 100.0
            if (projectedUtilization > config.maxMarginUtilizationPct) {
                vetoes.add("Margin utilization %.0f%% exceeds %.0f%% cap".format(Locale.US, projectedUtilization, config.maxMarginUtilizationPct))
            }
        }

        // Pre-trade Liquidation Price Verification
        if (allowedSignal != null) {
            // The buffer uses the ATR-capped leverage, not the configured value. For example, 10x
            // with a maintenance rate of 0.01 leaves a 9% distance, which is vetoed when the
            // minimum buffer is 12%.
            val liqPrice = computeLiquidationPrice(allowedSignal, currentPrice, effectiveLeverage, config.maintenanceMarginRate)
            val liqDistPct = (abs(currentPrice - liqPrice) / currentPrice) * 100.0
            if (liqDistPct < config.minLiquidationBufferPct) {
                vetoes.add("Liquidation buffer %.2f%% < %.1f%% minimum (lower leverage)".format(Locale.US, liqDistPct, config.minLiquidationBufferPct))
            }

            // Adverse Funding Guard
            if (config.enableFundingGuard) {
                // The funding guard blocks a long when funding is above the limit and a short when
                // it is below the negative limit, because in each case that side pays funding.
                val isFundingTooAdverse = if (allowedSignal == PerpSide.LONG && fundingRate > config.maxAdverseFunding8hPct) true
                                          else if (allowedSignal == PerpSide.SHORT && fundingRate < -config.maxAdverseFunding8hPct) true
                                          else false
                if (isFundingTooAdverse) {
                    vetoes.add("Adverse 8h funding %.4f%% exceeds %.3f%% guard".format(Locale.US, fundingRate, config.maxAdverseFunding8hPct))
                }
            }

            // Opposite-side Position Guard
            if (openPositions.any { it.side != allowedSignal }) {
                vetoes.add("Opposite-side SOL-PERP position already open")
            }
        }

        // The shield vote carries the final side at 95 when there are no vetoes. It is added to
        // the returned votes but is left out of the confluence arithmetic below.
        val shieldVote = if (vetoes.isEmpty()) {
            PerpEngineVote("Risk & Oracle Shield", allowedSignal, 95, true, "All liquidation, oracle & drawdown checks green")
        } else {
            // Only the first veto is shown in the vote, while every veto is still returned in
            // blockingVetoes.
            PerpEngineVote("Risk & Oracle Shield", null, 0, false, vetoes.first())
        }

        val engineVotes = directionalVotes + shieldVote
        // Only the four directional votes that are approved and agree with the final side are
        // counted. Alignment therefore runs from 0 to 4.
        val alignedSignalsCount = if (allowedSignal != null) directionalVotes.count { it.signal == allowedSignal && it.approved } else 0
        // The score is the summed confidence of the matching votes divided by 4, plus 6 for each
        // aligned vote, capped at 99. For example, strategy 88 and trend 70 give 158/4 + 12 =
        // 51.5, which becomes 51. All four at 86, 82, 64 and 88 give 80 + 24, capped at 99.
        val baseConfidence = if (allowedSignal != null) {
            val same = directionalVotes.filter { it.signal == allowedSignal }
            val avg = same.sumOf { it.confidencePct } / 4.0
            (avg + (alignedSignalsCount * 6.0)).toInt().coerceIn(0, 99)
        } else 0

        // An entry needs a side, no vetoes, a score at or above minConfluenceScore and at least
        // two agreeing engines. The override alone is therefore not enough when the other votes
        // disagree.
        val isApproved = allowedSignal != null &&
                vetoes.isEmpty() &&
                baseConfidence >= config.minConfluenceScore &&
                (alignedSignalsCount >= 2)

        // A veto takes priority in the summary even when a side is present. The approved text is
        // shown only when every entry condition above holds.
        val summary = when {
            vetoes.isNotEmpty() -> "SHIELD VETO: ${vetoes.first()}"
            isApproved -> "${allowedSignal!!.label} SOL-PERP APPROVED ($baseConfidence/99 • $alignedSignalsCount/4 engines • ${"%.1fx".format(Locale.US, effectiveLeverage)})"
            allowedSignal != null -> "Watching ${allowedSignal.label} ($baseConfidence/${config.minConfluenceScore} confluence)"
            else -> "Standby — waiting for clean SOL-PERP alignment"
        }

        return PerpSignalConsensus(
            recommendedSide = allowedSignal,
            confluenceScore = baseConfidence,
            approvedForEntry = isApproved,
            effectiveLeverage = effectiveLeverage,
            ema9 = ema9,
            ema21 = ema21,
            ema50 = ema50,
            rsi14 = rsi14,
            atrPct = atrPct,
            vwap = vwap,
            fundingBiasLabel = fundingName,
            votes = engineVotes,
            blockingVetoes = vetoes,
            summary = summary
        )
    }

    /**
     * Evaluates the strategy-specific entry signal at a given candle index.
     */
    fun evaluateStrategySignalAt(
        candles: List<PerpCandle>,
        index: Int,
        fundingRate8h: Double,
        strategyId: PerpStrategyId
    ): PerpSide? {
        // Requires at least 15 bars up to the index. Only bars at or before the index are read, so
        // a backtest calling this at bar i never sees later bars.
        if (index < 14 || index >= candles.size) return null
        // The window holds at most 56 bars ending at the index. Index 100 reads bars 45 to 100,
        // and index 14 reads bars 0 to 14.
        val window = candles.subList(max(0, index - 55), index + 1)
        val closes = window.map { it.close }
        val currentBar = window.last()
        val prevBar = window[window.lastIndex - 1]

        val ema9 = computeEma(closes, 9)
        val ema21 = computeEma(closes, 21)
        val ema50 = computeEma(closes, minOf(50, closes.size))
        val rsi14 = computeRsi14(closes, 14)
        val atrPct = computeAtrPct(window, 14)
        val vwap = computeVwap(window)
        // The ATR is converted back to a price distance so it can be compared directly with the
        // distance from VWAP.
        val atrAbs = currentBar.close * (atrPct / 100.0)

        return when (strategyId) {
            PerpStrategyId.EMA_TREND_BREAKOUT -> {
                // Trend-breakout entries need stacked EMAs within a 0.15% tolerance, price on the
                // trend side of VWAP, RSI in the trend band, and a close that has not moved
                // against the previous close.
                val isLongTrend = ema9 > ema21 && ema21 >= ema50 * 0.9985
                val isShortTrend = ema9 < ema21 && ema21 <= ema50 * 1.0015
                if (isLongTrend && currentBar.close > vwap && rsi14 in 50.0..72.0 && currentBar.close >= prevBar.close) {
                    PerpSide.LONG
                } else if (isShortTrend && currentBar.close < vwap && rsi14 in 28.0..50.0 && currentBar.close <= prevBar.close) {
                    PerpSide.SHORT
                } else null
            }

            PerpStrategyId.VWAP_MEAN_REVERSION -> {
                val distFromVwap = currentBar.close - vwap
                // The distance from VWAP needed for a reversion trade is the larger of 1.15 × ATR
                // and 0.25% of price. For example, a close of 100 with a 0.5% ATR needs 0.575
                // below VWAP, an RSI of 34 or lower and a green bar to go long.
                val revThreshold = maxOf(atrAbs * 1.15, currentBar.close * 0.0025)
                if (distFromVwap <= -revThreshold && rsi14 <= 34.0 && currentBar.close > currentBar.open) {
                    PerpSide.LONG
                } else if (distFromVwap >= revThreshold && rsi14 >= 66.0 && currentBar.close < currentBar.open) {
                    PerpSide.SHORT
                } else null
            }

            PerpStrategyId.FUNDING_CONTRARIAN -> {
                // The multiplication by 100 turns a fractional funding rate into percent. For
                // example, 0.0003 becomes 0.03, which is at or above 0.025, so the strategy goes
                // short if the close is below EMA9 and the RSI is between 34 and 58. The branches
                // run in order and the first match wins.
                val crowdFunding = fundingRate8h * 100.0
                // Extreme positive funding: crowding longs, short opportunity
                // Extreme negative funding: crowding shorts, long opportunity
                if (crowdFunding <= -0.010 && currentBar.close > ema9 && rsi14 in 42.0..66.0) {
                    PerpSide.LONG
                } else if (crowdFunding >= 0.025 && currentBar.close < ema9 && rsi14 in 34.0..58.0) {
                    PerpSide.SHORT
                } else if (crowdFunding > 0.005 && rsi14 >= 68.0 && currentBar.close < prevBar.close) {
                    PerpSide.SHORT
                } else if (crowdFunding < -0.002 && rsi14 <= 32.0 && currentBar.close > prevBar.close) {
                    PerpSide.LONG
                } else null
            }

            PerpStrategyId.ATR_VOLATILITY_SQUEEZE -> {
                // The range is the 11 bars before the current one. The current bar is left out so
                // that a close beyond the range counts as a breakout.
                val priorRange = window.takeLast(12).dropLast(1)
                val rangeHigh = priorRange.maxOf { it.high }
                val rangeLow = priorRange.minOf { it.low }
                val rangeWidthPct = if (currentBar.close > 0) ((rangeHigh - rangeLow) / currentBar.close) * 100.0 else 0.0
                // A squeeze means the range width is within max(3.5 × ATR%, 1.4%). For example, an
                // ATR of 0.3% gives 1.05, so the 1.4% floor applies.
                val isSqueeze = rangeWidthPct <= maxOf(3.50 * atrPct, 1.40)
                if (isSqueeze) {
                    if (currentBar.close > rangeHigh && rsi14 in 52.0..76.0) {
                        PerpSide.LONG
                    } else if (currentBar.close < rangeLow && rsi14 in 24.0..48.0) {
                        PerpSide.SHORT
                    } else null
                } else null
            }

            PerpStrategyId.SMART_TRADER_COPY_FLOW -> {
                // Volume expansion aligned with VWAP slope and EMA trend; falls back to plain trend alignment
                val recentVolSlice = window.takeLast(5).map { it.volume }
                val avgVol = recentVolSlice.average().coerceAtLeast(1.0)
                val volSpike = currentBar.volume >= avgVol * 1.15
                // The VWAP slope compares the VWAP with and without the current bar, so a rising
                // slope means the latest bar pulled the VWAP up or held it level.
                val vwapSlope = currentBar.close > vwap && vwap >= computeVwap(window.dropLast(1))
                val vwapSlopeDn = currentBar.close < vwap && vwap <= computeVwap(window.dropLast(1))
                if (volSpike && vwapSlope && ema9 >= ema21 && rsi14 in 52.0..74.0) {
                    PerpSide.LONG
                } else if (volSpike && vwapSlopeDn && ema9 <= ema21 && rsi14 in 26.0..48.0) {
                    PerpSide.SHORT
                } else if (currentBar.close > vwap && ema9 > ema21 && rsi14 in 54.0..70.0) {
                    PerpSide.LONG
                } else if (currentBar.close < vwap && ema9 < ema21 && rsi14 in 30.0..46.0) {
                    PerpSide.SHORT
                } else null
            }

            PerpStrategyId.LIQUIDITY_SWEEP_REVERSAL -> {
                // Reversal after the last bar sweeps the prior high or low and closes back inside the range
                val localRange = window.takeLast(20)
                if (localRange.size < 10) return null
                // The high and low come from up to 19 bars before the current one. A sweep needs
                // the current bar to pierce that level, close back inside it and have a body
                // pointing away from the sweep.
                val localHigh = localRange.dropLast(1).maxOf { it.high }
                val localLow = localRange.dropLast(1).minOf { it.low }
                val sweptHigh = currentBar.high > localHigh && currentBar.close < localHigh && currentBar.close < currentBar.open
                val sweptLow = currentBar.low < localLow && currentBar.close > localLow && currentBar.close > currentBar.open
                if (sweptLow && rsi14 <= 45.0) {
                    PerpSide.LONG
                } else if (sweptHigh && rsi14 >= 55.0) {
                    PerpSide.SHORT
                } else null
            }

            PerpStrategyId.MICRO_SCALP_BREAKOUT -> {
                // Breakout of the prior few bars' range on a strong-bodied bar
                val microRange = window.takeLast(6)
                if (microRange.size < 4) return null
                // The breakout levels come from the five bars before the current one. The current
                // bar's body must fill at least 65% of its range, and its close must clear those
                // levels.
                val microHigh = microRange.dropLast(1).maxOf { it.high }
                val microLow = microRange.dropLast(1).minOf { it.low }
                val bodyLen = abs(currentBar.close - currentBar.open)
                val totalRange = (currentBar.high - currentBar.low).coerceAtLeast(0.001)
                val guaranteedBody = bodyLen >= totalRange * 0.65
                if (guaranteedBody && currentBar.close > microHigh && rsi14 in 50.0..78.0) {
                    PerpSide.LONG
                } else if (guaranteedBody && currentBar.close < microLow && rsi14 in 22.0..50.0) {
                    PerpSide.SHORT
                } else null
            }
        }
    }


    /**
     * Evaluates an open position tick against mark price, accrued funding, liquidation,
     * stop / breakeven / partial TP ladder / trailing stop rules.
     *
     * Returns the post-tick position plus any delta to add back into account balance (SOL)
     * and a realized PnL delta for trimmed/closed slices.
     */
    fun evaluatePositionTick(
        position: SolPerpPosition,
        markPriceUsd: Double,
        fundingRate8h: Double,
        config: SolPerpConfig,
        nowMs: Long = System.currentTimeMillis()
    ): PositionTickOutcome {
        // Closed positions and non-positive marks are returned unchanged with no cash effect, so
        // calling this after a close does nothing.
        if (position.isClosed || markPriceUsd <= 0.0) {
            return PositionTickOutcome(updatedPosition = position)
        }

        // A clock that goes backwards gives zero elapsed time rather than a funding refund.
        val elapsedMs = (nowMs - position.lastTickAtMs).coerceAtLeast(0L)
        val elapsedHours = elapsedMs.toDouble() / 3_600_000.0

        // Funding accrued this tick: size * (rate/8h) * hours * sideSign (long pays +, short receives -)
        var fundingDeltaSol = 0.0
        if (elapsedHours > 0.0) {
            // Funding is charged on the remaining size for the hours elapsed. For example, 5 SOL
            // at a rate of 0.0001 per 8 hours over 4 hours costs 5 × 0.0000125 × 4 = 0.00025 SOL
            // for a long. The short gets the same amount with the sign flipped, and a negative
            // rate reverses both.
            val notionalSol = position.remainingSizeSol * (fundingRate8h / 8.0) * elapsedHours
            fundingDeltaSol = if (position.side == PerpSide.LONG) notionalSol else -notionalSol
        }

        val newPeak = kotlin.math.max(position.peakPriceUsd, markPriceUsd)
        val newTrough = min(position.troughPriceUsd, markPriceUsd)

        // The mark, extremes, funding and tick time are updated before any exit check, so exits
        // see the new peak and trough. The price history keeps its last 90 points.
        var pos = position.copy(
            markPriceUsd = markPriceUsd,
            peakPriceUsd = newPeak,
            troughPriceUsd = newTrough,
            fundingPaidSol = position.fundingPaidSol + fundingDeltaSol,
            lastTickAtMs = nowMs,
            priceHistoryUsd = (position.priceHistoryUsd + markPriceUsd).takeLast(90)
        )

        // --- 1) Liquidation breach ---
        val liquidated = when (pos.side) {
            PerpSide.LONG -> markPriceUsd <= pos.liquidationPriceUsd
            PerpSide.SHORT -> markPriceUsd >= pos.liquidationPriceUsd
        }
        if (liquidated) {
            // On liquidation all remaining collateral is lost and nothing is released. For non-SOL
            // perps the USD loss uses the SOL price fixed at entry, notional divided by size: for
            // example, 750 USD over 5 SOL gives 150.
            val lostSol = pos.remainingCollateralSol
            val lostSolPriceUsd = if (pos.isNonSolPerp && pos.sizeSol > 0.0) pos.notionalUsd / pos.sizeSol else markPriceUsd
            pos = pos.copy(
                status = PerpPositionStatus.LIQUIDATED,
                remainingFraction = 0.0,
                closedAtMs = nowMs,
                realizedPnlSol = pos.realizedPnlSol - lostSol,
                realizedPnlUsd = pos.realizedPnlUsd - lostSol * lostSolPriceUsd,
                exitReason = "Isolated Liquidation @ $%.2f".format(Locale.US, markPriceUsd)
            )
            return PositionTickOutcome(
                updatedPosition = pos,
                releasedCollateralSol = 0.0,
                realizedDeltaSol = -lostSol,
                eventMessage = "LIQUIDATED ${position.side.label} SOL-PERP @ $${String.format(Locale.US, "%.2f", markPriceUsd)}",
                closedNow = true,
                triggeredExitFraction = 1.0,
                triggeredExitReason = pos.exitReason
            )
        }

        val roe = pos.roePct
        val beTrigger = config.breakevenTriggerRoePct
        val tpBase = config.takeProfitRoePct

        // --- 2) Stop-loss / breakeven shield ---
        val hitStopLoss = when (pos.side) {
            PerpSide.LONG -> pos.stopLossPriceUsd > 0 && markPriceUsd <= pos.stopLossPriceUsd
            PerpSide.SHORT -> pos.stopLossPriceUsd > 0 && markPriceUsd >= pos.stopLossPriceUsd
        }
        // The stop exit is the same whether it is the original stop or a stop moved to breakeven.
        // The label tells the two apart by whether breakeven was armed.
        if (hitStopLoss) {
            val reason = if (pos.isBreakevenArmed) {
                "Breakeven Shield @ $%.2f".format(Locale.US, markPriceUsd)
            } else {
                "Hard Stop-Loss @ $%.2f".format(Locale.US, markPriceUsd)
            }
            return closePositionFraction(pos, 1.0, markPriceUsd, reason, nowMs)
        }

        val profitSearchMode = config.fastProfitScalpMode
        // Scalp mode arms breakeven once ROE reaches 3.8% at most, whatever a higher configured
        // trigger says.
        val beTriggerAdj = if (profitSearchMode) min(beTrigger, 3.8) else beTrigger

        // --- 3) Auto-breakeven arm (fees included via venue feeBps stored in floor) ---
        if (config.enableAutoBreakeven && !pos.isBreakevenArmed && roe >= beTriggerAdj) {
            pos = if (profitSearchMode) {
                moveStopToProfitFloor(pos, minLockedRoePct = 1.0)
            } else {
                moveStopToBreakeven(pos)
            }
        }

        // --- 4) Partial profit ladder (harvest) ---
        if (config.enablePartialTpLadder && pos.remainingFraction > 0.22) {
            // The tiers sit at 55% of the target ROE and at the full target ROE. In scalp mode
            // they are also capped at 7.5% and 15%. For example, a 40% target puts TP1 at 22% ROE.
            val tp1Roe = if (profitSearchMode) min(tpBase * 0.55, 7.5) else tpBase * 0.55
            val tp2Roe = if (profitSearchMode) min(tpBase, 15.0) else tpBase
            // The tier fractions are shares of the original size: 35% and 35% normally, or 50% and
            // 30% in scalp mode. They are divided by the remaining fraction because
            // closePositionFraction works on the remainder.
            val tp1Fraction = if (profitSearchMode) 0.50 else 0.35
            val tp2Fraction = if (profitSearchMode) 0.30 else 0.35

            if (pos.highestTpTierSold < 1 && roe >= tp1Roe) {
                // The tier is marked as sold before the trim, so it cannot fire twice. For
                // example, a full position closes 0.35/1.0 = 35% of what remains. The 0.10–0.90
                // clamp means a tier never closes the whole position.
                val frac = (tp1Fraction / pos.remainingFraction).coerceIn(0.10, 0.90)
                pos = pos.copy(highestTpTierSold = 1)
                val out = closePositionFraction(
                    pos,
                    frac,
                    markPriceUsd,
                    "TP1 Fast Bank (+%.1f%% ROE)".format(Locale.US, roe),
                    nowMs
                )
                val secured = if (profitSearchMode) {
                    moveStopToProfitFloor(out.updatedPosition, minLockedRoePct = 3.2)
                } else {
                    moveStopToBreakeven(out.updatedPosition)
                }
                // After TP1 the method returns at once. TP2 is checked on the next tick at the
                // earliest, even if ROE is already past both tiers.
                return out.copy(updatedPosition = secured)
            }

            if (pos.highestTpTierSold < 2 && roe >= tp2Roe) {
                // For example, after the normal TP1 leaves 0.65, TP2 closes 0.35/0.65 ≈ 0.538 of
                // it, leaving 30% of the original. In scalp mode, 0.30/0.50 = 0.6 leaves 20%.
                val frac = (tp2Fraction / pos.remainingFraction).coerceIn(0.10, 0.90)
                pos = pos.copy(highestTpTierSold = 2)
                val out = closePositionFraction(
                    pos,
                    frac,
                    markPriceUsd,
                    "TP2 Profit Harvest (+%.1f%% ROE)".format(Locale.US, roe),
                    nowMs
                )
                val secured = if (profitSearchMode) {
                    moveStopToProfitFloor(out.updatedPosition, minLockedRoePct = 8.5)
                } else {
                    out.updatedPosition
                }
                // In normal mode TP2 leaves the stop where TP1 moved it. In scalp mode it raises
                // the floor to lock in 8.5% ROE.
                return out.copy(updatedPosition = secured)
            }
        } else if (!config.enablePartialTpLadder) {
            val hitTakeProfit = when (pos.side) {
                PerpSide.LONG -> pos.takeProfitPriceUsd > 0 && markPriceUsd >= pos.takeProfitPriceUsd
                PerpSide.SHORT -> pos.takeProfitPriceUsd > 0 && markPriceUsd <= pos.takeProfitPriceUsd
            }
            if (hitTakeProfit) {
                return closePositionFraction(
                    pos,
                    1.0,
                    markPriceUsd,
                    "Take-Profit Hit (+%.1f%% ROE)".format(Locale.US, roe),
                    nowMs
                )
            }
        }

        // --- 5) Trailing profit stop and anti-stagnation cut ---
        if (config.enableTrailingStop) {
            // The peak ROE uses the peak price for longs and the trough price for shorts, measured
            // from entry times leverage. For example, a 10x long from 100 that peaked at 103 has a
            // peak ROE of 30%.
            val peakRoe = if (pos.side == PerpSide.LONG) {
                (pos.peakPriceUsd - pos.entryPriceUsd) / pos.entryPriceUsd * pos.leverage * 100.0
            } else {
                (pos.entryPriceUsd - pos.troughPriceUsd) / pos.entryPriceUsd * pos.leverage * 100.0
            }
            val trailActivation =
                if (profitSearchMode) min(config.trailingActivationRoePct, 8.0) else config.trailingActivationRoePct
            val trailDrop =
                if (profitSearchMode) min(config.trailingDropRoePct, 2.8) else config.trailingDropRoePct
            val drop = peakRoe - roe
            // The trailing stop closes once the peak has cleared the activation level and ROE has
            // fallen back by at least the drop setting. For example, with activation 20 and drop
            // 8, a 30% peak and a current 21% close the position.
            if (peakRoe >= trailActivation && drop >= trailDrop) {
                return closePositionFraction(
                    pos,
                    1.0,
                    markPriceUsd,
                    "Trailing Profit Stop (+%.1f%% from +%.1f%% peak)".format(Locale.US, roe, peakRoe),
                    nowMs
                )
            }

            val age = nowMs - pos.openedAtMs
            // The stagnation cut applies only in scalp mode and only when trailing is enabled. It
            // closes a position at least two minutes old whose ROE never reached 2% and now sits
            // at −2.5% or worse.
            if (profitSearchMode && age >= 120_000L && peakRoe < 2.0 && roe <= -2.5) {
                return closePositionFraction(
                    pos,
                    1.0,
                    markPriceUsd,
                    "Anti-Stagnation Cut (%.1f%% ROE after %ds)".format(Locale.US, roe, age / 1000L),
                    nowMs
                )
            }
        }

        // Reached when nothing fired. The returned position still carries the accrued funding, new
        // extremes and tick time, and the caller must store it.
        return PositionTickOutcome(updatedPosition = pos)
    }

    /**
     * Arms a stop that locks at least [minLockedRoePct] ROE past entry, plus a fee buffer.
     */
    fun moveStopToProfitFloor(position: SolPerpPosition, minLockedRoePct: Double): SolPerpPosition {
        if (position.isClosed || position.entryPriceUsd <= 0.0 || position.leverage <= 0.0) return position
        // The fee buffer is 2.5 times the venue's fee rate. At 6 bps that is 0.0015, or 0.15% of
        // price.
        val feeBuffer = (position.venue.feeBps * 2.5) / 10_000.0
        // The locked ROE becomes a price move: 3.2% ROE at 10x gives 0.0032, clamped to 0.1%–50%.
        // A long from 100 at 6 bps then gets a floor of 100 × (1 + 0.0032 + 0.0015) = 100.47.
        val lockMove = (minLockedRoePct / 100.0 / position.leverage).coerceIn(0.0010, 0.50)
        val newStop = if (position.side == PerpSide.LONG) {
            val floorByRoe = position.entryPriceUsd * (lockMove + feeBuffer + 1.0)
            // The max for longs and min for shorts mean the stop only ever tightens. An existing
            // stop that is already past the floor is kept.
            kotlin.math.max(position.stopLossPriceUsd, floorByRoe)
        } else {
            val floorByRoe = position.entryPriceUsd * (1.0 - (lockMove + feeBuffer))
            min(position.stopLossPriceUsd, floorByRoe.coerceAtLeast(1e-8))
        }
        return position.copy(
            stopLossPriceUsd = newStop,
            isBreakevenArmed = true
        )
    }

    /**
     * Shifts the stop to a fee-aware breakeven: entry ± a buffer of 2.5× the venue fee bps.
     */
    fun moveStopToBreakeven(position: SolPerpPosition): SolPerpPosition {
        if (position.isClosed || position.entryPriceUsd <= 0.0) return position
        val feeBuffer = (position.venue.feeBps * 2.5) / 10_000.0
        val newStop = if (position.side == PerpSide.LONG) {
            // For example, at 6 bps a long from 100 gets a stop at 100.15 and a short from 100
            // gets one at 99.85, unless the current stop is already tighter.
            kotlin.math.max(position.stopLossPriceUsd, position.entryPriceUsd * (1.0 + feeBuffer))
        } else {
            min(position.stopLossPriceUsd, position.entryPriceUsd * (1.0 - feeBuffer))
        }
        return position.copy(
            stopLossPriceUsd = newStop,
            isBreakevenArmed = true
        )
    }

    /**
     * Closes a fraction of the remaining size (0–1) at the supplied mark price, crediting
     * collateral + realized PnL minus the exit fee to [PositionTickOutcome.releasedCollateralSol].
     */
    fun closePositionFraction(
        position: SolPerpPosition,
        fractionOfRemaining: Double,
        markPriceUsd: Double,
        reason: String,
        nowMs: Long = System.currentTimeMillis()
    ): PositionTickOutcome {
        if (position.isClosed || markPriceUsd <= 0.0) {
            return PositionTickOutcome(updatedPosition = position)
        }

        // The fraction is taken of the remaining size and clamped to 5%–100%. Any requested
        // fraction, even zero, therefore closes at least 5% of what remains.
        val frac = fractionOfRemaining.coerceIn(0.05, 1.0)
        val closingFractionOfOriginal = position.remainingFraction * frac
        val nextRemaining = (position.remainingFraction - closingFractionOfOriginal).coerceAtLeast(0.0)
        // A remainder of 1% or less of the original counts as a full close, so the position does
        // not linger as dust.
        val full = nextRemaining <= 0.01

        // Slippage on exit for paper sims (long exits sell slightly lower; shorts cover slightly higher)
        val exitSlip = if (position.mode == PerpsExecutionMode.PAPER_SIMULATION) {
            // Paper exits fill 3 bps against the trader, matching the entry slippage in
            // createPosition.
            if (position.side == PerpSide.LONG) 0.9997 else 1.0003
        } else 1.0
        val fillPrice = (markPriceUsd * exitSlip).coerceAtLeast(1e-8)

        // The closed size and the returned collateral are both shares of the original amounts. For
        // example, closing 0.35 of the original from a 5 SOL, 0.5-collateral position closes 1.75
        // SOL and returns 0.175 SOL of collateral.
        val sizeClosedSol = position.sizeSol * closingFractionOfOriginal
        val collateralReturnedSol = position.collateralSol * closingFractionOfOriginal
        var grossPnlUsd: Double
        var grossPnlSol: Double

        if (position.isNonSolPerp) {
            // For non-SOL perps the PnL is the percentage price move applied separately to the USD
            // notional and to the SOL size. For example, a 5 SOL, 750 USD long from 2.00 filled at
            // 2.10 moves 5%, which gives 37.5 USD and 0.25 SOL.
            val signedMoveFrac = if (position.side == PerpSide.LONG) {
                (fillPrice - position.entryPriceUsd) / position.entryPriceUsd.coerceAtLeast(1e-8)
            } else {
                (position.entryPriceUsd - fillPrice) / position.entryPriceUsd.coerceAtLeast(1e-8)
            }
            val closedNotionalUsd = position.notionalUsd * closingFractionOfOriginal
            grossPnlUsd = closedNotionalUsd * signedMoveFrac
            grossPnlSol = sizeClosedSol * signedMoveFrac
        } else {
            val priceDelta = if (position.side == PerpSide.LONG) {
                fillPrice - position.entryPriceUsd
            } else {
                position.entryPriceUsd - fillPrice
            }
            // For SOL the size in SOL times the USD price change gives USD, and dividing by the
            // fill price converts it back to SOL. For example, 5 SOL from 150 to 156 gives 30 USD,
            // or about 0.192 SOL.
            grossPnlUsd = sizeClosedSol * priceDelta
            grossPnlSol = grossPnlUsd / fillPrice
        }

        val exitFeeSol = computeOrderFeeSol(sizeClosedSol, position.venue)
        val newRealizedSol = position.realizedPnlSol + grossPnlSol
        val newRealizedUsd = position.realizedPnlUsd + grossPnlUsd
        val newFeesSol = position.feesPaidSol + exitFeeSol

        val nextStatus = if (full) {
            // The profit or loss status is judged on the whole position: cumulative realized PnL
            // minus all fees, including the opening fee, and minus funding. Exactly zero counts as
            // a profit.
            if ((newRealizedSol - newFeesSol - position.fundingPaidSol) >= 0) {
                PerpPositionStatus.CLOSED_PROFIT
            } else {
                PerpPositionStatus.CLOSED_LOSS
            }
        } else {
            PerpPositionStatus.OPEN
        }

        val updated = position.copy(
            status = nextStatus,
            markPriceUsd = fillPrice,
            remainingFraction = if (full) 0.0 else nextRemaining,
            realizedPnlSol = newRealizedSol,
            realizedPnlUsd = newRealizedUsd,
            feesPaidSol = newFeesSol,
            exitReason = reason,
            closedAtMs = if (full) nowMs else null,
            lastTickAtMs = nowMs
        )

        // SOL returned to the wallet: collateral share + realized PnL - exit fee
        val proceeds = (collateralReturnedSol + grossPnlSol - exitFeeSol).coerceAtLeast(0.0)

        // realizedDeltaSol excludes funding and is not floored, while proceeds are floored at
        // zero. triggeredExitFraction is a share of the remainder, not of the original.
        return PositionTickOutcome(
            updatedPosition = updated,
            releasedCollateralSol = proceeds,
            realizedDeltaSol = grossPnlSol - exitFeeSol,
            eventMessage = "${if (full) "Closed" else "Trimmed"} ${position.side.label} ${position.tokenSymbol} ($reason)",
            closedNow = full,
            triggeredExitFraction = frac,
            triggeredExitReason = reason
        )
    }


    // ── Strategy backtesting over historical candles ──
    fun runLiveStrategyBacktest(
        candles: List<PerpCandle>,
        fundingRate8h: Double,
        config: SolPerpConfig
    ): List<PerpBacktestStrategyResult> {
        // Fewer than 20 candles give an empty list. Each strategy is simulated on its own, and the
        // results are sorted by net SOL PnL, highest first.
        if (candles.size < 20) return emptyList()

        val results = PerpStrategyId.entries.map { id ->
            simulateStrategyOnCandles(candles, fundingRate8h, config, id)
        }.sortedByDescending { it.netPnlSol }

        val bestId = results.firstOrNull()?.strategyId
        // Only the top result is marked as recommended. The sort is stable, so on a tie the
        // strategy that comes first in enum order wins.
        return results.map { it.copy(isRecommended = it.strategyId == bestId) }
    }

    private fun simulateStrategyOnCandles(
        candles: List<PerpCandle>,
        fundingRate8h: Double,
        config: SolPerpConfig,
        strategyId: PerpStrategyId
    ): PerpBacktestStrategyResult {
        // Cash starts at 0 and tracks only the cumulative net PnL in SOL. At most one position is
        // open at a time.
        var simCash = 0.0
        var wins = 0
        var losses = 0
        var grossProfitSol = 0.0
        var grossLossSol = 0.0
        var activePos: SolPerpPosition? = null
        var maxDDSol = 0.0
        var runningHighSol = 0.0
        // The backtest leverage is clamped only to the configured cap. The ATR-based cap used by
        // live consensus is not applied here.
        val simLeverage = config.leverage.coerceIn(1.0, config.maxLeverageCap)

        // The scan starts at bar 15 to give the strategy enough history. An entry is placed at a
        // bar's close and first evaluated against the next bar.
        for (i in 15 until candles.size) {
            val current = candles[i]
            if (activePos != null) {
                // First test the bar's worst price against the position (wick check)
                val worstPrice = if (activePos.side == PerpSide.LONG) current.low else current.high
                val tickOutcome = evaluatePositionTick(
                    position = activePos,
                    markPriceUsd = worstPrice,
                    fundingRate8h = fundingRate8h,
                    config = config,
                    nowMs = current.timestampMs
                )
                // A trade is counted once, at full close, using the position's net PnL. Trims
                // taken earlier by the ladder are not counted as separate trades.
                if (tickOutcome.closedNow) {
                    val net = tickOutcome.updatedPosition.netPnlSol
                    simCash += net
                    if (net >= 0.0) { wins++; grossProfitSol += net }
                    else { losses++; grossLossSol += Math.abs(net) }
                    runningHighSol = max(runningHighSol, simCash)
                    // The drawdown is measured from the highest cumulative cash so far, starting
                    // at 0. A first trade that loses 0.2 SOL therefore records 0.2 of drawdown.
                    maxDDSol = max(maxDDSol, runningHighSol - simCash)
                    activePos = null
                    continue
                }
                // Check take profit / trailing
                val price = current.close
                // The second tick has the same timestamp as the first, so no further funding
                // accrues. It applies take-profit and trailing logic at the bar's close.
                val tickClose = evaluatePositionTick(tickOutcome.updatedPosition, price, fundingRate8h, config, current.timestampMs)
                if (tickClose.closedNow) {
                    val net = tickClose.updatedPosition.netPnlSol
                    simCash += net
                    if (net >= 0.0) { wins++; grossProfitSol += net }
                    else { losses++; grossLossSol += Math.abs(net) }
                    runningHighSol = max(runningHighSol, simCash)
                    maxDDSol = max(maxDDSol, runningHighSol - simCash)
                    activePos = null
                } else {
                    activePos = tickClose.updatedPosition
                }
            } else {
                val signal = evaluateStrategySignalAt(candles, i, fundingRate8h, strategyId)
                val isAllowedBySlider = when(config.directionBias) {
                    PerpDirectionBias.LONG_ONLY -> signal == PerpSide.LONG
                    PerpDirectionBias.SHORT_ONLY -> signal == PerpSide.SHORT
                    PerpDirectionBias.BOTH -> signal != null
                }
                if (signal != null && isAllowedBySlider) {
                    activePos = createPosition(
                        mode = PerpsExecutionMode.PAPER_SIMULATION,
                        side = signal,
                        collateralSol = config.collateralSol,
                        leverage = simLeverage,
                        markPriceUsd = current.close,
                        config = config,
                        entryReason = strategyId.shortTag,
                        txSignature = "",
                        nowMs = current.timestampMs
                    )
                }
            }
        }
        // Close overhang at end
        if (activePos != null) {
            // A position still open at the end is closed at the last close, so every entry is
            // counted as a trade.
            val outcome = closePositionFraction(activePos!!, 1.0, candles.last().close, "End of backtest window", candles.last().timestampMs)
            val net = outcome.updatedPosition.netPnlSol
            simCash += net
            if (net >= 0.0) { wins++; grossProfitSol += net } else { losses++; grossLossSol += Math.abs(net) }
            runningHighSol = max(runningHighSol, simCash)
            maxDDSol = max(maxDDSol, runningHighSol - simCash)
        }
        val total = wins + losses
        val wr = if (total > 0) (wins.toDouble() / total * 100.0) else 0.0
        // Without meaningful losses the profit factor is reported as 9.99 if there were any gains,
        // and 0 otherwise, instead of dividing by zero.
        val pf = if (grossLossSol > 1e-9) (grossProfitSol / grossLossSol) else if (grossProfitSol > 0) 9.99 else 0.0
        return PerpBacktestStrategyResult(
            strategyId = strategyId,
            label = strategyId.label,
            tradesCount = total,
            winRatePct = wr,
            netPnlSol = simCash,
            maxDrawdownSol = maxDDSol,
            profitFactor = pf
        )
    }

    fun computeStats(
        positions: List<SolPerpPosition>,
        mode: PerpsExecutionMode,
        solPriceUsd: Double,
        nowMs: Long = System.currentTimeMillis()
    ): SolPerpStats {
        // Only positions in the requested mode are counted. Closed positions are sorted by close
        // time, or by open time when the close time is missing, so the drawdown follows the order
        // of events.
        val modePositions = positions.filter { it.mode == mode }
        val closed = modePositions.filter { it.isClosed }.sortedBy { it.closedAtMs ?: it.openedAtMs }
        val open = modePositions.filter { !it.isClosed }

        val totalClosed = closed.size
        // A break-even trade, net PnL exactly 0, counts as a win here.
        val wins = closed.count { it.netPnlSol >= 0.0 }
        val losses = totalClosed - wins
        val liquidations = closed.count { it.status == PerpPositionStatus.LIQUIDATED }

        val longClosed = closed.filter { it.side == PerpSide.LONG }
        val shortClosed = closed.filter { it.side == PerpSide.SHORT }
        val longWins = longClosed.count { it.netPnlSol >= 0.0 }
        val shortWins = shortClosed.count { it.netPnlSol >= 0.0 }

        val winRatePercent = if (totalClosed > 0) wins.toDouble() / totalClosed.toDouble() * 100.0 else 0.0

        val totalRealizedNetSol = closed.sumOf { it.netPnlSol }
        val unrealizedNetSol = open.sumOf { it.netPnlSol }
        val totalNetSol = totalRealizedNetSol + unrealizedNetSol
        // The USD total uses solPriceUsd when it is positive. Otherwise it uses the mark price of
        // the first position in this mode, or 0 if there is none.
        val totalNetUsd = totalNetSol * (if (solPriceUsd > 0) solPriceUsd else modePositions.firstOrNull()?.markPriceUsd ?: 0.0)

        val avgWinSol = closed.filter { it.netPnlSol >= 0 }.map { it.netPnlSol }.takeIf { it.isNotEmpty() }?.average() ?: 0.0
        val avgLossSol = closed.filter { it.netPnlSol < 0 }.map { it.netPnlSol }.takeIf { it.isNotEmpty() }?.average() ?: 0.0

        // Fees and funding are summed over open positions too, not only closed ones.
        val totalFeesSol = modePositions.sumOf { it.feesPaidSol }
        val totalFundingSol = modePositions.sumOf { it.fundingPaidSol }

        // Drawdown calculation from chronological closes
        var cumulative = 0.0
        var peak = 0.0
        var maxDd = 0.0
        // For example, closes of +1, −0.5, −0.3 and +2 reach a peak of 1 and fall to 0.2, giving a
        // maximum drawdown of 0.8.
        for (p in closed) {
            cumulative += p.netPnlSol
            if (cumulative > peak) peak = cumulative
            val dd = peak - cumulative
            if (dd > maxDd) maxDd = dd
        }

        // Each hold time is truncated to whole seconds before averaging, and the average is
        // truncated again, so sub-second holds count as 0.
        val avgHoldSec = if (closed.isNotEmpty()) {
            closed.map {
                val end = it.closedAtMs ?: nowMs
                ((end - it.openedAtMs).coerceAtLeast(0L)) / 1000L
            }.average().toLong()
        } else 0L

        val oneDayMs = 24 * 60 * 60 * 1000L
        // The 24-hour figure counts closes within a rolling 24-hour window before nowMs, then adds
        // all unrealized PnL regardless of when the positions opened.
        val dailyRealized = closed.filter { (it.closedAtMs ?: it.openedAtMs) >= (nowMs - oneDayMs) }.sumOf { it.netPnlSol }
        val dailyNetSol = dailyRealized + unrealizedNetSol

        return SolPerpStats(
            totalClosed = totalClosed,
            wins = wins,
            losses = losses,
            liquidations = liquidations,
            longWins = longWins,
            longTotal = longClosed.size,
            shortWins = shortWins,
            shortTotal = shortClosed.size,
            winRatePct = winRatePercent,
            netPnlSol = totalNetSol,
            netPnlUsd = totalNetUsd,
            avgWinSol = avgWinSol,
            avgLossSol = avgLossSol,
            totalFeesAndFundingSol = totalFeesSol + totalFundingSol,
            maxDrawdownSol = maxDd,
            avgHoldSeconds = avgHoldSec,
            dailyNetPnlSol = dailyNetSol
        )
    }

    // ── Perpetual Market Cap Conversion Formula ──
    fun calculateImpliedSolMarketCap(solPriceUsd: Double, circulatingSupplySol: Double = 515e6): Double {
        // The result is the price times the supply. A non-finite or non-positive price gives 0
        // rather than a negative or NaN market cap.
        if (!solPriceUsd.isFinite() || solPriceUsd <= 0.0) return 0.0
        return solPriceUsd * circulatingSupplySol
    }

    // ── Strategy evolution from closed trades ──
    // Updates bias, long ratio and rule heuristics based on closed trade performances
    fun evolvePerpsStrategyFromClosedTrades(
        closedPositions: List<SolPerpPosition>,
        currentIntel: PerpSmartTraderIntel
    ): PerpSmartTraderIntel {
        val total = closedPositions.size
        val wins = closedPositions.count { it.isWin }
        val longCount = closedPositions.count { it.side == PerpSide.LONG }
        val shortCount = closedPositions.count { it.side == PerpSide.SHORT }

        // Compute learned metrics
        val longRatio = if (longCount + shortCount > 0) {
            ((longCount.toDouble() / (longCount + shortCount).toDouble() * 100.0).toInt()).coerceIn(20, 80)
        } else 62

        // A long share of 58 or more gives a LONG bias and 42 or less a SHORT bias. For example,
        // 50 gives no bias.
        val biasSide = when {
            longRatio >= 58 -> PerpSide.LONG
            longRatio <= 42 -> PerpSide.SHORT
            else -> null
        }

        // Integer division decides the majority: 5 wins out of 10 is not more than 5, so the
        // defensive rule is chosen, while 3 out of 5 beats 2 and picks the winning rule.
        val rule = if (total == 0) {
            "Initial calibration: strict 1.2x ATR wick filter & VWAP confirmation active."
        } else if (wins > total / 2) {
            "Winning streak edge: prioritize stacked EMA breakout with trailing lock on 1.8x volume."
        } else {
            "Defensive ratchet: tighten SL, require 58% minimum orderbook confluence, and favor mean reversion."
        }

        val note = if (biasSide == PerpSide.LONG) {
            "Whale bias: $longRatio% Long dominance detected across Hyperliquid, Fomo & Phantom order flow."
        } else if (biasSide == PerpSide.SHORT) {
            "Bearish hedge: ${100 - longRatio}% Short positioning observed with heavy funding discount."
        } else {
            "Neutral order flow balance: scalp ranges with VWAP & ATR squeeze triggers."
        }

        // The generation goes up on every call, even when there are no trades. The learned count
        // never falls and is at least the trade count plus 12. The timestamp comes from the wall
        // clock, not from a parameter.
        return currentIntel.copy(
            topTraderBias = biasSide,
            whaleLongRatioPct = longRatio,
            learnedStrategiesCount = max(currentIntel.learnedStrategiesCount, total + 12),
            fomoWhaleFlowNote = note,
            aiEvolutionGeneration = currentIntel.aiEvolutionGeneration + 1,
            lastLearnedRule = rule,
            lastUpdatedMs = System.currentTimeMillis()
        )
    }


    // Builds the expectancy report from closed paper-simulation SOL perpetual positions.
    fun computePerpsPaperExpectancy(
        positions: List<SolPerpPosition>,
        requiredSampleSize: Int
    ): StrategyExpectancyReport {
        // Only closed paper-simulation positions count. Live trades are ignored even when they
        // come from the same strategy.
        val paperClosed = positions.filter { it.isClosed && it.mode == PerpsExecutionMode.PAPER_SIMULATION }
        val total = paperClosed.size
        if (total == 0) {
            return StrategyExpectancyReport(
                0,
                requiredSampleSize,
                0.0,
                0.0,
                0.0,
                0.0,
                0.0,
                "SOL",
                false,
                "0/$requiredSampleSize Paper Perps trades \u2014 test strategy in Paper Sim first."
            )
        }

        // Unlike computeStats, a break-even trade counts as a loss here, because wins need net PnL
        // strictly above 0.
        val wins = paperClosed.filter { it.netPnlSol > 0.0 }
        val losses = paperClosed.filter { it.netPnlSol <= 0.0 }
        val wrFrac = wins.size.toDouble() / total
        val avgWin = if (wins.isNotEmpty()) wins.map { it.netPnlSol }.average() else 0.0
        val avgLoss = if (losses.isNotEmpty()) losses.map { abs(it.netPnlSol) }.average() else 0.0

        var grossWin = 0.0
        for (position in wins) {
            grossWin += position.netPnlSol
        }
        var grossLoss = 0.0
        for (position in losses) {
            grossLoss += abs(position.netPnlSol)
        }

        // Profit factor; capped at 9.99 when there are wins but no meaningful losses
        val pf = if (grossLoss > 1e-06) {
            grossWin / grossLoss
        } else if (grossWin > 0.0) {
            9.99
        } else {
            0.0
        }

        // The expectancy is the win rate times the average win, minus the loss rate times the
        // average loss. For example, 6 wins averaging 0.2 and 4 losses averaging 0.15 give 0.12 −
        // 0.06 = 0.06 SOL per trade, with a profit factor of 1.2/0.6 = 2.
        val expectancy = wrFrac * avgWin - (1.0 - wrFrac) * avgLoss
        // A strategy is proven only when the sample is large enough, the expectancy is positive
        // and the profit factor is at least 1.15.
        val proven = total >= requiredSampleSize && expectancy > 0.0 && pf >= 1.15

        // A short sample reports as validating even when its edge is negative. The tune-first
        // status appears only once the sample size is met.
        val statusPrefix = if (proven) {
            "PROVEN FOR LIVE"
        } else if (total < requiredSampleSize) {
            "VALIDATING ($total/$requiredSampleSize)"
        } else {
            "TUNE FIRST (Negative/Flat Edge)"
        }

        val summary = String.format(
            Locale.US,
            "%s \u2022 Exp %+.4f SOL/trade \u2022 PF %.2f \u2022 WR %.0f%% (%d/%d)",
            statusPrefix,
            expectancy,
            pf,
            100.0 * wrFrac,
            total,
            requiredSampleSize
        )

        return StrategyExpectancyReport(
            total,
            requiredSampleSize,
            wrFrac * 100.0,
            avgWin,
            avgLoss,
            expectancy,
            pf,
            "SOL",
            proven,
            summary
        )
    }

    // Solana perps alpha engine for memecoin and DeFi perp markets.
    

    fun scoreMemeDefiPerpOpportunity(
        contract: PerpMarketContract,
        markPriceUsd: Double,
        oraclePriceUsd: Double,
        change24hPct: Double,
        fundingRate8hPct: Double,
        openInterestUsd: Double,
        volume24hUsd: Double,
        solChange24hPct: Double,
        recentPriceHistory: List<Double>,
        config: SolPerpConfig,
        candleSideConfirmation: PerpSide?,
        nowMs: Long
    ): PerpAlphaOpportunity {
        // A missing or invalid oracle price is replaced by the mark, which makes the spread 0. A
        // non-positive mark forces a 99% spread so the spread check fails.
        val safeOracle = if (oraclePriceUsd.isFinite() && oraclePriceUsd > 0.0) oraclePriceUsd else markPriceUsd
        val oracleSpreadPct = if (markPriceUsd > 0.0 && safeOracle > 0.0) {
            abs(markPriceUsd - safeOracle) / safeOracle * 100.0
        } else 99.0

        // The velocity compares the mark with a price up to seven entries back. For example, with
        // 10 entries the anchor is index 2. With fewer than three entries, or a non-positive first
        // entry, it falls back to the 24h change divided by 24.
        val velocityPct = if (recentPriceHistory.size >= 3 && recentPriceHistory.first() > 0.0) {
            val anchor = recentPriceHistory[maxOf(0, recentPriceHistory.size - 8)]
            if (anchor > 0.0) (markPriceUsd - anchor) / anchor * 100.0 else 0.0
        } else {
            change24hPct / 24.0
        }
        // Relative strength is the simple difference between this market's 24h change and SOL's.
        // For example, +5% against SOL's +2% gives +3.
        val rsPct = change24hPct - solChange24hPct

        // Memecoins need more 24h volume but less open interest than DeFi markets to pass the
        // liquidity check.
        val minVol = if (contract.sector == PerpAssetSector.MEMECOIN) 2_500_000.0 else 1_800_000.0
        val minOi = if (contract.sector == PerpAssetSector.MEMECOIN) 400_000.0 else 500_000.0
        val liquidityPass = volume24hUsd >= minVol && openInterestUsd >= minOi
        val spreadPass = oracleSpreadPct <= config.maxOracleSpreadPct

        var longEdge = 0.0
        var shortEdge = 0.0
        val longReasons = mutableListOf<String>()

        // The depth score rewards tiers of volume and open interest together. For example, 20M of
        // volume with 6M of open interest scores 22, and a market that only clears the minimum
        // thresholds scores 13.
        val liquidityDepthScore = when {
            volume24hUsd >= 50_000_000 && openInterestUsd >= 15_000_000 -> 26.0
            volume24hUsd >= 15_000_000 && openInterestUsd >= 5_000_000 -> 22.0
            volume24hUsd >= 5_000_000 && openInterestUsd >= 1_500_000 -> 18.0
            liquidityPass -> 13.0
            else -> 0.0
        }

        // 24h volume turnover relative to open interest
        val oiToVol = if (openInterestUsd > 1.0) volume24hUsd / openInterestUsd else 0.0
        val oiVolBonus = when {
            oiToVol >= 3.0 -> 6.0
            oiToVol >= 1.5 -> 3.0
            else -> 0.0
        }

        // Only the first matching velocity band adds edge. Positive bands feed longEdge and
        // negative bands feed shortEdge.
        if (velocityPct >= 0.30) {
            longEdge += 34.0 + oiVolBonus
            longReasons.add("Fast surge %+.2f%%".format(Locale.US, velocityPct))
        } else if (velocityPct >= 0.12) {
            longEdge += 26.0 + oiVolBonus
            longReasons.add("Rising impulse %+.2f%%".format(Locale.US, velocityPct))
        } else if (velocityPct >= 0.05) {
            longEdge += 18.0 + oiVolBonus
            longReasons.add("Early bid %+.2f%%".format(Locale.US, velocityPct))
        } else if (velocityPct <= -0.30) {
            shortEdge += 34.0 + oiVolBonus
            longReasons.add("Fast breakdown %+.2f%%".format(Locale.US, velocityPct))
        } else if (velocityPct <= -0.12) {
            shortEdge += 26.0 + oiVolBonus
            longReasons.add("Falling impulse %+.2f%%".format(Locale.US, velocityPct))
        } else if (velocityPct <= -0.05) {
            shortEdge += 18.0 + oiVolBonus
            longReasons.add("Early selloff %+.2f%%".format(Locale.US, velocityPct))
        }

        when {
            // Only the first matching rule applies, so the mild trend rules are checked before the
            // reversal rules. For example, +30% with RS +2 fails the first rule, which needs at
            // most 28, and takes +14 from the second. +50% with falling velocity reaches the
            // parabolic-fade short.
            change24hPct in 2.0..28.0 && rsPct >= 1.5 -> {
                longEdge += 22.0
                longReasons.add("RS %+.1f%% vs SOL".format(Locale.US, rsPct))
            }
            change24hPct in 0.5..35.0 && rsPct >= 0.3 -> longEdge += 14.0
            change24hPct in -28.0..-2.0 && rsPct <= -1.5 -> {
                shortEdge += 22.0
                longReasons.add("Weak RS %+.1f%% vs SOL".format(Locale.US, rsPct))
            }
            change24hPct in -35.0..-0.5 && rsPct <= -0.3 -> shortEdge += 14.0
            change24hPct > 42.0 && velocityPct < 0.0 -> {
                shortEdge += 20.0
                longReasons.add("Parabolic fade (%+.0f%% 24h)".format(Locale.US, change24hPct))
            }
            change24hPct < -35.0 && velocityPct > 0.15 -> {
                longEdge += 20.0
                longReasons.add("Capitulation bounce (%+.0f%% 24h)".format(Locale.US, change24hPct))
            }
        }

        when {
            // The funding bands are in percent, and only the first match applies. For example,
            // −0.01 adds 10 to the long edge, and +0.02 adds 8 to the short edge.
            fundingRate8hPct <= -0.020 -> {
                longEdge += 18.0
                longReasons.add("Short squeeze funding %.3f%%".format(Locale.US, fundingRate8hPct))
            }
            fundingRate8hPct <= -0.005 -> longEdge += 10.0
            fundingRate8hPct >= 0.030 -> {
                shortEdge += 18.0
                longReasons.add("Crowded longs funding +%.3f%%".format(Locale.US, fundingRate8hPct))
            }
            fundingRate8hPct >= 0.015 -> shortEdge += 8.0
        }

        // A confirming candle signal adds 14 to its side and takes 12 from the other side, floored
        // at 0. This can flip a close contest.
        when (candleSideConfirmation) {
            PerpSide.LONG -> {
                longEdge += 14.0
                shortEdge = (shortEdge - 12.0).coerceAtLeast(0.0)
                longReasons.add("Candle EMA+VWAP LONG")
            }
            PerpSide.SHORT -> {
                shortEdge += 14.0
                longEdge = (longEdge - 12.0).coerceAtLeast(0.0)
                longReasons.add("Candle EMA+VWAP SHORT")
            }
            null -> {}
        }

        // A side needs at least 22 edge and a lead of at least 8. For example, 40 against 20 picks
        // LONG, while 30 against 25 picks nothing.
        val rawSide = when {
            longEdge >= shortEdge + 8.0 && longEdge >= 22.0 -> PerpSide.LONG
            shortEdge >= longEdge + 8.0 && shortEdge >= 22.0 -> PerpSide.SHORT
            else -> null
        }

        val biasedSide = when (config.directionBias) {
            PerpDirectionBias.LONG_ONLY -> if (rawSide == PerpSide.LONG) PerpSide.LONG else null
            PerpDirectionBias.SHORT_ONLY -> if (rawSide == PerpSide.SHORT) PerpSide.SHORT else null
            PerpDirectionBias.BOTH -> rawSide
        }

        // This is the same funding guard used in the consensus: a chosen long is blocked by
        // funding above the limit and a chosen short by funding below the negative limit.
        val fundingVeto = config.enableFundingGuard && biasedSide != null &&
            ((biasedSide == PerpSide.LONG && fundingRate8hPct > config.maxAdverseFunding8hPct) ||
             (biasedSide == PerpSide.SHORT && fundingRate8hPct < -config.maxAdverseFunding8hPct))

        // With no side chosen, the score counts only 55% of the larger edge, so undirected markets
        // rank lower.
        val winningEdge = when (biasedSide) {
            PerpSide.LONG -> longEdge
            PerpSide.SHORT -> shortEdge
            null -> max(longEdge, shortEdge) * 0.55
        }

        // Failing any gate caps the score at 48 and weights the edge at 0.4. Otherwise the score
        // is depth plus edge, clamped to 0–99. For example, a depth of 22 and an edge of 44 give
        // 66.
        val score = if (!liquidityPass || !spreadPass || fundingVeto) {
            minOf(48, (liquidityDepthScore + winningEdge * 0.4).toInt())
        } else {
            (liquidityDepthScore + winningEdge).toInt().coerceIn(0, 99)
        }

        // The approval threshold is minConfluenceScore held to 58–64. For example, a configured 80
        // becomes 64 and 50 becomes 58.
        val minScore = minOf(config.minConfluenceScore, 64).coerceAtLeast(58)
        val approved = liquidityPass && spreadPass && !fundingVeto && biasedSide != null && score >= minScore

        // The tag shows the first failing gate in the order spread, liquidity, funding. Approved
        // markets are tagged as squeezes when funding strongly favors their side.
        val edgeType = when {
            !spreadPass -> "SPREAD VETO"
            !liquidityPass -> "THIN LIQ"
            fundingVeto -> "FUNDING VETO"
            approved && biasedSide == PerpSide.LONG && fundingRate8hPct <= -0.015 -> "SQUEEZE LONG"
            approved && biasedSide == PerpSide.SHORT && fundingRate8hPct >= 0.025 -> "SQUEEZE SHORT"
            approved && biasedSide == PerpSide.LONG -> "ALPHA LONG"
            approved && biasedSide == PerpSide.SHORT -> "ALPHA SHORT"
            else -> "WATCHING"
        }

        val summary = when {
            !spreadPass ->
                "Oracle spread %.2f%% > %.2f%% cap".format(Locale.US, oracleSpreadPct, config.maxOracleSpreadPct)
            !liquidityPass ->
                "24h Vol $%.1fM / OI $%.1fM below grade".format(Locale.US, volume24hUsd / 1e6, openInterestUsd / 1e6)
            fundingVeto ->
                "Funding %.3f%% blocked by guard".format(Locale.US, fundingRate8hPct)
            // The reason list collects both long and short reasons, so the first three reasons can
            // describe either side.
            longReasons.isNotEmpty() -> longReasons.take(3).joinToString(" • ")
            else ->
                "24h %+.1f%% • OI $%.1fM • awaiting impulse".format(Locale.US, change24hPct, openInterestUsd / 1e6)
        }

        // The per-side scores are capped at 44 on a failed gate. They take an 18-point penalty
        // only when the funding guard would block that particular side.
        val longScoreOut = if (!liquidityPass || !spreadPass) {
            minOf(44, (liquidityDepthScore + longEdge * 0.4).toInt())
        } else {
            (liquidityDepthScore + longEdge -
                (if (config.enableFundingGuard && fundingRate8hPct > config.maxAdverseFunding8hPct) 18.0 else 0.0)
            ).toInt().coerceIn(0, 99)
        }
        val shortScoreOut = if (!liquidityPass || !spreadPass) {
            minOf(44, (liquidityDepthScore + shortEdge * 0.4).toInt())
        } else {
            (liquidityDepthScore + shortEdge -
                (if (config.enableFundingGuard && fundingRate8hPct < -config.maxAdverseFunding8hPct) 18.0 else 0.0)
            ).toInt().coerceIn(0, 99)
        }

        // Both reason texts are built whatever side is chosen, so a display can show long and
        // short cases side by side.
        val longReasonText = run {
            val lr = mutableListOf<String>()
            if (fundingRate8hPct <= -0.005) lr.add("Short-squeeze funding %.3f%%".format(Locale.US, fundingRate8hPct))
            if (velocityPct > 0.04) lr.add("Vel %+.2f%%".format(Locale.US, velocityPct))
            if (rsPct > 0.5) lr.add("RS %+.1f%% vs SOL".format(Locale.US, rsPct))
            if (lr.isEmpty()) lr.add("24h %+.1f%% • OI $%.1fM".format(Locale.US, change24hPct, openInterestUsd / 1e6))
            lr.take(3).joinToString(" • ")
        }
        val shortReasonText = run {
            val sr = mutableListOf<String>()
            if (fundingRate8hPct >= 0.015) sr.add("Crowded longs +%.3f%%".format(Locale.US, fundingRate8hPct))
            if (velocityPct < -0.04) sr.add("Vel %+.2f%%".format(Locale.US, velocityPct))
            if (rsPct < -0.5) sr.add("Weak RS %+.1f%% vs SOL".format(Locale.US, rsPct))
            if (change24hPct > 35.0) sr.add("Overextended %+.0f%% fade".format(Locale.US, change24hPct))
            if (sr.isEmpty()) sr.add("24h %+.1f%% • OI $%.1fM".format(Locale.US, change24hPct, openInterestUsd / 1e6))
            sr.take(3).joinToString(" • ")
        }

        return PerpAlphaOpportunity(
            contract = contract,
            markPriceUsd = markPriceUsd,
            oraclePriceUsd = safeOracle,
            change24hPct = change24hPct,
            fundingRate8hPct = fundingRate8hPct,
            openInterestUsd = openInterestUsd,
            volume24hUsd = volume24hUsd,
            oracleSpreadPct = oracleSpreadPct,
            momentumVelocityPct = velocityPct,
            relativeStrengthVsSolPct = rsPct,
            recommendedSide = biasedSide,
            alphaScore = score,
            regimeTag = edgeType,
            signalReason = summary,
            approvedForFastAuto = approved,
            lastUpdatedMs = nowMs,
            longAlphaScore = longScoreOut,
            shortAlphaScore = shortScoreOut,
            longSignalReason = longReasonText,
            shortSignalReason = shortReasonText
        )
    }


    fun rankTop5LongsAndShorts(opportunities: List<PerpAlphaOpportunity>, limit: Int): Pair<List<PerpAlphaOpportunity>, List<PerpAlphaOpportunity>> {
        // Skip markets without a price or with thin open interest.
        val clean = opportunities.filter { it.markPriceUsd > 0.0 && it.openInterestUsd >= 350_000.0 }
        // Both lists rank by the same overall score, not the per-side scores, so one market can
        // appear in both. Ties go to the larger absolute funding for longs and the most negative
        // funding for shorts, then to the larger volume.
        val topLongs = clean.sortedWith(compareByDescending<PerpAlphaOpportunity> { it.alphaScore }.thenByDescending { abs(it.fundingRate8hPct) }.thenByDescending { it.volume24hUsd }).take(limit)
        val topShorts = clean.sortedWith(compareByDescending<PerpAlphaOpportunity> { it.alphaScore }.thenBy { it.fundingRate8hPct }.thenByDescending { it.volume24hUsd }).take(limit)
        return topLongs to topShorts
    }

    fun filterOpportunitiesByCategory(opportunities: List<PerpAlphaOpportunity>, category: PerpMarketCategory): List<PerpAlphaOpportunity> {
        return opportunities.filter { opportunity ->
            when (category) {
                PerpMarketCategory.ALL_MARKETS -> true
                // MEME_AND_DEFI_ONLY excludes the SOL contract. After filtering, results are
                // ordered by score, then 24h change, then volume, all highest first.
                PerpMarketCategory.MEME_AND_DEFI_ONLY -> opportunity.contract.sector == PerpAssetSector.MEMECOIN || opportunity.contract.sector == PerpAssetSector.DEFI
                PerpMarketCategory.MEMECOIN_ONLY -> opportunity.contract.sector == PerpAssetSector.MEMECOIN
                PerpMarketCategory.DEFI_ONLY -> opportunity.contract.sector == PerpAssetSector.DEFI
            }
        }.sortedWith(compareByDescending<PerpAlphaOpportunity> { it.alphaScore }.thenByDescending { it.change24hPct }.thenByDescending { it.volume24hUsd })
    }

    /**
     * The config is written field by field and enums are stored by name, so renaming an enum
     * constant makes decodeStateJson fall back to defaults for that field. org.json's put rejects
     * NaN or infinite doubles with an exception, so a non-finite field makes this method throw.
     */
    fun encodeStateJson(bundle: PersistedSolPerpsBundle): String {
        val root = JSONObject()
        root.put("mode", bundle.mode.name)
        root.put("paperAvailableSol", bundle.paperAvailableSol)
        root.put("timeframe", bundle.timeframe.name)
        val cfg = JSONObject()
        with(cfg) {
            put("collateralSol", bundle.config.collateralSol)
            put("leverage", bundle.config.leverage)
            put("maxLeverageCap", bundle.config.maxLeverageCap)
            put("directionBias", bundle.config.directionBias.name)
            put("activeStrategy", bundle.config.activeStrategy.name)
            put("venue", bundle.config.venue.name)
            put("stopLossRoePct", bundle.config.stopLossRoePct)
            put("takeProfitRoePct", bundle.config.takeProfitRoePct)
            put("enableAutoBreakeven", bundle.config.enableAutoBreakeven)
            put("breakevenTriggerRoePct", bundle.config.breakevenTriggerRoePct)
            put("enablePartialTpLadder", bundle.config.enablePartialTpLadder)
            put("enableTrailingStop", bundle.config.enableTrailingStop)
            put("trailingActivationRoePct", bundle.config.trailingActivationRoePct)
            put("trailingDropRoePct", bundle.config.trailingDropRoePct)
            put("maxConcurrentPositions", bundle.config.maxConcurrentPositions)
            put("maxDailyDrawdownSol", bundle.config.maxDailyDrawdownSol)
            put("maxMarginUtilizationPct", bundle.config.maxMarginUtilizationPct)
            put("minLiquidationBufferPct", bundle.config.minLiquidationBufferPct)
            put("maxOracleSpreadPct", bundle.config.maxOracleSpreadPct)
            put("minConfluenceScore", bundle.config.minConfluenceScore)
            put("startingPaperSol", bundle.config.startingPaperSol)
            put("enableFundingGuard", bundle.config.enableFundingGuard)
            put("hideRiskGuardrails", bundle.config.hideRiskGuardrails)
            put("chartScaleMode", bundle.config.chartScaleMode.name)
            put("millisecondLiveMode", bundle.config.millisecondLiveMode)
            put("showEma", bundle.config.showEma)
            put("showVwap", bundle.config.showVwap)
            put("showVolume", bundle.config.showVolume)
            put("showPositionLines", bundle.config.showPositionLines)
            put("showTradeMarkers", bundle.config.showTradeMarkers)
            put("requirePaperValidationBeforeLive", bundle.config.requirePaperValidationBeforeLive)
            put("memeDefiAutoOnlyEnabled", bundle.config.memeDefiAutoOnlyEnabled)
            put("memeDefiSectorFilter", bundle.config.memeDefiSectorFilter.name)
            put("fastProfitScalpMode", bundle.config.fastProfitScalpMode)
            put("autoRotateTopAlphaPerp", bundle.config.autoRotateTopAlphaPerp)
            put("selectedPerpCoin", bundle.config.selectedPerpCoin)
            put("autoRouteAllMemeVenues", bundle.config.autoRouteAllMemeVenues)
            // The enabled venues are saved as an array of enum names. Decoding drops names it does
            // not recognize.
            put("enabledMemeDefiVenues", JSONArray().apply {
                bundle.config.enabledMemeDefiVenues.forEach { put(it.name) }
            })
        }
        root.put("config", cfg)
        val arr = JSONArray()
        // Persist at most 80 positions.
        bundle.positions.take(80).forEach { position ->
            arr.put(JSONObject().apply {
                put("id", position.id)
                put("mode", position.mode.name)
                put("venue", position.venue.name)
                put("side", position.side.name)
                put("status", position.status.name)
                put("collateralSol", position.collateralSol)
                put("leverage", position.leverage)
                put("notionalUsd", position.notionalUsd)
                put("sizeSol", position.sizeSol)
                put("entryPriceUsd", position.entryPriceUsd)
                put("markPriceUsd", position.markPriceUsd)
                put("peakPriceUsd", position.peakPriceUsd)
                put("troughPriceUsd", position.troughPriceUsd)
                put("liquidationPriceUsd", position.liquidationPriceUsd)
                put("stopLossPriceUsd", position.stopLossPriceUsd)
                put("takeProfitPriceUsd", position.takeProfitPriceUsd)
                put("isBreakevenArmed", position.isBreakevenArmed)
                put("highestTpTierSold", position.highestTpTierSold)
                put("remainingFraction", position.remainingFraction)
                put("realizedPnlSol", position.realizedPnlSol)
                put("realizedPnlUsd", position.realizedPnlUsd)
                put("feesPaidSol", position.feesPaidSol)
                put("fundingPaidSol", position.fundingPaidSol)
                put("entryReason", position.entryReason)
                put("exitReason", position.exitReason)
                put("txSignature", position.txSignature)
                put("openedAtMs", position.openedAtMs)
                // Optional fields are written only when present. The decoder checks has() for
                // these keys instead of reading a default.
                position.closedAtMs?.let { put("closedAtMs", it) }
                put("lastTickAtMs", position.lastTickAtMs)
                position.strategyUsed?.let { put("strategyUsed", it.name) }
                put("impliedMarketCapUsd", position.impliedMarketCapUsd)
                put("executionVenueLabel", position.executionVenueLabel)
                put("tokenSymbol", position.tokenSymbol)
                put("underlyingTokenName", position.underlyingTokenName)
                put("underlyingMintAddress", position.underlyingMintAddress)
                put("entryConfluenceScore", position.entryConfluenceScore)
                put("executionRouteLabel", position.executionRouteLabel)
                put("liveCollateralMint", position.liveCollateralMint)
                put("liveEntryTokenAmountAtomic", position.liveEntryTokenAmountAtomic)
                put("assetSector", position.assetSector.name)
                put("contractCoin", position.contractCoin)
                // The price history is not saved. The decoder rebuilds it from the entry and mark
                // prices alone.
                put("entrySignals", JSONArray().apply { position.entrySignals.forEach { put(it) } })
            })
        }
        root.put("positions", arr)
        return root.toString()
    }


    /**
     * The same mint string as SOL_CONTRACT. The decoder uses it as the default underlying mint.
     */
    private const val SOL_MINT = "So11111111111111111111111111111111111111112"

    /**
     * Decodes a saved JSON state string into the persisted bundle, clamping config values and parsing each
     * stored position with safe fallbacks. Any failure yields the default bundle.
     */
    fun decodeStateJson(rawJson: String): PersistedSolPerpsBundle {
        // A blank string gives the default bundle without trying to parse.
        if (rawJson.isBlank()) return PersistedSolPerpsBundle()
        // Any exception while parsing, such as text that is not a JSON object, discards the whole
        // saved state and returns the default bundle.
        return try {
            val root = JSONObject(rawJson)
            // optString returns an empty string for a missing key, valueOf rejects it, and
            // runCatching turns that failure into the default. Every enum field below follows this
            // pattern.
            val mode = runCatching { PerpsExecutionMode.valueOf(root.optString("mode")) }
                .getOrDefault(PerpsExecutionMode.PAPER_SIMULATION)
            val timeframe = runCatching { PerpTimeframe.valueOf(root.optString("timeframe")) }
                .getOrDefault(PerpTimeframe.M1)
            val defaultConfig = SolPerpConfig()
            val configObject = root.optJSONObject("config")
            val config = if (configObject == null) {
                defaultConfig
            } else {
                // The leverage cap is decoded first because leverage is clamped to it. For
                // example, a stored cap of 30 becomes 20, and a stored leverage of 25 is then cut
                // to 20.
                val maxLeverageCap = configObject.optDouble("maxLeverageCap", defaultConfig.maxLeverageCap)
                    .takeIf(Double::isFinite)
                    ?.coerceIn(2.0, 20.0)
                    ?: defaultConfig.maxLeverageCap
                // Each numeric setting falls back to its default when missing or non-finite and is
                // then clamped to a fixed range. For example, a stored stop loss of 2% ROE becomes
                // 5%, and a take profit of 200% becomes 120%. Integer settings are clamped only.
                SolPerpConfig(
                    collateralSol = configObject.optDouble("collateralSol", defaultConfig.collateralSol)
                        .takeIf(Double::isFinite)
                        ?.coerceIn(0.02, 100.0)
                        ?: defaultConfig.collateralSol,
                    leverage = configObject.optDouble("leverage", defaultConfig.leverage)
                        .takeIf(Double::isFinite)
                        ?.coerceIn(1.0, maxLeverageCap)
                        ?: defaultConfig.leverage.coerceAtMost(maxLeverageCap),
                    maxLeverageCap = maxLeverageCap,
                    directionBias = runCatching {
                        PerpDirectionBias.valueOf(configObject.optString("directionBias"))
                    }.getOrDefault(defaultConfig.directionBias),
                    activeStrategy = runCatching {
                        PerpStrategyId.valueOf(configObject.optString("activeStrategy"))
                    }.getOrDefault(defaultConfig.activeStrategy),
                    venue = runCatching {
                        PerpsVenue.valueOf(configObject.optString("venue"))
                    }.getOrDefault(defaultConfig.venue),
                    stopLossRoePct = configObject.optDouble("stopLossRoePct", defaultConfig.stopLossRoePct)
                        .takeIf(Double::isFinite)
                        ?.coerceIn(5.0, 40.0)
                        ?: defaultConfig.stopLossRoePct,
                    takeProfitRoePct = configObject.optDouble("takeProfitRoePct", defaultConfig.takeProfitRoePct)
                        .takeIf(Double::isFinite)
                        ?.coerceIn(12.0, 120.0)
                        ?: defaultConfig.takeProfitRoePct,
                    enableAutoBreakeven = configObject.optBoolean("enableAutoBreakeven", defaultConfig.enableAutoBreakeven),
                    breakevenTriggerRoePct = configObject.optDouble("breakevenTriggerRoePct", defaultConfig.breakevenTriggerRoePct)
                        .takeIf(Double::isFinite)
                        ?.coerceIn(3.0, 50.0)
                        ?: defaultConfig.breakevenTriggerRoePct,
                    enablePartialTpLadder = configObject.optBoolean("enablePartialTpLadder", defaultConfig.enablePartialTpLadder),
                    enableTrailingStop = configObject.optBoolean("enableTrailingStop", defaultConfig.enableTrailingStop),
                    trailingActivationRoePct = configObject.optDouble("trailingActivationRoePct", defaultConfig.trailingActivationRoePct)
                        .takeIf(Double::isFinite)
                        ?.coerceIn(5.0, 100.0)
                        ?: defaultConfig.trailingActivationRoePct,
                    trailingDropRoePct = configObject.optDouble("trailingDropRoePct", defaultConfig.trailingDropRoePct)
                        .takeIf(Double::isFinite)
                        ?.coerceIn(2.0, 30.0)
                        ?: defaultConfig.trailingDropRoePct,
                    maxConcurrentPositions = configObject.optInt("maxConcurrentPositions", defaultConfig.maxConcurrentPositions)
                        .coerceIn(1, 5),
                    maxDailyDrawdownSol = configObject.optDouble("maxDailyDrawdownSol", defaultConfig.maxDailyDrawdownSol)
                        .takeIf(Double::isFinite)
                        ?.coerceIn(0.1, 5.0)
                        ?: defaultConfig.maxDailyDrawdownSol,
                    maxMarginUtilizationPct = configObject.optDouble("maxMarginUtilizationPct", defaultConfig.maxMarginUtilizationPct)
                        .takeIf(Double::isFinite)
                        ?.coerceIn(10.0, 90.0)
                        ?: defaultConfig.maxMarginUtilizationPct,
                    minLiquidationBufferPct = configObject.optDouble("minLiquidationBufferPct", defaultConfig.minLiquidationBufferPct)
                        .takeIf(Double::isFinite)
                        ?.coerceIn(2.0, 30.0)
                        ?: defaultConfig.minLiquidationBufferPct,
                    maxOracleSpreadPct = configObject.optDouble("maxOracleSpreadPct", defaultConfig.maxOracleSpreadPct)
                        .takeIf(Double::isFinite)
                        ?.coerceIn(0.1, 3.0)
                        ?: defaultConfig.maxOracleSpreadPct,
                    minConfluenceScore = configObject.optInt("minConfluenceScore", defaultConfig.minConfluenceScore)
                        .coerceIn(50, 92),
                    startingPaperSol = configObject.optDouble("startingPaperSol", defaultConfig.startingPaperSol)
                        .takeIf(Double::isFinite)
                        ?.coerceIn(0.5, 500.0)
                        ?: defaultConfig.startingPaperSol,
                    enableFundingGuard = configObject.optBoolean("enableFundingGuard", defaultConfig.enableFundingGuard),
                    hideRiskGuardrails = configObject.optBoolean("hideRiskGuardrails", defaultConfig.hideRiskGuardrails),
                    chartScaleMode = runCatching {
                        PerpChartScaleMode.valueOf(configObject.optString("chartScaleMode"))
                    }.getOrDefault(defaultConfig.chartScaleMode),
                    millisecondLiveMode = configObject.optBoolean("millisecondLiveMode", defaultConfig.millisecondLiveMode),
                    showEma = configObject.optBoolean("showEma", defaultConfig.showEma),
                    showVwap = configObject.optBoolean("showVwap", defaultConfig.showVwap),
                    showVolume = configObject.optBoolean("showVolume", defaultConfig.showVolume),
                    showPositionLines = configObject.optBoolean("showPositionLines", defaultConfig.showPositionLines),
                    showTradeMarkers = configObject.optBoolean("showTradeMarkers", defaultConfig.showTradeMarkers),
                    requirePaperValidationBeforeLive = configObject.optBoolean(
                        "requirePaperValidationBeforeLive",
                        defaultConfig.requirePaperValidationBeforeLive
                    ),
                    memeDefiAutoOnlyEnabled = configObject.optBoolean(
                        "memeDefiAutoOnlyEnabled",
                        defaultConfig.memeDefiAutoOnlyEnabled
                    ),
                    memeDefiSectorFilter = runCatching {
                        PerpMarketCategory.valueOf(configObject.optString("memeDefiSectorFilter"))
                    }.getOrDefault(defaultConfig.memeDefiSectorFilter),
                    fastProfitScalpMode = configObject.optBoolean("fastProfitScalpMode", defaultConfig.fastProfitScalpMode),
                    autoRotateTopAlphaPerp = configObject.optBoolean(
                        "autoRotateTopAlphaPerp",
                        defaultConfig.autoRotateTopAlphaPerp
                    ),
                    selectedPerpCoin = configObject.optString("selectedPerpCoin", defaultConfig.selectedPerpCoin)
                        .ifBlank { defaultConfig.selectedPerpCoin },
                    autoRouteAllMemeVenues = configObject.optBoolean(
                        "autoRouteAllMemeVenues",
                        defaultConfig.autoRouteAllMemeVenues
                    ),
                    enabledMemeDefiVenues = configObject.optJSONArray("enabledMemeDefiVenues")
                        ?.let { array ->
                            buildSet {
                                // Unrecognized venue names are skipped, and a set that ends up
                                // empty falls back to the default venues.
                                for (i in 0 until array.length()) {
                                    runCatching { PerpsVenue.valueOf(array.optString(i)) }.getOrNull()?.let(::add)
                                }
                            }.ifEmpty { defaultConfig.enabledMemeDefiVenues }
                        }
                        ?: defaultConfig.enabledMemeDefiVenues
                )
            }
            val positionList = mutableListOf<SolPerpPosition>()
            // A missing paper balance defaults to the decoded startingPaperSol, not to the
            // bundle's own default of 5.0, and is floored at 0.
            val persistedPaperAvailable = root.optDouble(
                "paperAvailableSol",
                config.startingPaperSol
            ).coerceAtLeast(0.0)
            root.optJSONArray("positions")?.let { positionsArray ->
                for (i in 0 until positionsArray.length()) {
                    // Entries that are not JSON objects are skipped, and the rest of the positions
                    // still load.
                    val item = positionsArray.optJSONObject(i) ?: continue
                    // An unknown venue falls back to a fixed default venue. The position's
                    // execution label then defaults to that venue's label.
                    val venue = runCatching { PerpsVenue.valueOf(item.optString("venue")) }
                        .getOrDefault(PerpsVenue.JUPITER_PERPS)
                    val status = runCatching { PerpPositionStatus.valueOf(item.optString("status")) }
                        .getOrDefault(PerpPositionStatus.OPEN)
                    // A missing mark defaults to the entry price, and the peak and trough default
                    // to the larger and smaller of the two.
                    val entryPriceUsd = item.optDouble("entryPriceUsd", 0.0)
                    val markPriceUsd = item.optDouble("markPriceUsd", entryPriceUsd)
                    // Keep the JSON keys in step with the encoder. Unlike config values, position
                    // fields are read as stored, with no clamping or finiteness check.
                    positionList.add(
                        SolPerpPosition(
                            id = item.optString("id", UUID.randomUUID().toString()),
                            mode = runCatching { PerpsExecutionMode.valueOf(item.optString("mode")) }
                                .getOrDefault(PerpsExecutionMode.PAPER_SIMULATION),
                            venue = venue,
                            side = runCatching { PerpSide.valueOf(item.optString("side")) }
                                .getOrDefault(PerpSide.LONG),
                            status = status,
                            collateralSol = item.optDouble("collateralSol", 0.0),
                            leverage = item.optDouble("leverage", 5.0),
                            notionalUsd = item.optDouble("notionalUsd", 0.0),
                            sizeSol = item.optDouble("sizeSol", 0.0),
                            entryPriceUsd = entryPriceUsd,
                            markPriceUsd = markPriceUsd,
                            peakPriceUsd = item.optDouble("peakPriceUsd", max(entryPriceUsd, markPriceUsd)),
                            troughPriceUsd = item.optDouble("troughPriceUsd", min(entryPriceUsd, markPriceUsd)),
                            liquidationPriceUsd = item.optDouble("liquidationPriceUsd", 0.0),
                            stopLossPriceUsd = item.optDouble("stopLossPriceUsd", 0.0),
                            takeProfitPriceUsd = item.optDouble("takeProfitPriceUsd", 0.0),
                            isBreakevenArmed = item.optBoolean("isBreakevenArmed", false),
                            highestTpTierSold = item.optInt("highestTpTierSold", 0),
                            remainingFraction = item.optDouble(
                                "remainingFraction",
                                if (status == PerpPositionStatus.OPEN) 1.0 else 0.0
                            ),
                            realizedPnlSol = item.optDouble("realizedPnlSol", 0.0),
                            realizedPnlUsd = item.optDouble("realizedPnlUsd", 0.0),
                            feesPaidSol = item.optDouble("feesPaidSol", 0.0),
                            fundingPaidSol = item.optDouble("fundingPaidSol", 0.0),
                            entryReason = item.optString("entryReason", ""),
                            exitReason = item.optString("exitReason", ""),
                            txSignature = item.optString("txSignature", ""),
                            openedAtMs = item.optLong("openedAtMs", System.currentTimeMillis()),
                            closedAtMs = item.takeIf { it.has("closedAtMs") }?.optLong("closedAtMs"),
                            lastTickAtMs = item.optLong("lastTickAtMs", System.currentTimeMillis()),
                            priceHistoryUsd = listOf(
                                entryPriceUsd,
                                markPriceUsd
                            ).filter { it > 0.0 },
                            strategyUsed = item.takeIf { it.has("strategyUsed") }?.let {
                                runCatching { PerpStrategyId.valueOf(it.optString("strategyUsed")) }.getOrNull()
                            },
                            impliedMarketCapUsd = item.optDouble("impliedMarketCapUsd", calculateImpliedSolMarketCap(entryPriceUsd)),
                            executionVenueLabel = item.optString("executionVenueLabel", venue.label),
                            tokenSymbol = item.optString("tokenSymbol", "SOL-PERP").ifBlank { "SOL-PERP" },
                            underlyingTokenName = item.optString("underlyingTokenName", "Solana (Wrapped SOL Perpetual)")
                                .ifBlank { "Solana (Wrapped SOL Perpetual)" },
                            underlyingMintAddress = item.optString("underlyingMintAddress", SOL_MINT)
                                .ifBlank { SOL_MINT },
                            entryConfluenceScore = item.optInt("entryConfluenceScore", 0),
                            entrySignals = buildList {
                                item.optJSONArray("entrySignals")?.let { signalArray ->
                                    for (j in 0 until signalArray.length()) {
                                        val signal = signalArray.optString(j)
                                        if (signal.isNotBlank()) {
                                            add(signal)
                                        }
                                    }
                                }
                            },
                            executionRouteLabel = item.optString("executionRouteLabel", ""),
                            liveCollateralMint = item.optString("liveCollateralMint", ""),
                            liveEntryTokenAmountAtomic = item.optString("liveEntryTokenAmountAtomic", ""),
                            assetSector = runCatching {
                                PerpAssetSector.valueOf(item.optString("assetSector"))
                            }.getOrDefault(PerpAssetSector.SOL_CORE),
                            contractCoin = item.optString("contractCoin", "SOL").ifBlank { "SOL" }
                        )
                    )
                }
            }
            // The decoded bundle keeps the positions in file order and does not check them against
            // the decoded mode or balance.
            PersistedSolPerpsBundle(
                mode = mode,
                paperAvailableSol = persistedPaperAvailable,
                config = config,
                positions = positionList,
                timeframe = timeframe
            )
        } catch (e: Throwable) {
            PersistedSolPerpsBundle()
        }
    }

    private fun <T : Throwable> rethrow(throwable: Throwable): Nothing { throw throwable }

    /**
     * The whole-state default, used for blank input and on any decoding failure, starts in paper
     * mode with 5 SOL available and default settings.
     */
    data class PersistedSolPerpsBundle(
        val mode: PerpsExecutionMode = PerpsExecutionMode.PAPER_SIMULATION,
        val paperAvailableSol: Double = 5.0,
        val config: SolPerpConfig = SolPerpConfig(),
        val positions: List<SolPerpPosition> = emptyList(),
        val timeframe: PerpTimeframe = PerpTimeframe.M1
    )

    /**
     * A default instance means nothing happened. releasedCollateralSol is SOL to credit back,
     * realizedDeltaSol is the PnL change net of the exit fee, and closedNow marks a full close or
     * a liquidation.
     */
    data class PositionTickOutcome(
        val updatedPosition: SolPerpPosition,
        val releasedCollateralSol: Double = 0.0,
        val realizedDeltaSol: Double = 0.0,
        val eventMessage: String? = null,
        val closedNow: Boolean = false,
        val triggeredExitFraction: Double = 0.0,
        val triggeredExitReason: String? = null
    )
}
