package com.example.ui.viewmodel

import com.example.data.model.BotExecutionMode
import com.example.data.model.DayTradeConfig
import com.example.data.model.DayTradePosition
import com.example.data.model.MemecoinMarketItem
import com.example.data.model.StrategyExpectancyReport
import com.example.data.model.WsMintVelocitySnapshot
import java.util.Locale
import kotlin.math.abs

object DayTraderEngine {

    // --- CONSTANTS ---
    const val DEFAULT_MAX_ENTRY_MARKET_CAP_USD = 5_000_000.0

    private val NON_ALPHA_REGEX = Regex("[^a-z]")

    // Seasonal meme themes and their keywords.
    private val KNOWN_SEASONAL_THEMES: List<Pair<String, List<String>>> = listOf(
        "gta" to listOf("gta", "grand theft", "vice city", "rockstar"),
        "trump" to listOf("trump", "maga", "barron", "melania"),
        "pepe" to listOf("pepe", "kek", "apustaja"),
        "doge" to listOf("doge", "shib", "kabosu", "neiro"),
        "cat" to listOf("popcat", "mew", "kitty", "nyan", "catwif"),
        "ai_agent" to listOf("ai16z", "agent", "grok", "gork", "gpt", "deepseek", "clawd"),
        "elon" to listOf("elon", "musk", "xai", "starship"),
        "frog" to listOf("frog", "ribbit", "toad")
    )

    /**
     * Gated Fear/Chop entry requiring S-tier setup quality, deep LP, real DEX flow, and minimum volume.
     */
    fun evaluateChopFearSTierEntryGate(
        token: MemecoinMarketItem,
        config: DayTradeConfig,
        isChopOrFearRegime: Boolean,
        setupScore: Int,
        wsSnap: WsMintVelocitySnapshot? = null
    ): Pair<Boolean, String?> {
        return if (isChopOrFearRegime) {
            // Fear/Chop gates: deep LP, minimum 5m volume and buy flow, with a WS burst bypass
            val minLp = maxOf(config.minLiquidityUsd, config.fearModeMinLiquidityUsd.coerceIn(30000.0, 250000.0))
            val minVol5m = config.minLiveVolume5mUsd.coerceIn(3000.0, 100_000.0)
            
            // 🔥 WEBSOCKET FRESH-BUY BYPASS CHECK
            val hasFreshWsBurst = wsSnap != null && 
                wsSnap.uniqueBuyers60s >= 3 && 
                wsSnap.netSol60s >= 2.0 && 
                wsSnap.buys60s > wsSnap.sells60s

            // The LP gate is checked first and has no WS bypass, so thin pools fail even during a
            // burst.
            if (token.liquidityUsd < minLp) {
                Pair(false, "Fear/Chop Deep-LP Gate: LP $${(token.liquidityUsd / 1000).toInt()}K < $${(minLp / 1000).toInt()}K min")
            } else if (token.volume5m < minVol5m && !hasFreshWsBurst) {
                Pair(false, "Fear/Chop Volume Gate: 5m Vol $${(token.volume5m / 1000).toInt()}K < $${(minVol5m / 1000).toInt()}K min")
            } else if (!(token.buyPressureRatio >= 0.60) && (token.buys5m < 7 || token.buys5m < (token.sells5m * 1.45).toInt())) {
                // Weak buy flow passes only with a fresh WS buyer burst
                if (!hasFreshWsBurst) {
                    Pair(false, "Fear/Chop Flow Gate: Buy ratio ${(token.buyPressureRatio * 100).toInt()}% < 60% min")
                } else {
                    Pair(true, null)
                }
            } else if (setupScore < 76 && !hasFreshWsBurst) {
                Pair(false, "Fear/Chop S-Tier Gate: Score $setupScore/99 < 76/99 (or WS fresh-buyer burst required)")
            } else {
                Pair(true, null)
            }
        } else {
            // Outside Fear/Chop this gate always passes.
            Pair(true, null)
        }
    }

