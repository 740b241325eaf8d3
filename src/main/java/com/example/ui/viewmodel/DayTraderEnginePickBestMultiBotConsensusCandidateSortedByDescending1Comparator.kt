/*
 * Ranks market items for multi-bot consensus by an integer score, highest first, recomputing the
 * score for both items on every comparison. The score sums fixed penalties and bonuses from
 * liquidity, flow, volume, price change and market cap with DayTraderEngine helper scores, social
 * posts and the live WS snapshot map. everTradedAddresses and wsHotMints are looked up by the
 * lowercased token address.
 */
package com.example.ui.viewmodel

import com.example.data.model.AdaptiveLearningMemory
import com.example.data.model.DayTradeConfig
import com.example.data.model.MemecoinMarketItem
import com.example.data.model.SocialPulseItem
import com.example.data.model.WsMintVelocitySnapshot

/**
 * Orders candidates by a descending pre-consensus score combining liquidity, flow,
 * re-entry, blowoff and cap-size rules with the A+ setup, pre-blowoff, narrative and live WS signals.
 */
class DayTraderEnginePickBestMultiBotConsensusCandidateSortedByDescending1Comparator(
    private val config: DayTradeConfig,
    private val everTradedAddresses: Set<String>,
    private val wsHotMints: Map<String, WsMintVelocitySnapshot>,
    private val socialPosts: List<SocialPulseItem>,
    private val learningMemory: AdaptiveLearningMemory
) : Comparator<MemecoinMarketItem> {

    /**
     * b is scored first so higher totals sort earlier.
     */
    override fun compare(a: MemecoinMarketItem, b: MemecoinMarketItem): Int =
        compareValues(score(b), score(a))

    private fun score(item: MemecoinMarketItem): Int {
        // The larger of market cap and FDV drives the cap rules below.
        val mcap = maxOf(item.marketCapUsd, item.fdvUsd)
        val minLpRequired = DayTraderEngine.effectiveMinLpRequired(item, config)
        val key = item.tokenAddress.lowercase()
        val buyRatio = DayTraderEngine.effectiveBuyFlowRatio(item)
        val alreadyTraded = key in everTradedAddresses
        // A previously traded mint is only exempt from the re-entry penalty on very strong tape
        val strongReentry = alreadyTraded &&
            item.liquidityUsd >= 60000.0 &&
            buyRatio >= 0.7 &&
            item.volume5m >= 8000.0 &&
            item.priceChange1h >= 5.0
        val reentryPenalty = if (alreadyTraded && !strongReentry) -280 else 0
        val liquidityScore = if (item.liquidityUsd >= minLpRequired) 180 else 0
        // Items with no 5m sells or fewer than two 1h sells lose 300, e.g. 4 sells in 5m but only
        // 1 in 1h.
        val noSellsPenalty = if (item.sells5m > 0 && item.sells1h >= 2) 0 else -300
        val lowVolumePenalty = if (item.volume5m < 450.0 && !wsHotMints.containsKey(key)) -260 else 0
        // && binds tighter than ||, so these are two gates: above +120% in 1h needs a buy ratio of
        // 0.62, above +240% needs 0.68; +250% at 0.65 is penalised.
        val blowoffPenalty = if (item.priceChange1h >= 120.0 && buyRatio < 0.62 ||
            item.priceChange1h >= 240.0 && buyRatio < 0.68
        ) -180 else 0
        val largeCapPenalty = if (mcap >= 900000.0 && (item.priceChange5m < 1.5 || item.volume5m < 3500.0)) -140 else 0
        val sweetSpotBonus = if (mcap in 35000.0..650000.0 && buyRatio >= 0.56 && item.volume5m >= 1000.0) 50 else 0
        val runnerBonus = if (DayTraderEngine.isHighVelocityMultiVenueRunner(item, minLpRequired)) 55 else 0
        val smallTicketChainPenalty = if (!item.chainId.equals("solana", ignoreCase = true) &&
            config.tradeAmountUsd < 15.0
        ) -12 else 0
        // Integer division and then a cap, e.g. a confluence of 100 gives 16, capped to 14.
        val narrativeScore = (DayTraderEngine.scoreMarketNarrativeConfluence(item, socialPosts) / 6).coerceAtMost(14)
        val snapshot = wsHotMints[key]
        val wsBonus = if (snapshot != null && (snapshot.isMigrated || snapshot.netSol60s >= 1.5)) 18 else 0
        val baseScore = reentryPenalty + liquidityScore + noSellsPenalty + lowVolumePenalty +
            blowoffPenalty + largeCapPenalty + sweetSpotBonus + runnerBonus
        // The A+ setup score is weighted twice and, here, also sees wsHotMints.
        return baseScore +
            DayTraderEngine.scoreAPlusSetup(item, learningMemory, wsHotMints) * 2 +
            DayTraderEngine.scorePreBlowoffEdge(item) +
            narrativeScore + wsBonus + smallTicketChainPenalty
    }
}
