package com.example.ui.viewmodel

import com.example.data.model.DayTradeConfig
import com.example.data.model.DayTradePosition
import com.example.data.model.MemecoinMarketItem
import com.example.data.model.NetProfitAccumulatorEvaluation
import java.util.Locale
import kotlin.math.abs

class DayTraderEngine {
    // Decides whether to exit now, using the fee-verified sell breakdown and the most recent price ticks.
    fun evaluateLiveFeeVerifiedNetProfitExit(
        position: DayTradePosition,
        livePriceUsd: Double,
        liveMarketItem: MemecoinMarketItem?,
        config: DayTradeConfig,
        nowMs: Long,
        solPriceUsd: Double
    ): NetProfitAccumulatorEvaluation {
        val breakdown = calculateExactSellFeeBreakdown(
            position = position,
            livePriceUsd = livePriceUsd,
            config = config,
            liveMarketItem = liveMarketItem,
            solPriceUsd = solPriceUsd
        )

        // Runner-rider mode, closed positions and active moonbags skip every tier and reach the
        // no-sell result at the end.
        if (!config.asymmetricRunnerRiderMode && config.feeVerifiedMicroProfitExit && !position.isClosed && !position.isMoonbagActive) {
            // The tiers never sell at a net loss after fees.
            if (!breakdown.isNetProfitableToSellNow) {
                return NetProfitAccumulatorEvaluation(shouldSell = false, breakdown = breakdown)
            }

            // The floor keeps a zero or negative entry price from causing a division by zero.
            val entry = position.entryPriceUsd.coerceAtLeast(1e-12)
            val rawPnlPct = ((livePriceUsd - entry) / entry) * 100.0
            // Including the live price keeps the peak at or above it, so the drop from the peak
            // starts at zero on a new high.
            val effectivePeakPrice = maxOf(position.peakPriceUsd, livePriceUsd)
            val peakPnlPct = 100.0 * ((effectivePeakPrice - entry) / entry)
            // The drop is in percentage points of entry, not of peak. Example: entry 1.00, peak
            // 1.10, live 1.08 gives peak 10, raw 8, drop 2.0.
            val dropFromPeakPct = (peakPnlPct - rawPnlPct).coerceAtLeast(0.0)
            val holdMs = (nowMs - position.openedAtMs).coerceAtLeast(0L)
            // When the live price is already the newest history entry (within 1e-12), compare
            // against the tick before it so the price is not compared with itself. Example:
            // history [1.00, 1.02, 1.01] with live 1.01 gives lastPrice 1.02 and prevPrice 1.00.
            val lastPrice = if (position.priceHistoryUsd.size >= 2 && abs(position.priceHistoryUsd.last() - livePriceUsd) < 1e-12) {
                position.priceHistoryUsd[position.priceHistoryUsd.size - 2]
            } else {
                position.priceHistoryUsd.lastOrNull() ?: entry
            }
            // With fewer than two earlier ticks this falls back to lastPrice, so
            // twoConsecutiveDownTicks stays false.
            val prevPrice = if (position.priceHistoryUsd.size >= 3 && abs(position.priceHistoryUsd.last() - livePriceUsd) < 1e-12) {
                position.priceHistoryUsd[position.priceHistoryUsd.size - 3]
            } else {
                if (position.priceHistoryUsd.size >= 2) position.priceHistoryUsd[position.priceHistoryUsd.size - 2] else lastPrice
            }
            // The 1e-12 margin keeps equal prices from counting as a dip.
            val tickDipping = livePriceUsd + 1e-12 < lastPrice
            val twoConsecutiveDownTicks = tickDipping && (lastPrice + 1e-12 < prevPrice)
            val is100PctRising = isGuaranteedRisingMomentum(position, livePriceUsd, liveMarketItem)
            val confirmedLiveRide = liveMarketItem != null && is100PctRising
            // This is always false when there is no live market item.
            val orderflowReversing = liveMarketItem != null && (
                liveMarketItem.buyPressureRatio < 0.50 ||
                    liveMarketItem.sells5m > liveMarketItem.buys5m ||
                    liveMarketItem.priceChange5m < 0.50
                )

            // Locale.US keeps a dot as the decimal separator whatever the device locale.
            val netUsdStr = "+$${String.format(Locale.US, "%.2f", breakdown.netProfitAfterAllFeesUsd)}"
            val feeUsdStr = "$${String.format(Locale.US, "%.3f", breakdown.totalExitCostUsd)}"

            // 1. ULTRA PEAK INSTITUTIONAL FEE SHIELD:
            // At +20% PnL, a +20% peak or at least $1 net profit, sell everything once the move stalls.
            if (rawPnlPct >= 20.0 || peakPnlPct >= 20.0 || breakdown.netProfitAfterAllFeesUsd >= 1.00) {
                // Sell ALL on lost momentum, a single tick down or a 0.45% drop from the peak.
                val shouldHardSellRunnerPeak = !is100PctRising ||
                    dropFromPeakPct >= 0.45 ||
                    tickDipping ||
                    (liveMarketItem == null && holdMs >= 9_000L)
                if (shouldHardSellRunnerPeak) {
                    val reason = "Hard-Sell All Peak Lock (+${String.format(Locale.US, "%.1f", rawPnlPct)}% • Banked $netUsdStr net after $feeUsdStr fee before drop)"
                    return NetProfitAccumulatorEvaluation(shouldSell = true, breakdown = breakdown, reason = reason)
                }
                // Returning here stops a position at or above +20% from reaching the lower tiers'
                // sell rules. The tiers run from the highest threshold down.
                return NetProfitAccumulatorEvaluation(shouldSell = false, breakdown = breakdown)
            }

            // 2. ADAPTIVE RUNNER CAPTURE (+12% PEAK):
            // If we hit +12% PnL or +12.5% peak, take the fee-verified surge exit once the surge cools.
            if (rawPnlPct >= 12.0 || peakPnlPct >= 12.5) {
                // With live data, a confirmed rising ride vetoes every sell signal. Without it,
                // lost momentum, any dip or a 9 s hold sells.
                val shouldBankSurge = if (liveMarketItem != null) {
                    val deepSurgeHarvest = peakPnlPct >= 16.0 && dropFromPeakPct >= 0.85
                    val hardTickReversal = dropFromPeakPct >= 1.50
                    val orderflowCooling = (orderflowReversing || twoConsecutiveDownTicks) && dropFromPeakPct >= 0.70
                    !confirmedLiveRide && (deepSurgeHarvest || hardTickReversal || orderflowCooling)
                } else {
                    val earlySurgeRugGuard = 0.65
                    !is100PctRising || dropFromPeakPct >= earlySurgeRugGuard || tickDipping || holdMs >= 9_000L
                }
                if (shouldBankSurge) {
                    val reason = "Fee-Verified Surge Harvest (+${String.format(Locale.US, "%.1f", rawPnlPct)}% • Net $netUsdStr after $feeUsdStr sell fee)"
                    return NetProfitAccumulatorEvaluation(shouldSell = true, breakdown = breakdown, reason = reason)
                }
                return NetProfitAccumulatorEvaluation(shouldSell = false, breakdown = breakdown)
            }

            // 3. NORMAL DISPUTE GIVE-BACK FEE SHIELD ENFORCEMENT (+2% TO +6.5% RANGE):
            // If we hit 2.0% to 6.5% peak ranges, we must aggressively secure our profit peaks to shield against pullbacks.
            if (peakPnlPct >= 2.0 && peakPnlPct < 6.5 && rawPnlPct >= 1.15) {
                // Sell on a clear give-back from the peak, two down ticks in a row or reversing order flow.
                val strongGiveBackSignal = peakPnlPct >= 2.5 && dropFromPeakPct >= 1.25
                val quickTaperSignal = rawPnlPct >= 1.15 && (dropFromPeakPct >= 1.85 || twoConsecutiveDownTicks || orderflowReversing)
                
                // With no signal there is no return, so a peak between 4% and 6.5% still gets the
                // tier 4 check.
                if (strongGiveBackSignal || quickTaperSignal) {
                    val aggressiveReason = "Zero Give-Back Fee Shield (+${String.format(Locale.US, "%.1f", rawPnlPct)}% from +${String.format(Locale.US, "%.1f", peakPnlPct)}% peak • Net $netUsdStr)"
                    return NetProfitAccumulatorEvaluation(shouldSell = true, breakdown = breakdown, reason = aggressiveReason)
                }
            }

            // 4. MID-RUNNER EARLY NET-PROFIT BANK (+3.5% PNL OR +4% PEAK):
            // Bank the profit early once momentum breaks; larger peaks tolerate a bigger drop.
            if (rawPnlPct >= 3.5 || peakPnlPct >= 4.0) {
                // Peaks of 7.5% or more get a wider allowed drop of 1.65 points instead of 1.15.
                val largePeakHarvestThreshold = if (rawPnlPct >= 7.0 || peakPnlPct >= 7.5) 1.65 else 1.15
                val shouldBankEarly = if (liveMarketItem != null) {
                    val hardMomentumBreak = dropFromPeakPct >= largePeakHarvestThreshold ||
                        twoConsecutiveDownTicks ||
                        orderflowReversing ||
                        holdMs >= 30_000L
                    !confirmedLiveRide && hardMomentumBreak
                } else {
                    dropFromPeakPct >= 1.10 || tickDipping || holdMs >= 18_000L
                }

                if (shouldBankEarly) {
                    val reason = "Aggressive Early Net-Profit Bank (+${String.format(Locale.US, "%.1f", rawPnlPct)}% from +${String.format(Locale.US, "%.1f", peakPnlPct)}% peak • Net $netUsdStr after $feeUsdStr fee)"
                    return NetProfitAccumulatorEvaluation(shouldSell = true, breakdown = breakdown, reason = reason)
                }
                return NetProfitAccumulatorEvaluation(shouldSell = false, breakdown = breakdown)
            }
        }
        return NetProfitAccumulatorEvaluation(shouldSell = false, breakdown = breakdown)
    }
}