    /**
     * Cumulative paper/sim expectancy economics across closed or moonbag-active paper positions.
     * Required sample size default: 20.
     */
    fun computePaperStrategyExpectancy(
        positions: List<DayTradePosition>,
        requiredSampleSize: Int = 20
    ): StrategyExpectancyReport {
        val paperClosed = positions.filter {
            it.mode == BotExecutionMode.SIMULATION_CURVE && (it.isClosed || it.isMoonbagActive)
        }
        val total = paperClosed.size
        if (total == 0) {
            return StrategyExpectancyReport(
                totalPaperTrades = 0,
                requiredSampleSize = requiredSampleSize,
                currencySymbol = "USD",
                badgeText = "0/$requiredSampleSize Paper trades — run Paper Sim to validate expectancy before Live."
            )
        }
        val wins = paperClosed.filter { it.netProfitUsd > 0 }
        // Break-even trades count as losses, so they lower the win rate.
        val losses = paperClosed.filter { it.netProfitUsd <= 0 }
        val wrFrac = wins.size.toDouble() / total
        val avgWin = if (wins.isNotEmpty()) wins.map { it.netProfitUsd }.average() else 0.0
        val avgLoss = if (losses.isNotEmpty()) losses.map { abs(it.netProfitUsd) }.average() else 0.0
        val grossWin = wins.sumOf { it.netProfitUsd }
        val grossLoss = losses.sumOf { abs(it.netProfitUsd) }
        // Near-zero gross loss would blow up the ratio, so any winning set is capped at 9.99 and
        // an all-flat set gets 0. Example: 30 won and 20 lost gives 1.5.
        val pf = if (grossLoss > 0.0001) grossWin / grossLoss else if (grossWin > 0) 9.99 else 0.0
        // Example: 60% win rate, avg win 10, avg loss 8 gives 0.6×10 − 0.4×8 = 2.8 per trade.
        val expectancy = (wrFrac * avgWin) - ((1.0 - wrFrac) * avgLoss)

        // All three must hold. A large sample with a flat or negative edge shows TUNE FIRST.
        val proven = total >= requiredSampleSize && expectancy > 0.0 && pf >= 1.15
        val statusPrefix = when {
            proven -> "PROVEN FOR LIVE"
            total < requiredSampleSize -> "VALIDATING ($total/$requiredSampleSize)"
            else -> "TUNE FIRST (Negative/Flat Edge)"
        }
        // Locale.US keeps '.' as the decimal separator whatever the device locale.
        val badge = String.format(
            Locale.US,
            "%s • Exp %+.2f\$/trade • PF %.2f • WR %.0f%% (%d/%d)",
            statusPrefix,
            expectancy,
            pf,
            100.0 * wrFrac,
            total,
            requiredSampleSize
        )
        return StrategyExpectancyReport(
            totalPaperTrades = total,
            requiredSampleSize = requiredSampleSize,
            currencySymbol = "USD",
            winRatePct = wrFrac * 100.0,
            avgWinUsd = avgWin,
            avgLossUsd = avgLoss,
            expectancyPerTradeUsd = expectancy,
            profitFactor = pf,
            isProvenForLive = proven,
            badgeText = badge
        )
    }

    fun isWithinMaxMarketCap(
        token: MemecoinMarketItem,
        maxMarketCapUsd: Double = DEFAULT_MAX_ENTRY_MARKET_CAP_USD
    ): Boolean {
        // A non-positive limit turns the check off.
        if (maxMarketCapUsd <= 0.0) return true
        val cap = maxOf(token.marketCapUsd, token.fdvUsd)
        // Uses the larger of market cap and FDV. An unknown (non-positive) cap passes.
        return cap <= 0.0 || cap <= maxMarketCapUsd
    }

    /** Ratio of the 5m volume run-rate to the 1h volume. */
    fun computeVolumeAccelerationRatio(token: MemecoinMarketItem): Double {
        // With no 1h volume, returns a neutral 1.0 rather than dividing by zero.
        if (token.volume1h <= 0.0) return 1.0
        // 5m run-rate projected onto 1h scale: 12×5m vs 1h, clamped to 0..25.
        return (token.volume5m * 12.0 / token.volume1h).coerceIn(0.0, 25.0)
    }

}
