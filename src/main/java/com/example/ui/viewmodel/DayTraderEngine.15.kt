package com.example.ui.viewmodel

import com.example.data.model.AdaptiveLearningMemory
import com.example.data.model.DayTradeConfig
import com.example.data.model.DayTradePosition
import com.example.data.model.DayTradeRouterMode
import com.example.data.model.ExactSellFeeBreakdown
import com.example.data.model.MemecoinMarketItem
import com.example.data.model.SocialPulseItem
import kotlin.math.abs
import kotlin.math.max

object DayTraderEngine {
    private const val DAY_TRADE_SOL_PRICE_USD = 185.0
    // Candidate filter: liquidity, order-flow and 5m rise gates, then the all-weather safety check
    // and the live narrative/depth/forensics check.
    private fun pickCarefulProfitableCandidateFilter(
        excludedLower: Set<String>,
        requireGenuinePhoto: Boolean,
        learningMemory: AdaptiveLearningMemory,
        minLiquidityOverrideUsd: Double,
        requireMarketNarrative: Boolean,
        socialPosts: List<SocialPulseItem>,
        maxMarketCapUsd: Double,
        it: MemecoinMarketItem
    ): Boolean {
        // Addresses are lowercased before lookup, so excludedLower must hold lowercased entries.
        if (it.tokenAddress.lowercase() in excludedLower) return false
        // Negated comparisons also reject NaN prices, liquidity and ratios, which a plain "< x"
        // check would let through.
        if (!(it.priceUsd > 0.0)) return false
        if (!(it.liquidityUsd >= 9000.0)) return false
        if (!(it.volume5m >= 1600.0)) return false
        if (it.sells5m < 2) return false
        if (it.sells1h < 3) return false
        if (it.buys5m < it.sells5m) return false
        if (!(it.buyPressureRatio >= 0.57)) return false
        // 5m price change must sit inside the rise band.
        if (it.priceChange5m !in 1.2..55.0) return false
        if (!isSafeAllWeatherCandidate(it)) return false
        // The last argument is true for every chain that is not BSC or BNB.
        val bscLike = it.chainId.equals("bsc", ignoreCase = true) ||
            it.chainId.contains("bnb", ignoreCase = true)
        if (!pickCarefulProfitableCandidatePassesLiveNarrativeDepthAndForensics(
                requireGenuinePhoto,
                learningMemory,
                excludedLower,
                minLiquidityOverrideUsd,
                requireMarketNarrative,
                socialPosts,
                maxMarketCapUsd,
                it,
                !bscLike
            )
        ) return false
        return true
    }

    private fun pickCarefulProfitableCandidateScore(
        learningMemory: AdaptiveLearningMemory,
        socialPosts: List<SocialPulseItem>,
        it: MemecoinMarketItem
    ): Pair<MemecoinMarketItem, Int> {
        return it to pickCarefulProfitableCandidateScoreWithNarrative(learningMemory, socialPosts, it)
    }

    private fun pickCarefulProfitableCandidateTierAtLeast(tier3bMinScore: Int, it: Pair<MemecoinMarketItem, Int>): Boolean {
        return it.second >= tier3bMinScore
    }

    fun estimateRoundTripCostPct(
        chainId: String,
        ticketUsd: Double,
        routerMode: DayTradeRouterMode = DayTradeRouterMode.ULTRA_LOW_FEE
    ): Double {
        // Floors the ticket at 1 USD so a zero or tiny ticket cannot divide by zero or inflate the
        // gas percent.
        val ticket = max(ticketUsd, 1.0)
        // Fee is charged on both buy and sell, so bps become a round-trip percent: 25 bps gives
        // 0.0025 × 200 = 0.5%.
        val baseFeePct = (routerMode.feeBps / 10_000.0) * 200.0
        val normalizedChain = chainId.trim().lowercase()
        val isEvmBridge = normalizedChain == "bsc" ||
            normalizedChain == "base" ||
            normalizedChain.contains("bnb")
        // Non-EVM gas is two priority fees (buy and sell) at the fixed SOL price; 0.001 SOL gives
        // 0.001 × 2 × 185 = 0.37 USD, which is 3.7% of a 10 USD ticket.
        val networkGasUsd = if (isEvmBridge) 0.75 else (routerMode.defaultPrioritySol * 2.0 * DAY_TRADE_SOL_PRICE_USD)
        val networkPct = (networkGasUsd / ticket) * 100.0
        return (baseFeePct + networkPct).coerceIn(0.15, 35.0)
    }


