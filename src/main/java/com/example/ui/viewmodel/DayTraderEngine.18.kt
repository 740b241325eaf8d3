package com.example.ui.viewmodel

import com.example.data.model.BotExecutionMode
import com.example.data.model.DayTradeConfig
import com.example.data.model.DayTradePosition
import com.example.data.model.MemecoinMarketItem
import java.util.Locale
import kotlin.math.max

// Early-exit and upgrade reason checks for open day-trade positions, plus a check
// for moonbag runner potential.
class DayTraderEngine {

    fun evaluateEarlyUnderperformerExitReason(
        position: DayTradePosition,
        liveMarketItem: MemecoinMarketItem?,
        nowMs: Long,
        config: DayTradeConfig
    ): String? {
        // Closed, moonbag or profit-locked positions never get an early exit.
        if (position.isClosed || position.isMoonbagActive || position.isProfitLocked) return null

        // LP shields: exit when live LP is tiny, or has dropped 25%+ from a sizeable entry LP.
        if (liveMarketItem != null) {
            // The range starts at 1.0, so a liquidity of 0 never triggers this shield.
            if (liveMarketItem.liquidityUsd in 1.0..2500.0) {
                return "LP Drain Shield (< $2.5K LP)"
            }
            if (position.entryLiquidityUsd >= 10000.0) {
                // With an entry LP of 20,000 the threshold is 15,000, so a live LP of 15,000 or
                // less exits.
                val collapseThresholdUsd = position.entryLiquidityUsd * 0.75
                if (liveMarketItem.liquidityUsd in 1.0..collapseThresholdUsd) {
                    return "LP Collapse Shield (LP -25%+ drop)"
                }
            }
        }

        val holdMs = nowMs - position.openedAtMs
        val currentPnlPct = position.rawPnlPct
        // The floor stops a zero entry price from dividing by zero. An entry of 0.001 with a peak
        // of 0.00115 gives maxPnlPct 15.0.
        val entryValue = position.entryPriceUsd.coerceAtLeast(1e-12)
        val maxPnlPct = ((position.peakPriceUsd - entryValue) / entryValue) * 100.0

        // Asymmetric runner rider: let winners run and only cut on clear dump or
        // dead-trade patterns before the hard stop.
        if (config.asymmetricRunnerRiderMode) {
            if (
                holdMs >= 15_000L &&
                currentPnlPct <= -6.0 &&
                liveMarketItem != null &&
                liveMarketItem.buyPressureRatio < 0.30 &&
                liveMarketItem.sells5m >= max(8, liveMarketItem.buys5m * 2)
            ) {
                return "Runner Whale-Dump Rug Shield (${"%.1f".format(Locale.US, currentPnlPct)}% • ${(liveMarketItem.buyPressureRatio * 100.0).toInt()}% buys)"
            }
            if (
                holdMs >= 180_000L &&
                maxPnlPct < 1.5 &&
                currentPnlPct <= -4.5 &&
                liveMarketItem != null &&
                liveMarketItem.buyPressureRatio < 0.46 &&
                liveMarketItem.sells5m > liveMarketItem.buys5m
            ) {
                return "3m Dead-On-Arrival Cut (${"%.1f".format(Locale.US, currentPnlPct)}% • ${(liveMarketItem.buyPressureRatio * 100.0).toInt()}% buys)"
            }
            if (
                holdMs >= 480_000L &&
                maxPnlPct < 6.5 &&
                currentPnlPct <= 1.5 &&
                liveMarketItem != null &&
                liveMarketItem.buyPressureRatio < 0.46 &&
                liveMarketItem.sells5m > liveMarketItem.buys5m
            ) {
                return "8m Bearish Slot Recycle (${"%.1f".format(Locale.US, currentPnlPct)}% • ${(liveMarketItem.buyPressureRatio * 100.0).toInt()}% buys)"
            }
            // Runner mode returns here, so the hard-stop and pre-stop checks below never run for
            // it.
            return null
        }

        // Live PumpPortal positions clamp the stop to 2.5..5.0, so a configured 8.0 becomes 5.0.
        // Other modes only get the 2.5 floor.
        val hardStopPct =
            if (position.mode == BotExecutionMode.PUMP_PORTAL_LIVE)
                config.hardStopLossPct.coerceAtLeast(2.5).coerceAtMost(5.0)
            else
                config.hardStopLossPct.coerceAtLeast(2.5)

        // Once the loss reaches the hard stop, no early-exit reason is returned.
        if (currentPnlPct <= -hardStopPct) return null

        // When the hard stop is clamped to its 2.5 floor, any loss of -3.2% or worse already
        // returned null above, so this cut only fires when the hard stop is set above 3.2.
        if (
            holdMs >= 3_000L &&
            currentPnlPct <= -3.2
        ) {
            return "Pre-Stop Momentum Cut (${"%.1f".format(Locale.US, currentPnlPct)}%)"
        }

        // For the first 8 seconds, only the checks above can close the position.
        if (holdMs < 8_000L) return null
        // This is always false when there is no live market item.
        val hasFreshBearishFlow =
            liveMarketItem != null &&
            (liveMarketItem.buyPressureRatio < 0.48 ||
                liveMarketItem.sells5m > liveMarketItem.buys5m ||
                liveMarketItem.priceChange5m <= -2.0)

        if (holdMs >= 9_000L && currentPnlPct <= -2.0 && hasFreshBearishFlow) {
            return "Pre-Stop Bearish Flow (${"%.1f".format(Locale.US, currentPnlPct)}%)"
        }

        // Missing live market data counts toward the cut rather than against it.
        if (
            currentPnlPct <= -2.8 &&
            (
                liveMarketItem == null ||
                    liveMarketItem.buyPressureRatio < 0.55 ||
                    holdMs >= 16_000L
            )
        ) {
            return "Pre-Stop Momentum Cut (${"%.1f".format(Locale.US, currentPnlPct)}%)"
        }

        if (
            holdMs >= 10_000L &&
            maxPnlPct >= 2.2 &&
            currentPnlPct <= -0.8 &&
            (liveMarketItem == null || liveMarketItem.buyPressureRatio < 0.53)
        ) {
            return "Pre-Stop Failed Breakout (${"%.1f".format(Locale.US, currentPnlPct)}%)"
        }

        if (
            holdMs >= 22_000L &&
            currentPnlPct <= -1.8 &&
            maxPnlPct < 0.9 &&
            (liveMarketItem == null || liveMarketItem.buyPressureRatio < 0.53)
        ) {
            return "Pre-Stop Slow Bleed Guard (${"%.1f".format(Locale.US, currentPnlPct)}%)"
        }

        if (
            holdMs >= 45_000L &&
            position.investedUsd <= 6.5 &&
            currentPnlPct in -1.6..0.45 &&
            liveMarketItem != null &&
            liveMarketItem.buyPressureRatio < 0.49 &&
            liveMarketItem.sells5m > liveMarketItem.buys5m
        ) {
            return "Stagnant Slot Recycle ($5 Fast: ${"%.1f".format(Locale.US, currentPnlPct)}%)"
        }

        if (
            holdMs >= 75_000L &&
            currentPnlPct in -1.5..0.5 &&
            liveMarketItem != null &&
            (
                liveMarketItem.buyPressureRatio < 0.49 ||
                    liveMarketItem.sells5m > liveMarketItem.buys5m
            )
        ) {
            return "Stagnant Slot Recycle (${"%.1f".format(Locale.US, currentPnlPct)}%)"
        }

        if (
            holdMs >= 2 * 60_000L &&
            maxPnlPct < 1.0 &&
            currentPnlPct in -1.6..0.45
        ) {
            return "Stagnant Slot Recycle (2m Dead-Flat: ${"%.1f".format(Locale.US, currentPnlPct)}%)"
        }

        return null
    }

