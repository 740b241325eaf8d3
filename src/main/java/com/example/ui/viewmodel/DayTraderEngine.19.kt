package com.example.ui.viewmodel

import com.example.data.model.BotExecutionMode
import com.example.data.model.DayTradeConfig
import com.example.data.model.DayTradePosition
import com.example.data.model.DayTradeStatus
import java.util.Locale

object DayTraderEngine {

    /**
     * Checks run in a fixed order: hard stop, then the moonbag branch, then profit locking, then
     * full exits, then partial trims. Each action returns early, so a tick performs at most one
     * action.
     */
    fun evaluateTick(
        position: DayTradePosition,
        nextPriceUsd: Double,
        config: DayTradeConfig,
        nowMs: Long
    ): DayTradeStepResult {
        // Closed positions and non-positive prices return the position unchanged, so a bad tick
        // never enters the history or the peak.
        if (position.isClosed || nextPriceUsd <= 0.0) {
            return DayTradeStepResult(position)
        }

        // Clamping entry keeps the divisions finite when entryPriceUsd is zero or negative. Such a
        // position then reports a huge gain.
        val entry = position.entryPriceUsd.coerceAtLeast(1e-12)
        // For example, entry 0.002 and next price 0.0025 give gainPct = 25.0.
        val gainPct = ((nextPriceUsd - entry) / entry) * 100.0
        val peak = maxOf(position.peakPriceUsd, nextPriceUsd)
        // peak includes this tick and entry is positive, so peakPct is always at least gainPct.
        val peakPct = ((peak - entry) / entry) * 100.0
        // Only the most recent 45 prices are kept.
        val newHistory = (position.priceHistoryUsd + nextPriceUsd).takeLast(45)
        // Thresholds compare gainPct + eps so that a gain landing on a threshold after float
        // rounding, such as 14.9999999, still counts as reaching it.
        val eps = 1e-6

        // 1. Instant Hard Stop Loss Shield (Pre-Moonbag only)
        // Runner-rider mode uses a 6%-10% stop; live positions cap the stop at 5%.
        val stopPct = if (config.asymmetricRunnerRiderMode) {
            // For example, a configured stop of 3 becomes 6, and a stop of 12 becomes 10.
            config.hardStopLossPct.coerceIn(6.0, 10.0)
        } else if (position.mode == BotExecutionMode.PUMP_PORTAL_LIVE) {
            // Live stops fall within 1–5%, so a configured 8 becomes 5 and 0.5 becomes 1.
            minOf(config.hardStopLossPct.coerceAtLeast(1.0), 5.0)
        } else {
            config.hardStopLossPct.coerceAtLeast(1.0)
        }

        // The stop only runs before the moonbag starts. The moonbag branch has no loss stop, so a
        // moonbag can sit below entry without being closed here.
        if (!position.isMoonbagActive && gainPct <= -stopPct) {
            // The price and peak are recorded before closing, so the closed position reflects the
            // stop tick.
            val stopPos = position.copy(priceHistoryUsd = newHistory, currentPriceUsd = nextPriceUsd, peakPriceUsd = peak)
            val reason = if (config.asymmetricRunnerRiderMode) {
                "Runner-Rider -${"%.1f".format(Locale.US, stopPct)}% Stop Shield • Sold All 100%"
            } else {
                "Hard -${"%.1f".format(Locale.US, stopPct)}% Stop Shield • Sold All 100%"
            }
            return closeFullPosition(stopPos, config, reason, nowMs)
        }

        // 2. 100X LEGENDARY MOONBAG TRAILING SYSTEM & MILESTONE PULLBACK HARVESTING
        if (position.isMoonbagActive) {
            val updatedMoonbag = position.copy(
                currentPriceUsd = nextPriceUsd,
                peakPriceUsd = peak,
                priceHistoryUsd = newHistory
            )

            // 9900% is 100x the original entry price, not the moonbag base.
            if (gainPct >= 9900.0) { // 100x hit! Secure the entire bag!
                return closeFullPosition(updatedMoonbag, config, "100X LEGENDARY MOONBAG TARGET HIT (+${"%.0f".format(Locale.US, gainPct)}%) • Sold All 100%", nowMs)
            }

            // DYNAMIC ACTIVE PRICE POSITION PULLBACK HARVESTING!
            // Instead of waiting for a catastrophic drop, lock in profits when price touches an active local Peak & pins back!
            val moonbagBasePrice = updatedMoonbag.moonbagEntryPriceUsd.takeIf { it > 0.0 } ?: entry
            // For example, with a base of 1.0, a peak of 1.45 qualifies. A stored peakMultiple of
            // 2.4 or more qualifies whatever the peak is.
            val isPeakAboveMilestone = peak >= 1.45 * moonbagBasePrice || updatedMoonbag.peakMultiple >= 2.4
            
            // Check if price has pulled back down to lock in profits from local Peak (either 32% pulls back at 4X+, or 24% at lower multiples)
            val pullbackTriggerPct = if (updatedMoonbag.peakMultiple >= 4.0) 0.68 else 0.76
            val isPullback = isPeakAboveMilestone && nextPriceUsd <= (peak * pullbackTriggerPct)

            // A pullback only closes while the gain is at least 18%. With entry 1.0, peak 2.0 and
            // a multiple under 4, the trigger price is 1.52 (gain 52%, so it closes). A single
            // tick that drops below 1.18 does not close.
            if (isPullback && gainPct >= 18.0) { // Secure the pullback only while still at least 18% in profit
                // This is the current price multiple for the note, floored at 0.1. It is not the
                // peak multiple.
                val peakMultiple = (nextPriceUsd / entry).coerceAtLeast(0.1)
                return closeFullPosition(updatedMoonbag, config, "Moonbag Peak Shield (+${"%.0f".format(Locale.US, gainPct)}%) • Locked ${"%.1f".format(Locale.US, peakMultiple)}x Gain", nowMs)
            }

            var autoScaleTier: Pair<Int, Int>? = null
            val currentMLUsd = updatedMoonbag.liveMoonbagValueUsd
            val currentMLSol = updatedMoonbag.liveMoonbagValueSol

            // MOONBAG GURU LADDER
            if (gainPct + eps >= 4900.0 && updatedMoonbag.highestScaleTierSold < 8) autoScaleTier = 8 to 25     // 50.0x scale!
            else if (gainPct + eps >= 2400.0 && updatedMoonbag.highestScaleTierSold < 7) autoScaleTier = 7 to 25 // 25.0x scale!
            else if (gainPct + eps >= 900.0 && updatedMoonbag.highestScaleTierSold < 6) autoScaleTier = 6 to 20  // 10.0x scale!
            else if (gainPct + eps >= 400.0 && updatedMoonbag.highestScaleTierSold < 5) autoScaleTier = 5 to 20  // 5.0x scale!

            // A moonbag worth under $2 does not scale. The tier stays unsold and can fire on a
            // later tick.
            if (autoScaleTier != null && currentMLUsd >= 2.0) {
                val (tNum, sellPct) = autoScaleTier!!
                val fraction = sellPct / 100.0
                val keepFraction = 1.0 - fraction

                // Sell the tier's share of the live moonbag balance
                val sellUsd = currentMLUsd * fraction
                // For example, selling 25% of $40 is $10. With a fee fraction of 0.01 the fee is
                // $0.10, leaving $9.90 realized.
                val sellFees = sellUsd * config.feeFractionRoundTrip
                val realizedMoonbagUsd = (sellUsd - sellFees).coerceAtLeast(0.0)

                val sellSol = currentMLSol * fraction
                val realizedMoonbagSol = ((1.0 - config.feeFractionRoundTrip) * sellSol).coerceAtLeast(0.0)

                // The floors of $1 and 0.001 SOL keep scaling from ever emptying the moonbag.
                val nextMLUsd = (currentMLUsd * keepFraction).coerceAtLeast(1.0)
                val nextMLSol = (currentMLSol * keepFraction).coerceAtLeast(0.001)

                val multLabel = nextPriceUsd / entry
                val scaleNote = "Moonbag Scale (${"%.1f".format(Locale.US, multLabel)}x): Sold $sellPct% (+$${"%.2f".format(Locale.US, realizedMoonbagUsd)}) • $${"%.2f".format(Locale.US, nextMLUsd)} still riding!"

                val scaledMoonbagPos = updatedMoonbag.copy(
                    realizedUsd = updatedMoonbag.realizedUsd + realizedMoonbagUsd,
                    realizedSol = updatedMoonbag.realizedSol + realizedMoonbagSol,
                    liveMoonbagValueUsd = nextMLUsd,
                    liveMoonbagValueSol = nextMLSol,
                    moonbagEntryPriceUsd = nextPriceUsd, // Reset the moonbag basis
                    highestScaleTierSold = tNum,
                    feesPaidUsd = updatedMoonbag.feesPaidUsd + sellFees,
                    tradeEntryNotes = scaleNote
                )
                return DayTradeStepResult(
                    position = scaledMoonbagPos,
                    isFullClosed = false,
                    soldOriginalPercent = sellPct,
                    realizedSol = realizedMoonbagSol,
                    notes = "${position.symbol} $scaleNote"
                )
            }
            // No action this tick, but the price, peak and history are still updated.
            return DayTradeStepResult(updatedMoonbag)
        }

        // 3. Speed Day Trader Pro Profit Protection Logic
        var isNowLocked = position.isProfitLocked
        var updatedTrailingFloor = position.trailingFloorPct
        var updatedStatus = position.status

        // proSellStart falls in 10–35 in runner mode and is at least 15 otherwise.
        val proSellStart = if (config.asymmetricRunnerRiderMode) {
            config.proSellStartPct.coerceIn(10.0, 35.0)
        } else {
            config.proSellStartPct.coerceAtLeast(15.0)
        }
        if (config.asymmetricRunnerRiderMode) {
            // Aggressive chop harvest is only possible when proSellStart is between 10 and 13.
            val isAggressiveChopHarvest = proSellStart <= 13.0
            // Runner mode also locks on the peak, so a position that touched the start and fell
            // back still gets a floor.
            if (gainPct + eps >= proSellStart || peakPct + eps >= proSellStart) {
                isNowLocked = true
                updatedStatus = DayTradeStatus.PROFIT_LOCKED
                
                val baseTrailingFloor = if (isAggressiveChopHarvest) {
                    7.5
                } else if (proSellStart <= 17.0) {
                    12.5
                } else {
                    14.5
                }
                
                // For example, peakPct 600 gives a floor of 510, and peakPct 80 gives 72.5.
                val newTrailFloor: Double = if (peakPct + eps >= 500.0) {
                    // 500% peak profit+ (6.0x to the moon!) -> Let it ride with a very deep 15% pull back channel!
                    (peakPct * 0.85).coerceAtLeast(380.0)
                } else if (peakPct + eps >= 150.0) {
                    // 150% peak profit+ (2.5x runner+) -> deep 11% pull back channel
                    (peakPct * 0.89).coerceAtLeast(125.0)
                } else if (peakPct + eps >= 80.0) {
                    // 80% peak profit+ (1.8x runner) -> Up to 7.5% pull back
                    (peakPct - 7.5).coerceAtLeast(68.0)
                } else if (peakPct + eps >= 45.0) {
                    // 45% peak profit+ (1.45x gem!) -> Up to 6% pull back
                    (peakPct - 6.0).coerceAtLeast(38.0)
                } else if (peakPct + eps >= 32.0) {
                    // 32% peak profit+ -> Tight 5% random wick noise shield
                    (peakPct - 5.0).coerceAtLeast(25.0)
                } else {
                    // Standard runner immediate trailing channel (3.5% in chop, 4.0% in clean trends)
                    val pullBack = if (isAggressiveChopHarvest) 3.5 else 4.0
                    (peakPct - pullBack).coerceAtLeast(baseTrailingFloor)
                }
                
                // maxOf ratchets the floor so it never falls between ticks. A null floor is seeded
                // with the base value.
                updatedTrailingFloor = maxOf(updatedTrailingFloor ?: baseTrailingFloor, newTrailFloor)
            } else if (peakPct + eps >= 14.0) {
                isNowLocked = true
                updatedStatus = DayTradeStatus.PROFIT_LOCKED
                val softerChopFootprint = (peakPct - 3.5).coerceAtLeast(10.5)
                updatedTrailingFloor = maxOf(updatedTrailingFloor ?: 10.5, softerChopFootprint)
            } else if (peakPct + eps >= 10.5) {
                isNowLocked = true
                updatedStatus = DayTradeStatus.PROFIT_LOCKED
                val softerChopFootprint = (peakPct - 3.0).coerceAtLeast(7.5)
                updatedTrailingFloor = maxOf(updatedTrailingFloor ?: 7.5, softerChopFootprint)
            } else if (peakPct + eps >= 8.0) {
                isNowLocked = true
                updatedStatus = DayTradeStatus.PROFIT_LOCKED
                // A peak of 8–10.5% locks a fixed 5.2% floor.
                updatedTrailingFloor = maxOf(updatedTrailingFloor ?: 5.2, 5.2)
            } else if (isAggressiveChopHarvest && peakPct + eps >= config.chopFearLockTriggerPct.coerceIn(6.0, 7.9)) {
                isNowLocked = true
                updatedStatus = DayTradeStatus.PROFIT_LOCKED
                val minimumChopLandFloor = 3.5
                updatedTrailingFloor = maxOf(updatedTrailingFloor ?: minimumChopLandFloor, minimumChopLandFloor)
            }
        } else {
            // CLASSIC PRO TRAILING HARVEST MATH
            if (gainPct + eps >= proSellStart) {
                isNowLocked = true
                updatedStatus = DayTradeStatus.PROFIT_LOCKED
                // The clamp can lift the new floor above the current gain, and then the floor is
                // hit on this same tick. For example, with proSellStart 15 and gain 16: 16 − 3.5 =
                // 12.5, lifted to 16.5, so the position exits at once.
                val newTrailFloor: Double = if (peakPct + eps >= 500.0) {
                    // 500% peak profit+ -> Allow a deep pullback of 20% of the peak gain
                    (gainPct - (peakPct * 0.20)).coerceAtLeast(350.0)
                } else if (peakPct + eps >= 150.0) {
                    // 150% peak profit+ -> Allow a pullback of 18% of the peak gain
                    (gainPct - (peakPct * 0.18)).coerceAtLeast(100.0)
                } else if (peakPct + eps >= 90.0) {
                    // 90% peak profit+ -> Trail 5.5 points below the current gain
                    (gainPct - 5.5).coerceAtLeast(80.0)
                } else if (peakPct + eps >= 65.0) {
                    (gainPct - 5.0).coerceAtLeast(58.0)
                } else if (peakPct + eps >= 40.0) {
                    (gainPct - 3.8).coerceAtLeast(35.0)
                } else {
                    (gainPct - 3.5).coerceAtLeast(16.5)
                }
                updatedTrailingFloor = maxOf(updatedTrailingFloor ?: 16.5, newTrailFloor)
            } 
            // Standard Speed Trader Logic
            else if (gainPct + eps >= config.trailingLockActivatePct) {
                isNowLocked = true
                updatedStatus = DayTradeStatus.PROFIT_LOCKED
                // When the activate setting is at least 10 and the gain is at least 16.5%, the
                // drop is capped at 4 points.
                val protectDrop = if (config.trailingLockActivatePct >= 10.0 && gainPct + eps >= 16.5) {
                    minOf(config.trailingDropPct, 4.0)
                } else {
                    config.trailingDropPct
                }
                val tierFloor = if (config.trailingLockActivatePct >= 10.0 && gainPct + eps >= 16.5) {
                    13.0
                } else if (config.trailingLockActivatePct >= 10.0 && gainPct + eps >= 14.0) {
                    10.2
                } else {
                    1.2
                }
                // For example, a gain of 18 with a drop of 4 gives 14, which stays above the 13
                // tier floor.
                val newTrailFloor = (gainPct - protectDrop).coerceAtLeast(tierFloor)
                updatedTrailingFloor = maxOf(updatedTrailingFloor ?: tierFloor, newTrailFloor)
            } else if (config.trailingLockActivatePct >= 8.0) {
                val isLive = position.mode == BotExecutionMode.PUMP_PORTAL_LIVE
                if (gainPct + eps >= 16.5) {
                    isNowLocked = true
                    updatedStatus = DayTradeStatus.PROFIT_LOCKED
                    val safeFloor = if (isLive) 13.8 else 13.0
                    updatedTrailingFloor = maxOf(updatedTrailingFloor ?: safeFloor, safeFloor)
                } else if (gainPct + eps >= 14.0) {
                    isNowLocked = true
                    updatedStatus = DayTradeStatus.PROFIT_LOCKED
                    val safeFloor = if (isLive) 11.0 else 10.2
                    updatedTrailingFloor = maxOf(updatedTrailingFloor ?: safeFloor, safeFloor)
                } else if (gainPct + eps >= 11.0) {
                    isNowLocked = true
                    updatedStatus = DayTradeStatus.PROFIT_LOCKED
                    val safeFloor = if (isLive) 8.2 else 7.4
                    updatedTrailingFloor = maxOf(updatedTrailingFloor ?: safeFloor, safeFloor)
                } else if (gainPct + eps >= 8.0) {
                    isNowLocked = true
                    updatedStatus = DayTradeStatus.PROFIT_LOCKED
                    val safeFloor = if (isLive) 5.5 else 4.8
                    updatedTrailingFloor = maxOf(updatedTrailingFloor ?: safeFloor, safeFloor)
                } else if (gainPct + eps >= 6.5) {
                    isNowLocked = true
                    updatedStatus = DayTradeStatus.PROFIT_LOCKED
                    val safeFloor = if (isLive) 4.0 else 3.2
                    updatedTrailingFloor = maxOf(updatedTrailingFloor ?: safeFloor, safeFloor)
                } else if (gainPct + eps >= 5.2) {
                    isNowLocked = true
                    updatedStatus = DayTradeStatus.PROFIT_LOCKED
                    val safeFloor = if (isLive) 2.8 else 2.1
                    updatedTrailingFloor = maxOf(updatedTrailingFloor ?: safeFloor, safeFloor)
                } else if (gainPct + eps >= 4.0) {
                    isNowLocked = true
                    updatedStatus = DayTradeStatus.PROFIT_LOCKED
                    val safeFloor = if (isLive && position.investedUsd < 7.5) 2.1 else 1.2
                    updatedTrailingFloor = maxOf(updatedTrailingFloor ?: safeFloor, safeFloor)
                } else if (isLive && position.investedUsd < 7.5 && gainPct + eps >= 3.2) {
                    isNowLocked = true
                    updatedStatus = DayTradeStatus.PROFIT_LOCKED
                    updatedTrailingFloor = maxOf(updatedTrailingFloor ?: 1.65, 1.65)
                } else if (isLive && position.investedUsd < 7.5 && gainPct + eps >= 2.4) {
                    isNowLocked = true
                    updatedStatus = DayTradeStatus.PROFIT_LOCKED
                    updatedTrailingFloor = maxOf(updatedTrailingFloor ?: 1.25, 1.25)
                } else if (!(position.mode == BotExecutionMode.PUMP_PORTAL_LIVE && position.investedUsd < 7.5) && gainPct + eps >= 2.2) {
                    isNowLocked = true
                    updatedStatus = DayTradeStatus.PROFIT_LOCKED
                    updatedTrailingFloor = maxOf(updatedTrailingFloor ?: 1.0, 1.0)
                } else if (!(position.mode == BotExecutionMode.PUMP_PORTAL_LIVE && position.investedUsd < 7.5) && gainPct + eps >= 1.8) {
                    isNowLocked = true
                    updatedStatus = DayTradeStatus.PROFIT_LOCKED
                    updatedTrailingFloor = maxOf(updatedTrailingFloor ?: 0.7, 0.7)
                } else if (!(position.mode == BotExecutionMode.PUMP_PORTAL_LIVE && position.investedUsd < 7.5) && gainPct + eps >= 1.45) {
                    isNowLocked = true
                    updatedStatus = DayTradeStatus.PROFIT_LOCKED
                    updatedTrailingFloor = maxOf(updatedTrailingFloor ?: 0.45, 0.45)
                }
            }
        }

        val updatedPos = position.copy(
            currentPriceUsd = nextPriceUsd,
            peakPriceUsd = peak,
            priceHistoryUsd = newHistory,
            isProfitLocked = isNowLocked,
            trailingFloorPct = updatedTrailingFloor,
            status = updatedStatus
        )

        val shouldTakeProfit = gainPct + eps >= config.quickTakeProfitPct
        // The check uses the floor just updated on this tick.
        val trailingFloorHit = if (isNowLocked && updatedTrailingFloor != null) {
            val floor = updatedTrailingFloor
            val result = gainPct <= floor + eps
            result
        } else {
            false
        }
        
        // For example, a multiple of 3.0 gives 200%. Values below 2.0 give 100%.
        val moonbagMin = (config.moonbagMinMultiple.coerceAtLeast(2.0) - 1.0) * 100.0 // 2.0x = 100% profit gain
        val hitMoonbagThreshold = gainPct + eps >= moonbagMin.coerceAtLeast(100.0)
        
        // Classic mode only: the peak passed the threshold and the gain is still at least 65%.
        val peakWas2x = !config.asymmetricRunnerRiderMode && peakPct + eps >= moonbagMin.coerceAtLeast(100.0) && gainPct >= 65.0
        val is2xPlus = hitMoonbagThreshold || peakWas2x

        val hasMoreRunnerPotential = hasMoonbagRunnerPotential(updatedPos, config)
        val shouldReceiveMoonbag = is2xPlus && hasMoreRunnerPotential

        // On take profit or floor hit, a qualifying runner converts fully to a moonbag
        if (shouldTakeProfit || trailingFloorHit) {
            if (shouldReceiveMoonbag) {
                val trigger = if (shouldTakeProfit) {
                    "Guru 2x+ TP +${"%.1f".format(Locale.US, gainPct)}%"
                } else {
                    "Guru 2x+ Profit Lock +${"%.1f".format(Locale.US, gainPct)}%"
                }
                return harvestPositionToMoonbag(updatedPos, config, trigger)
            } else {
                // Non-qualifying positions close fully
                val reason = if (shouldTakeProfit) {
                    "Fast TP +${"%.1f".format(Locale.US, gainPct)}% • Sold All 100%"
                } else if (peakPct + eps >= proSellStart) {
                    "Pro 20%+ Profit Harvest (+${"%.1f".format(Locale.US, gainPct)}%) • Sold Remainder"
                } else {
                    "Trailing Profit Floor (+${"%.1f".format(Locale.US, gainPct)}%) • Sold All 100%"
                }
                return closeFullPosition(updatedPos, config, reason, nowMs)
            }
        }

        // Partial trims are reached only when no full exit happened this tick.
        if (gainPct + eps >= proSellStart) {
            // 4. Convert the rest to a Moonbag on massive pumps (2x+) once a first trim is banked, even if trailing floor hasn't triggered yet!
            if (shouldReceiveMoonbag && updatedPos.highestScaleTierSold >= 1 && gainPct + eps >= 115.0) {
                return harvestPositionToMoonbag(updatedPos, config, "Pro 2x+ Runner Moonbag (+${"%.1f".format(Locale.US, gainPct)}%)")
            }

            // 5. Speed Day Trader's Partial Scale-Outs on Fast Launches
            var autoScaleTier: Pair<Int, Int>? = null
            val isSniper = updatedPos.investedUsd < 8.0 // Compact Sniper Tickets harvest faster

            if (config.asymmetricRunnerRiderMode) {
                val tier2Threshold = when {
                    proSellStart <= 13.0 -> 22.0 // Aggressive chop harvest reaches the second tier earlier
                    proSellStart <= 17.0 -> 28.0
                    else -> 32.0
                }
                val tier1SellPct = if (proSellStart <= 17.0) 50 else 45
                if (gainPct + eps >= tier2Threshold && updatedPos.highestScaleTierSold < 2) autoScaleTier = 2 to 50
                else if (gainPct + eps >= proSellStart && updatedPos.highestScaleTierSold < 1) autoScaleTier = 1 to tier1SellPct
            } else if (!hasMoreRunnerPotential) {
                // Non-runners scale out harder to de-risk
                if (gainPct + eps >= 50.0 && updatedPos.highestScaleTierSold < 3) autoScaleTier = 3 to 50
                else if (gainPct + eps >= proSellStart && updatedPos.highestScaleTierSold < 1) autoScaleTier = 1 to 45
            } else {
                if (isSniper) {
                    // Snipers realize capital faster in larger trims
                    if (gainPct + eps >= 55.0 && updatedPos.highestScaleTierSold < 3) autoScaleTier = 3 to 30
                    else if (gainPct + eps >= proSellStart && updatedPos.highestScaleTierSold < 1) autoScaleTier = 1 to 25
                } else {
                    if (gainPct + eps >= 90.0 && updatedPos.highestScaleTierSold < 4) autoScaleTier = 4 to 20
                    else if (gainPct + eps >= 65.0 && updatedPos.highestScaleTierSold < 3) autoScaleTier = 3 to 20
                    else if (gainPct + eps >= 40.0 && updatedPos.highestScaleTierSold < 2) autoScaleTier = 2 to 15
                    else if (gainPct + eps >= proSellStart && updatedPos.highestScaleTierSold < 1) autoScaleTier = 1 to 12
                }
            }

            // Trimming stops once 25% or less of the original stake remains.
            if (autoScaleTier != null && updatedPos.remainingFraction > 0.25) {
                val (tNum, sellPct) = autoScaleTier!!
                var fraction = sellPct / 100.0
                // Sell a percentage of the CURRENT REMAINING BAG to calculate true residual allocation
                fraction = fraction.coerceIn(0.05, 0.5)
                // For example, remaining 0.8 with a 20% sale gives reduction 0.16 and keep 0.64.
                val reduction = updatedPos.remainingFraction * fraction
                var keepFraction = updatedPos.remainingFraction * (1.0 - fraction)
                // Trims need remainingFraction > 0.25 and sell at most 50%, so keep is always
                // above 0.125 and this 0.10 floor never applies to these tiers.
                keepFraction = keepFraction.coerceAtLeast(0.10) // minimum 10% of the original stake remains

                // Abstract realised proceeds scaled by multiplier
                val mult = (nextPriceUsd / entry).coerceAtLeast(1.0)
                // For example, $10 invested, reduction 0.16 and mult 1.5 give $2.40 gross.
                val soldRealUsd = updatedPos.investedUsd * reduction * mult
                val feesUsd = soldRealUsd * config.feeFractionRoundTrip
                val netRealizedUsd = (soldRealUsd - feesUsd).coerceAtLeast(0.0)

                val soldRealSol = updatedPos.investedSol * reduction * mult
                // Subtract half the priority fee from the realized SOL.
                var netRealizedSol = ((1.0 - config.feeFractionRoundTrip) * soldRealSol) - (config.priorityFeeSol * 0.5)
                netRealizedSol = netRealizedSol.coerceAtLeast(0.0)

                // toInt truncates, so 0.639 shows as 63%.
                val remPct = (keepFraction * 100.0).toInt()
                val scaleNote = "Pro Trim #$tNum (+${"%.1f".format(Locale.US, gainPct)}%): Sold $sellPct% (+$${"%.2f".format(Locale.US, netRealizedUsd)}) • $remPct% riding"

                val resultingPos = updatedPos.copy(
                    remainingFraction = keepFraction,
                    realizedUsd = updatedPos.realizedUsd + netRealizedUsd,
                    realizedSol = updatedPos.realizedSol + netRealizedSol,
                    highestScaleTierSold = tNum,
                    feesPaidUsd = updatedPos.feesPaidUsd + feesUsd,
                    tradeEntryNotes = scaleNote
                )
                return DayTradeStepResult(
                    position = resultingPos,
                    isFullClosed = false,
                    soldOriginalPercent = sellPct,
                    realizedSol = netRealizedSol,
                    notes = "${position.symbol} $scaleNote"
                )
            }
        }

        return DayTradeStepResult(updatedPos)
    }

}