    fun calculateExactSellFeeBreakdown(
        position: DayTradePosition,
        livePriceUsd: Double = position.currentPriceUsd,
        config: DayTradeConfig = DayTradeConfig(),
        liveMarketItem: MemecoinMarketItem? = null,
        solPriceUsd: Double = 185.0
    ): ExactSellFeeBreakdown {
        // A SOL price of 1 USD or less falls back to the fixed price.
        val safeSolPriceUsd = if (solPriceUsd > 1.0) solPriceUsd else DAY_TRADE_SOL_PRICE_USD
        val entry = position.entryPriceUsd.coerceAtLeast(1e-12)
        val currentPrice = livePriceUsd.coerceAtLeast(0.0)

        val multiple = if (entry > 0.0) (currentPrice / entry).coerceAtLeast(0.0) else 1.0
        val activeFraction = position.remainingFraction.coerceIn(0.0, 1.0)
        val remainingTicketCostUsd = position.investedUsd * activeFraction
        val grossRemainingTicketPayoutUsd = if (position.isMoonbagActive) {
            position.liveMoonbagValueUsd
        } else {
            remainingTicketCostUsd * multiple
        }

        // Recorded entry fees are never taken below the estimated priority fee plus the entry
        // router fee.
        val entryFeesUsd = position.feesPaidUsd.coerceAtLeast(
            config.priorityFeeSol * safeSolPriceUsd + (position.investedUsd * (position.routerMode.feeBps / 10_000.0))
        )

        // Sell fee uses the configured router, which may differ from the router the position
        // entered with.
        val sellChainFeeUsd = grossRemainingTicketPayoutUsd * (config.routerMode.feeBps / 10_000.0)
        val isEvmChain = position.chainId.equals("bsc", ignoreCase = true) ||
                position.chainId.equals("base", ignoreCase = true) ||
                position.chainId.contains("bnb", ignoreCase = true)

        // Prefer the live pool liquidity when it is positive; otherwise use the entry snapshot.
        val effectiveImpactPoolLiquidityUsd = (liveMarketItem?.liquidityUsd?.takeIf { it > 0.0 }
            ?: position.entryLiquidityUsd)
            .coerceAtLeast(8_000.0)
        // Estimated price impact as a fraction of the remaining payout.
        val estimatedImpactFrac = if (config.asymmetricRunnerRiderMode) {
            // Runner-rider mode charges a higher impact floor, stricter on shallow pools.
            val riderFloorFrac = if (effectiveImpactPoolLiquidityUsd < 50_000.0) 0.03 else 0.02
            // Example: a 1,000 USD payout into a 20,000 USD pool gives 0.125, clamped to 0.065;
            // without rider mode 100 USD into 40,000 USD gives 0.0055.
            max(
                riderFloorFrac,
                (grossRemainingTicketPayoutUsd / effectiveImpactPoolLiquidityUsd * 2.5)
            ).coerceIn(0.02, 0.065)
        } else {
            (grossRemainingTicketPayoutUsd / effectiveImpactPoolLiquidityUsd * 2.2).coerceIn(0.0015, 0.018)
        }
        val networkFeeUsd = if (isEvmChain) {
            0.38 // flat network cost for EVM chains.
        } else {
            config.priorityFeeSol * safeSolPriceUsd + 0.0015
        }
        val poolLiquiditySlippageUsd = grossRemainingTicketPayoutUsd * estimatedImpactFrac
        val sellPriorityFeeUsd = networkFeeUsd + poolLiquiditySlippageUsd
        val totalSellFeeUsd = sellChainFeeUsd + sellPriorityFeeUsd
        val totalRoundTripFeesUsd = entryFeesUsd + totalSellFeeUsd

        // Fees larger than the payout leave zero proceeds, not a negative value.
        val netRemainingProceedsUsd = (grossRemainingTicketPayoutUsd - totalSellFeeUsd).coerceAtLeast(0.0)
        val netPositionValueUsd = position.realizedUsd + netRemainingProceedsUsd
        val netProfitUsd = netPositionValueUsd - position.investedUsd
        val netProfitPct = if (position.investedUsd > 0.0) (netProfitUsd / position.investedUsd) * 100.0 else 0.0

        // Profit cushion: for 10 USD invested, rider mode needs max(0.40, 0.80) = 0.80 USD,
        // otherwise max(0.06, 0.12) = 0.12 USD.
        val minNetProfitUsd = if (config.asymmetricRunnerRiderMode) {
            max(0.40, position.investedUsd * 0.08)
        } else {
            max(0.06, position.investedUsd * 0.012)
        }
        // Breakeven multiple: the unrecovered investment plus sell costs and the profit cushion,
        // spread over the still-open part of the ticket (at least 5% of it).
        val remainingCostToRecoverUsd = (position.investedUsd - position.realizedUsd + totalSellFeeUsd + minNetProfitUsd).coerceAtLeast(0.0)
        // The 5% floor keeps a nearly closed position from driving the required multiplier toward
        // infinity.
        val remainingTicketForBreakevenUsd = (position.investedUsd * activeFraction.coerceAtLeast(0.05)).coerceAtLeast(0.01)
        val requiredExitMultiplier = (remainingCostToRecoverUsd / remainingTicketForBreakevenUsd).coerceAtLeast(if (config.asymmetricRunnerRiderMode) 1.10 else 1.008)
        val requiredBreakevenPriceUsd = entry * requiredExitMultiplier
        // A closed position is never reported as profitable, whatever its numbers.
        val isProfitableAfterFees = !position.isClosed && netProfitUsd >= minNetProfitUsd

        return ExactSellFeeBreakdown(
            grossTicketValueUsd = grossRemainingTicketPayoutUsd,
            entryFeesUsd = entryFeesUsd,
            networkSwapFeeUsd = sellChainFeeUsd,
            priorityAndSlippageFeesUsd = sellPriorityFeeUsd,
            totalSellFeesUsd = totalSellFeeUsd,
            totalRoundTripFeesUsd = totalRoundTripFeesUsd,
            netPositionValueUsd = netPositionValueUsd,
            netProfitUsd = netProfitUsd,
            netProfitPct = netProfitPct,
            requiredExitPriceUsd = requiredBreakevenPriceUsd,
            isProfitableAfterFees = isProfitableAfterFees
        )
    }

