package com.example.data.repository

import android.util.Log
import com.example.data.model.AdaptiveLearningMemory
import com.example.data.model.DayTradePosition
import com.example.data.model.DayTraderStats
import com.example.data.model.ExternalAiCouncilInsight
import com.example.data.model.ExternalOracleSnapshot
import com.example.data.model.MemecoinMarketItem
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

class AiRepository {

    /**
     * Tightens the adaptive filters one step after a losing audit and otherwise only clamps them
     * into their normal bands, so repeated calls keep every value bounded.
     */
    private fun synthesizeQuantEvolutionFallback(
        closed: List<DayTradePosition>,
        wins: List<DayTradePosition>,
        losses: List<DayTradePosition>,
        totalNetPnl: Double,
        currentMemory: AdaptiveLearningMemory
    ): AdaptiveLearningMemory {
        // More losses than wins counts as negative even when net PnL is positive.
        val isNetNegative = totalNetPnl < 0.0 || losses.size > wins.size
        // With a 12000 floor a losing audit gives 13000, inside the 12500..16500 band; a winning
        // one keeps 12000.
        val nextLiq = if (isNetNegative) {
            (currentMemory.adaptiveMinLiquidityUsd + 1000.0).coerceIn(12500.0, 16500.0)
        } else {
            currentMemory.adaptiveMinLiquidityUsd.coerceIn(11000.0, 16000.0)
        }
        val nextBuyRatio = if (isNetNegative) {
            (currentMemory.adaptiveMinBuyRatio + 0.005).coerceIn(0.550, 0.570)
        } else {
            currentMemory.adaptiveMinBuyRatio.coerceIn(0.540, 0.560)
        }
        val nextBoost = if (isNetNegative) {
            (currentMemory.adaptiveConfluenceBoost + 1).coerceIn(1, 6)
        } else {
            currentMemory.adaptiveConfluenceBoost.coerceIn(0, 5)
        }
        // Stops are negative percentages, so adding 0.15 moves toward zero: -3.0 becomes -2.85,
        // clamped to -3.5..-2.5.
        val nextStop = if (isNetNegative) {
            (currentMemory.adaptiveStrictStopPct + 0.15).coerceIn(-3.5, -2.5)
        } else {
            currentMemory.adaptiveStrictStopPct.coerceIn(-3.8, -2.5)
        }

        // LP floor and buy ratio are truncated for display: 13500 shows as $13K, 0.555 as 55%.
        val lesson = if (closed.isEmpty()) {
            "Quant Shield calibrated: min LP $${(nextLiq / 1000).toInt()}K, buy ratio ${(nextBuyRatio * 100).toInt()}%, wash-trade & bundle filters active."
        } else {
            "Audited ${closed.size} trades (${wins.size}W/${losses.size}L): raised LP floor to $${(nextLiq / 1000).toInt()}K & buy flow to ${(nextBuyRatio * 100).toInt()}%."
        }
        val note = "Prioritizing multi-horizon organic accumulation (5m+1h+6h green) across SOL, BNB & Base with zero rug tolerance."
        // Generation and lesson count rise by one on every call, whichever branch ran.
        return currentMemory.copy(
            evolutionGeneration = currentMemory.evolutionGeneration + 1,
            totalLessonsLearned = currentMemory.totalLessonsLearned + 1,
            adaptiveMinLiquidityUsd = nextLiq,
            adaptiveMinBuyRatio = nextBuyRatio,
            adaptiveConfluenceBoost = nextBoost,
            adaptiveStrictStopPct = nextStop,
            lesson = lesson,
            note = note,
            updatedAt = System.currentTimeMillis()
        )
    }

