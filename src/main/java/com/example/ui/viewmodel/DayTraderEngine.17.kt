package com.example.ui.viewmodel

import com.example.data.model.AdaptiveLearningMemory
import com.example.data.model.DayTradeChainScope
import com.example.data.model.DayTradeConfig
import com.example.data.model.DayTradePosition
import com.example.data.model.DualChainPreBuyAudit
import com.example.data.model.MemecoinMarketItem
import com.example.data.model.SocialPulseItem
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

object DayTraderEngine {

    /**
     * Picks the best candidate on each ready chain (SOL, BNB, BASE), then the winner for the given scope.
     * In the combined scope BNB and BASE scores carry a bridge penalty, steeper for small trades.
     */
    fun compareBetweenSolAndBscAndPick(
        marketItems: List<MemecoinMarketItem>,
        chainScope: DayTradeChainScope,
        excludeAddresses: Set<String>,
        minConfluenceScore: Int,
        permanentlyBannedAddresses: Set<String>,
        socialPosts: List<SocialPulseItem>,
        requireMarketNarrative: Boolean,
        minLiquidityOverrideUsd: Double,
        solReady: Boolean,
        solLatencyMs: Long?,
        bscReady: Boolean,
        bscLatencyMs: Long?,
        baseReady: Boolean,
        baseLatencyMs: Long?,
        tradeAmountUsd: Double,
        learningMemory: AdaptiveLearningMemory,
        requireGenuinePhoto: Boolean
    ): DualChainPickResult {
        val solPool = marketItems.filter { it.chainId.equals("solana", ignoreCase = true) }
        val bscPool = marketItems.filter { it.chainId.equals("bsc", ignoreCase = true) }
        val basePool = marketItems.filter { it.chainId.equals("base", ignoreCase = true) }

        // A chain that isn't ready yields no candidate, so it can't win and its summary reads
        // offline.
        val solTop = if (solReady) pickCarefulProfitableCandidate(solPool, excludeAddresses, minConfluenceScore, permanentlyBannedAddresses, socialPosts, requireMarketNarrative, minLiquidityOverrideUsd, learningMemory, requireGenuinePhoto) else null
        val bscTop = if (bscReady) pickCarefulProfitableCandidate(bscPool, excludeAddresses, minConfluenceScore, permanentlyBannedAddresses, socialPosts, requireMarketNarrative, minLiquidityOverrideUsd, learningMemory, requireGenuinePhoto) else null
        val baseTop = if (baseReady) pickCarefulProfitableCandidate(basePool, excludeAddresses, minConfluenceScore, permanentlyBannedAddresses, socialPosts, requireMarketNarrative, minLiquidityOverrideUsd, learningMemory, requireGenuinePhoto) else null

        val solSummary = solTop?.let { "${it.first.symbol} (${it.second}/99 • +${String.format(Locale.US,"%.1f",it.first.priceChange5m)}%)" } ?: if (!solReady) "SOL RPC Offline" else "No qualifying SOL setup"
        // Bridge penalty for BNB candidates, steeper for trades under $15.
        val bridgePenalty = if (tradeAmountUsd < 15.0) 24 else 4
        
        // The confluence score counts double. A chain missing from chainAlphaBonus adds 0, and
        // keys are looked up lowercased.
        fun edge(p: Pair<MemecoinMarketItem, Int>): Int {
            val chainBonus = learningMemory.chainAlphaBonus[p.first.chainId.lowercase(Locale.ROOT)] ?: 0
            return (p.second * 2) + scorePreBlowoffEdge(p.first) + (scoreMarketNarrativeConfluence(p.first, socialPosts) / 5) + chainBonus
        }
        
        // Int.MIN_VALUE is only a placeholder, since absent chains are never added to the
        // candidate list.
        val solBase = solTop?.let { edge(it) } ?: Int.MIN_VALUE
        val bscBase = bscTop?.let { edge(it) - bridgePenalty } ?: Int.MIN_VALUE
        // Example with a $10 trade: SOL edge 170 stays 170, BNB 180 becomes 156 and BASE 175
        // becomes 155, so SOL wins.
        val baseBasePenalty = if (tradeAmountUsd < 15.0) 20 else 3
        val baseBase = baseTop?.let { edge(it) - baseBasePenalty } ?: Int.MIN_VALUE

        // Single-chain scopes return that chain's top pick without edge or penalties, and
        // SOL_AND_BNB also weighs BASE.
        val winner = when (chainScope) {
            DayTradeChainScope.SOLANA_ONLY -> solTop
            DayTradeChainScope.BNB_ONLY -> bscTop
            DayTradeChainScope.BASE_ONLY -> baseTop
            DayTradeChainScope.SOL_AND_BNB -> {
                val candidates = buildList {
                    if (solTop != null) add(solTop to solBase)
                    if (bscTop != null) add(bscTop to bscBase)
                    if (baseTop != null) add(baseTop to baseBase)
                }
                // maxByOrNull keeps the first of equal scores, so ties go to SOL, then BNB, then
                // BASE.
                candidates.maxByOrNull { it.second }?.first
            }
        }
        val winnerChain: String = when (winner?.first?.chainId?.lowercase(Locale.ROOT)) {
            "solana" -> "solana"
            "bsc" -> "bsc"
            "base" -> "base"
            else -> "none"
        }
        val bnbSummary = bscTop?.let { "${it.first.symbol} (${it.second}/99 • +${String.format(Locale.US,"%.1f",it.first.priceChange5m)}%)" } ?: if (!bscReady) "BNB RPC Offline" else "No qualifying BNB setup"
        val baseSummary = baseTop?.let { "${it.first.symbol} (${it.second}/99 • +${String.format(Locale.US,"%.1f",it.first.priceChange5m)}%)" } ?: if (!baseReady) "BASE RPC Offline" else "No qualifying BASE setup"
        val decisionSummary = when (winnerChain) {
            "solana" -> "Checked SOL vs BNB vs BASE: SOL ${winner?.first?.symbol} (${winner?.second}/99) won (low-fee native)"
            "bsc" -> "Checked SOL vs BNB vs BASE: BNB ${winner?.first?.symbol} (${winner?.second}/99) won — Paying with SOL → BSC"
            "base" -> "Checked SOL vs BNB vs BASE: BASE ${winner?.first?.symbol} (${winner?.second}/99) won — Paying with SOL → BASE"
            else -> "Checked SOL (${if (solReady) "OK" else "DOWN"}) vs BNB (${if (bscReady) "OK" else "DOWN"}) vs BASE (${if (baseReady) "OK" else "DOWN"}): Scanning for 99% setup..."
        }
        // Chains without a candidate report a score of 0.
        val audit = DualChainPreBuyAudit(
            System.currentTimeMillis(),
            solReady, solLatencyMs,
            bscReady, bscLatencyMs,
            baseReady, baseLatencyMs,
            solSummary, solTop?.second ?: 0,
            bnbSummary, bscTop?.second ?: 0,
            baseSummary, baseTop?.second ?: 0,
            winnerChain, decisionSummary
        )
        return DualChainPickResult(winner, audit)
    }

