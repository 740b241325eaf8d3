package com.example.data.repository

import android.util.Log
import com.example.data.model.AdaptiveLearningMemory
import com.example.data.model.DayTradePosition
import com.example.data.model.MemecoinMarketItem
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

class AiRepository {

    suspend fun evolveDayTraderStrategyWithAi(
        positions: List<DayTradePosition>,
        currentMemory: AdaptiveLearningMemory,
        marketItems: List<MemecoinMarketItem>
    ): Result<AdaptiveLearningMemory> {
        // Only closed or moonbag positions count, and only the first 20 in list order. Wins and
        // losses come from this subset, but totalNetPnl below sums every position, including open
        // ones.
        val relevant = positions.filter { it.isClosed || it.isMoonbagActive }.take(20)
        val wins = relevant.filter { it.isWin }
        val losses = relevant.filter { !it.isWin }
        val totalNetPnl = positions.sumOf { it.pnlUsd }

        val tradeDigest = if (relevant.isEmpty()) {
            "No closed trades yet. Calibrate for maximum anti-rug protection across Solana, BNB Chain, and Base."
        } else {
            relevant.joinToString("\n") { pos ->
                val outcome = if (pos.isWin) "WIN" else "LOSS"
                val chain = pos.chainId.uppercase()
                "- $outcome ${pos.symbol} ($chain/${pos.dexId}): Net=${String.format(Locale.US, "%+.2f$", pos.pnlUsd)} (${String.format(Locale.US, "%+.1f%%", pos.pnlPercent)}), EntryMCap=$${(pos.entryMarketCapUsd / 1000.0).toInt()}K, Score=${pos.confluenceScore}/99, Exit=${pos.exitReason}"
            }
        }

        // Only the first 8 items are sent. An empty list leaves the snapshot section blank.
        val marketDigest = marketItems.take(8).joinToString("\n") { item ->
            val chain = item.chainId.uppercase()
            "- ${item.symbol} ($chain/${item.dexId}): LP=$${item.liquidityUsd.toInt()}, 5m=${String.format(Locale.US, "%+.1f%%", item.priceChange5m)}, 1h=${String.format(Locale.US, "%+.1f%%", item.priceChange1h)}, Buys5m=${item.buys5m}/Sells5m=${item.sells5m}"
        }

        val prompt = """
            You are an elite quantitative HFT memecoin trading AI and anti-rug forensic engine across Solana, BNB Chain, and Base.
            Current PnL: ${String.format(Locale.US, "%+.2f USD", totalNetPnl)} (${wins.size} wins, ${losses.size} losses).
            Current Adaptive Memory:
            - Generation: v${currentMemory.evolutionGeneration} (Lessons: ${currentMemory.totalLessonsLearned}, Rugs Blocked: ${currentMemory.rugsBlockedCount})
            - Min Liquidity Floor: $${currentMemory.adaptiveMinLiquidityUsd.toInt()}
            - Min 5m Buy Ratio: ${String.format(Locale.US, "%.2f", currentMemory.adaptiveMinBuyRatio)}
            - Confluence Boost: +${currentMemory.adaptiveConfluenceBoost}
            - Strict Stop Loss: ${String.format(Locale.US, "%.2f%%", currentMemory.adaptiveStrictStopPct)}
            - Blacklisted Loss Archetypes: ${currentMemory.blacklistedLossFingerprints.joinToString(", ").ifBlank { "none" }}

            Recent Trade Outcomes:
            $tradeDigest

            Live Multi-Chain Orderflow Snapshot:
            $marketDigest

            Analyze every loss and win above. Recommend tightened or calibrated parameters so we strictly avoid rug pulls, wash-traded fake volume, bundled dumps, and fee bleed while capturing high-conviction SOL, BNB, and Base runners.
            Return JSON matching the schema.
        """.trimIndent()

        // Cancellation is caught before Exception so that a cancelled caller is rethrown rather
        // than treated as an AI failure. Every path shown returns success, never failure.
        return try {
            val raw = withTimeout(22_000L) {
                getDayTraderEvolutionModel().generateContent(prompt).text.orEmpty()
            }
            // A blank reply throws here and ends in the generic fallback, as does malformed JSON.
            if (raw.isBlank()) error("Empty AI evolution response")

            val json = JSONObject(extractJsonObject(raw))
            // Model output, or the current value when a key is missing, is always clamped into a
            // fixed band. For example, 20000 becomes 17500, and a stored value outside the band is
            // pulled back in.
            val nextLiq = json.optDouble("adaptiveMinLiquidityUsd", currentMemory.adaptiveMinLiquidityUsd).coerceIn(12_000.0, 17_500.0)
            val nextBuyRatio = json.optDouble("adaptiveMinBuyRatio", currentMemory.adaptiveMinBuyRatio).coerceIn(0.54, 0.57)
            val nextBoost = json.optInt("adaptiveConfluenceBoost", currentMemory.adaptiveConfluenceBoost).coerceIn(0, 6)
            // Stop percentages are negative, so -6.0 clamps to -4.0 and -1.0 clamps to -2.5.
            val nextStop = json.optDouble("adaptiveStrictStopPct", currentMemory.adaptiveStrictStopPct).coerceIn(-4.0, -2.5)

            // Keys other than solana, bsc and base are kept unchanged. A chain with no entry
            // defaults to 0 before clamping to ±10.
            val nextAlphaMap = currentMemory.chainAlphaBonus.toMutableMap()
            nextAlphaMap["solana"] = json.optInt("solanaBonus", nextAlphaMap["solana"] ?: 0).coerceIn(-10, 10)
            nextAlphaMap["bsc"] = json.optInt("bscBonus", nextAlphaMap["bsc"] ?: 0).coerceIn(-10, 10)
            nextAlphaMap["base"] = json.optInt("baseBonus", nextAlphaMap["base"] ?: 0).coerceIn(-10, 10)

            Result.success(
                currentMemory.copy(
                    evolutionGeneration = currentMemory.evolutionGeneration + 1,
                    totalLessonsLearned = currentMemory.totalLessonsLearned + 1,
                    adaptiveMinLiquidityUsd = nextLiq,
                    adaptiveMinBuyRatio = nextBuyRatio,
                    adaptiveConfluenceBoost = nextBoost,
                    adaptiveStrictStopPct = nextStop,
                    chainAlphaBonus = nextAlphaMap,
                    lastLearnedLesson = json.optString("lastLearnedLesson").ifBlank { currentMemory.lastLearnedLesson },
                    aiStrategyNote = json.optString("aiStrategyNote").ifBlank { currentMemory.aiStrategyNote },
                    lastEvolutionTimestamp = System.currentTimeMillis()
                )
            )
        } catch (e: CancellationException) {
            // A timed-out AI call falls back to the local quant evolution; other cancellations propagate.
            if (e is TimeoutCancellationException) {
                Result.success(synthesizeQuantEvolutionFallback(relevant, wins, losses, totalNetPnl, currentMemory))
            } else {
                throw e
            }
        } catch (e: Exception) {
            Log.w("AiRepository", "AI strategy evolution fallback applied: ${e.message}")
            Result.success(synthesizeQuantEvolutionFallback(relevant, wins, losses, totalNetPnl, currentMemory))
        }
    }

}