    /**
     * Consults the external AI council: gathers the oracle snapshot, asks Gemini for fused parameters
     * and returns the council insight with the updated adaptive memory, falling back to a local
     * synthesis when the call fails or times out.
     */
    suspend fun consultExternalAiCouncil(
        positions: List<DayTradePosition>,
        currentMemory: AdaptiveLearningMemory,
        marketItems: List<MemecoinMarketItem>,
        stats: DayTraderStats
    ): Result<Pair<ExternalAiCouncilInsight, AdaptiveLearningMemory>> = withContext(Dispatchers.IO) {
        val oracleSnapshot = fetchExternalOracles(positions, marketItems, stats)
        // Only the first six market items reach the prompt; an empty list yields an empty string,
        // replaced by the placeholder.
        val marketDigest = marketItems.take(6).joinToString("\n") { mi ->
            val pct = String.format(Locale.US, "%+.1f%%", mi.priceChange5m)
            "- ${mi.symbol} (${mi.chainId.uppercase()}): 5m=$pct, LP=$${mi.liquidityUsd.toInt()}, BuyRatio=${(mi.buyPressureRatio * 100).toInt()}%"
        }.ifBlank { "No live DEX pairs cached yet." }

        // An empty summary list joins to an empty string, so the placeholder is used.
        val safetyTelemetry = oracleSnapshot.rugCheckSummaries.joinToString(" | ").ifBlank { "None audited" }
        val prompt = """
            You are MoonPot's Chief Quant Fusion Engine powered by Gemini 3.8 Flash.
            Combine our live trading telemetry with the external AI peer & market oracles below to maximize net PnL toward $2,000 while protecting capital:

            Portfolio Performance:
            - Net PnL: ${String.format(Locale.US, "%+.2f USD", stats.netProfitUsd)} (${stats.winCount}W / ${stats.lossCount}L, WR ${String.format(Locale.US, "%.1f%%", stats.winRatePct)}, Total Fees Paid: \$${String.format(Locale.US, "%.2f", stats.estSetupAndFeeCostUsd)})
            - Evolution Gen: v${currentMemory.evolutionGeneration}

            External Oracles & Independent AI Peer Findings:
            - Crypto Fear & Greed: ${oracleSnapshot.fearGreedValue ?: "N/A"} (${oracleSnapshot.fearGreedLabel})
            - Global 24h Crypto MCap Change: ${oracleSnapshot.globalMarketCapChange24hPct?.let { String.format(Locale.US, "%+.2f%%", it) } ?: "N/A"}
            - RugCheck.xyz Audits: ${safetyTelemetry}
            - High-Risk RugCheck Flagged Mints: ${oracleSnapshot.highRiskMintAddresses.size}
            - External AI Quant Peer Thesis: ${oracleSnapshot.externalAiPeerSummary.ifBlank { "External peer unavailable — rely on on-chain orderflow." }}

            Pro Bot Desk Playbook (GMGN / Axiom / Photon / BullX / Trojan):
            - Prioritize native Solana ultra-low fee entries (~0.06% + 0.000015 SOL prio) over high-bridge cross-chain hops on $5 tickets unless edge >= 2.5x cost.
            - Eliminate sub-fee chop exits (+0.45%) and 3s spread shakeouts; require real buyer imbalance >= 58% and 5m velocity >= 1.5%.

            Top DEX Orderflow:
            $marketDigest

            Output tight profit-maximizing, low-fee JSON parameters matching the schema.
        """.trimIndent()

        try {
            // Bounded council call; a timeout falls back to the local synthesis.
            val raw = withTimeout(18_000) { requestFusedCouncilRaw(prompt) }
            // A blank reply is thrown so the generic handler below logs it and applies the
            // fallback.
            if (raw.isBlank()) throw IllegalStateException("Empty Gemini council fusion")
            val json = JSONObject(extractJsonObject(raw))
            return@withContext Result.success(buildCouncilPairFromJson(json, oracleSnapshot, currentMemory, stats))
        } catch (e: CancellationException) {
            // This catch must stay before the generic one. Timeouts fall back, but any other
            // cancellation is rethrown so the caller's cancellation still propagates.
            if (e !is TimeoutCancellationException) throw e
            Result.success(synthesizeExternalCouncilFallback(oracleSnapshot, currentMemory, stats))
        } catch (e: Exception) {
            Log.w("AiRepository", "Gemini external council fusion fallback applied: ${e.message}")
            // Failures inside the try are turned into a fallback success, not Result.failure.
            Result.success(synthesizeExternalCouncilFallback(oracleSnapshot, currentMemory, stats))
        }
    }

    internal suspend fun fetchExternalOracles(
        positions: List<DayTradePosition>,
        marketItems: List<MemecoinMarketItem>,
        stats: DayTraderStats
    ): ExternalOracleSnapshot = coroutineScope {
        fetchExternalOraclesBlock(positions, marketItems, this@AiRepository, stats)
    }

}