    fun isGuaranteedRisingMomentum(
        position: DayTradePosition,
        livePriceUsd: Double = position.currentPriceUsd,
        liveMarketItem: MemecoinMarketItem? = null
    ): Boolean {
        val entry = position.entryPriceUsd.coerceAtLeast(1e-12)
        val peak = max(position.peakPriceUsd, livePriceUsd)
        val currentPnlPct = ((livePriceUsd - entry) / entry) * 100.0
        val peakPnlPct = ((peak - entry) / entry) * 100.0
        val retracePct = (peakPnlPct - currentPnlPct).coerceAtLeast(0.0)

        val history = position.priceHistoryUsd
        // If the live price was already appended to history, compare against the tick before it,
        // so a price is not compared with itself.
        val previousPrice = if (history.size >= 2 && abs(history.last() - livePriceUsd) < 1e-12) {
            history[history.size - 2]
        } else {
            history.lastOrNull() ?: entry
        }
        // Retrace is in percentage points of entry; a 1e-12 tolerance treats an unchanged price as
        // rising.
        val isRising = livePriceUsd + 1e-12 >= previousPrice && retracePct < 0.35

        if (!isRising) return false

        // 🧿 If we have a live market snapshot, ensure current 5-minute price change and order flow remain bullish.
        val marketGuaranteedRising = liveMarketItem?.let {
            // Strictly more 5m buys than sells is required here, unlike the candidate filter.
            it.buyPressureRatio >= 0.56 && it.buys5m > it.sells5m && it.priceChange5m >= 1.5
        } ?: true

        return marketGuaranteedRising
    }

}