    /**
     * Returns a stop reason once the position's raw loss reaches the strict live stop, otherwise null.
     */
    fun evaluateStrictLiveHardStop(
        position: DayTradePosition,
        config: DayTradeConfig,
        liveMarketItem: MemecoinMarketItem? = null
    ): String? {
        // Closed positions and active moonbags are never stopped here.
        if (position.isClosed || position.isMoonbagActive) return null
        
        if (config.asymmetricRunnerRiderMode) {
            // The runner stop is the smaller of both settings clamped to 6..10. With strict 4 and
            // hard 12, it is min(6, 10) = 6.
            val runnerStopPct = config.strictLiveStopPct.coerceIn(6.0, 10.0).coerceAtMost(config.hardStopLossPct.coerceIn(6.0, 10.0))
            // A loss exactly equal to the stop already triggers it.
            if (position.rawPnlPct <= -runnerStopPct) {
                return "Runner-Rider -${String.format(Locale.US, "%.1f", runnerStopPct)}% Stop Shield (${String.format(Locale.US, "%.1f", position.rawPnlPct)}%)"
            }
            return null
        }

        // The stop never exceeds 5% or the hard stop; deep liquidity (>= $35k) widens it to at least 4%.
        val hardCap = min(config.hardStopLossPct.coerceAtLeast(1.8), 5.0)
        val baseStrict = config.strictLiveStopPct.coerceIn(1.8, 5.0)
        // Without a live item, the stop is never widened.
        val deepLpBatBuff = if (liveMarketItem != null && liveMarketItem.liquidityUsd >= 35_000.0) {
            max(baseStrict, 4.0)
        } else {
            baseStrict
        }
        // Deep liquidity can't push past the hard stop. With strict 2.5, hard 3 and $40k
        // liquidity, the result is min(4, 3) = 3.
        val strictPct = min(deepLpBatBuff, min(hardCap, 5.0))
        if (position.rawPnlPct <= -strictPct) {
            return "Strict -${String.format(Locale.US, "%.1f", strictPct)}% Stop Shield (${String.format(Locale.US, "%.1f", position.rawPnlPct)}%)"
        }
        return null
    }
}