    fun evaluateOpportunityUpgradeReason(
        position: DayTradePosition,
        liveMarketItem: MemecoinMarketItem?,
        topScannedScore: Int,
        nowMs: Long,
        config: DayTradeConfig = DayTradeConfig(),
    ): String? {
        if (config.asymmetricRunnerRiderMode) return null
        if (position.isClosed || position.isMoonbagActive || position.isProfitLocked) return null

        val holdMs = nowMs - position.openedAtMs
        // Stronger candidates need a shorter hold before the upgrade check applies.
        val minHoldBeforeUpgradeMs = when {
            topScannedScore >= 86 -> 18_000L
            topScannedScore >= 78 -> 22_000L
            else -> 28_000L
        }
        if (holdMs < minHoldBeforeUpgradeMs) return null

        val currentPnlPct = position.rawPnlPct
        val isMuchWeakerThanReplacement =
            currentPnlPct in -2.5..0.5 &&
                (liveMarketItem == null || liveMarketItem.buyPressureRatio < 0.58 || liveMarketItem.priceChange5m < 3.5)

        if (!isMuchWeakerThanReplacement) return null
        // The candidate must score at least 78 and at least 10 above this position's confluence. A
        // confluence of 75 needs a score of 85.
        if (topScannedScore >= max(78, position.confluenceScore + 10)) {
            return "Opportunity King Upgrade (${"%.1f".format(Locale.US, position.rawPnlPct)}%)"
        }
        return null
    }

    fun hasMoonbagRunnerPotential(position: DayTradePosition, config: DayTradeConfig): Boolean {
        if (!config.keepMoonbagOnRunners) return false
        // The invested amount must exceed 115% of the reserve. A reserve of 2.0 needs more than
        // 2.3 invested.
        if (position.investedUsd <= config.moonbagReserveUsd * 1.15) return false
        val hasHighConfluence = position.confluenceScore >= 65
        val hasGemSignal = position.entrySignals.any { it.contains("100x Gem", true) }
        // The 1e-6 tolerance lets a peak multiple that rounds to just under 1.5 still count.
        val strongBreakoutVelocity = position.peakMultiple + 1e-6 >= 1.5 && position.confluenceScore >= 55
        return hasHighConfluence || hasGemSignal || strongBreakoutVelocity
    }

}
