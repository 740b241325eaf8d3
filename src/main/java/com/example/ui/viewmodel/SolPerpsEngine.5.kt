package com.example.ui.viewmodel

import com.example.data.model.PerpPositionStatus
import com.example.data.model.PerpSide
import com.example.data.model.PerpsExecutionMode
import com.example.data.model.SolPerpConfig
import com.example.data.model.SolPerpPosition
import java.util.Locale
import kotlin.math.min

// This file is one excerpt of the SolPerpsEngine class. It holds the position tick
// evaluation, stop and profit-floor adjustments, and partial or full position closing.
// Members used here but declared in other parts of the class:
//   fun computeOrderFeeSol(notionalSizeSol: Double, venue: PerpsVenue): Double
//   class PositionTickOutcome
class SolPerpsEngine {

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
        // Nothing is updated here, including lastTickAtMs, so the next valid tick accrues funding
        // over the whole gap.
        if (position.isClosed || markPriceUsd <= 0.0) {
            return PositionTickOutcome(updatedPosition = position)
        }

        // A negative gap is clamped to zero, so funding never reverses when the clock goes
        // backwards.
        val elapsedMs = (nowMs - position.lastTickAtMs).coerceAtLeast(0L)
        val elapsedHours = elapsedMs.toDouble() / 3_600_000.0

        // Funding accrued this tick: size * (rate/8h) * hours * sideSign (long pays +, short receives -)
        var fundingDeltaSol = 0.0
        if (elapsedHours > 0.0) {
            // For example, 2 SOL remaining at a rate of 0.0001 per 8h over 4h accrues 0.0001 SOL.
            // A positive value is recorded as paid.
            val notionalSol = position.remainingSizeSol * (fundingRate8h / 8.0) * elapsedHours
            fundingDeltaSol = if (position.side == PerpSide.LONG) notionalSol else -notionalSol
        }

        // Peak and trough are both tracked whatever the side. The trailing rule reads the peak for
        // longs and the trough for shorts.
        val newPeak = kotlin.math.max(position.peakPriceUsd, markPriceUsd)
        val newTrough = min(position.troughPriceUsd, markPriceUsd)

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
        // Liquidation is checked before the stop, so a gap through both counts as liquidation. The
        // remaining collateral is lost and nothing is returned to the balance.
        if (liquidated) {
            val lostSol = pos.remainingCollateralSol
            pos = pos.copy(
                status = PerpPositionStatus.LIQUIDATED,
                remainingFraction = 0.0,
                closedAtMs = nowMs,
                realizedPnlSol = pos.realizedPnlSol - lostSol,
                realizedPnlUsd = pos.realizedPnlUsd - lostSol * markPriceUsd,
                exitReason = "Isolated Liquidation @ $%.2f".format(Locale.US, markPriceUsd)
            )
            return PositionTickOutcome(
                updatedPosition = pos,
                includeProceedsToBalanceSol = 0.0,
                realizedPnlClosedSol = -lostSol,
                actionLog = "LIQUIDATED ${position.side.label} SOL-PERP @ $${String.format(Locale.US, "%.2f", markPriceUsd)}",
                isFullyClosed = true,
                closedFractionAdded = 1.0,
                exitReason = pos.exitReason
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
        // The stop is tested before breakeven is armed, so a stop armed on this tick first applies
        // on the next tick.
        if (hitStopLoss) {
            val reason = if (pos.isBreakevenArmed) {
                "Breakeven Shield @ $%.2f".format(Locale.US, markPriceUsd)
            } else {
                "Hard Stop-Loss @ $%.2f".format(Locale.US, markPriceUsd)
            }
            return closePositionFraction(pos, 1.0, markPriceUsd, reason, nowMs)
        }

        val profitSearchMode = config.fastProfitScalpMode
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
            val tp1Roe = if (profitSearchMode) min(tpBase * 0.55, 7.5) else tpBase * 0.55
            val tp2Roe = if (profitSearchMode) min(tpBase, 15.0) else tpBase
            val tp1Fraction = if (profitSearchMode) 0.50 else 0.35
            val tp2Fraction = if (profitSearchMode) 0.30 else 0.35

            // The tier is recorded before the close so the returned position carries it. Each tier
            // returns, so at most one tier fires per tick.
            if (pos.highestTpTierSold < 1 && roe >= tp1Roe) {
                // The tier size is given as a share of the original position and is converted here
                // to a share of the remainder. For example, 0.35 / 1.0 gives 0.35. The 0.10–0.90
                // clamp means a single tier never takes the whole remainder.
                val frac = (tp1Fraction / pos.remainingFraction).coerceIn(0.10, 0.90)
                pos = pos.copy(highestTpTierSold = 1)
                val out = closePositionFraction(
                    pos,
                    frac,
                    markPriceUsd,
                    "TP1 Fast Bank (+%.1f%% ROE)".format(Locale.US, roe),
                    nowMs
                )
                // The stop is raised on the post-trim position so the remaining slice is
                // protected.
                val secured = if (profitSearchMode) {
                    moveStopToProfitFloor(out.updatedPosition, minLockedRoePct = 3.2)
                } else {
                    moveStopToBreakeven(out.updatedPosition)
                }
                return out.copy(updatedPosition = secured)
            }

            if (pos.highestTpTierSold < 2 && roe >= tp2Roe) {
                // After a normal TP1, 0.65 remains, so 0.35 / 0.65 is about 0.54. In profit mode,
                // 0.50 remains, so 0.30 / 0.50 is 0.60.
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
            // For example, entry 100, peak 105 at 10x gives a peak ROE of 50%.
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
            // For example, with activation 8 and drop 2.8, a peak of 10% and a current 7% gives a
            // drop of 3, which closes the position.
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
            // This cuts a trade that is at least two minutes old, never reached 2% ROE, and now
            // sits at −2.5% ROE or worse.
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

        return PositionTickOutcome(updatedPosition = pos)
    }

    /**
     * Arms a stop that locks at least [minLockedRoePct] ROE past entry, plus a fee buffer.
     */
    fun moveStopToProfitFloor(position: SolPerpPosition, minLockedRoePct: Double): SolPerpPosition {
        if (position.isClosed || position.entryPriceUsd <= 0.0 || position.leverage <= 0.0) return position
        // The buffer is 2.5× the fee in bps. For example, 6 bps gives 0.0015.
        val feeBuffer = (position.venue.feeBps * 2.5) / 10_000.0
        // ROE is converted to a price move by dividing by leverage and clamping to 0.1%–50%. For
        // example, 3.2% ROE at 10x is 0.0032. With 6 bps fees, a long stop lands at entry ×
        // 1.0047.
        val lockMove = (minLockedRoePct / 100.0 / position.leverage).coerceIn(0.0010, 0.50)
        val newStop = if (position.side == PerpSide.LONG) {
            val floorByRoe = position.entryPriceUsd * (lockMove + feeBuffer + 1.0)
            // The long stop only ratchets up. An existing higher stop is kept.
            kotlin.math.max(position.stopLossPriceUsd, floorByRoe)
        } else {
            val floorByRoe = position.entryPriceUsd * (1.0 - (lockMove + feeBuffer))
            // The floor is kept above zero because the stop check treats a non-positive stop as
            // unset.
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
     * collateral + realized PnL minus the exit fee to [PositionTickOutcome.includeProceedsToBalanceSol].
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

        val frac = fractionOfRemaining.coerceIn(0.05, 1.0)
        // frac is a share of what is still open, so it is rescaled to the original size. For
        // example, with 0.65 remaining and frac 0.5, this closes 0.325 of the original.
        val closingFractionOfOriginal = position.remainingFraction * frac
        val nextRemaining = (position.remainingFraction - closingFractionOfOriginal).coerceAtLeast(0.0)
        // Anything at or below 1% of the original counts as fully closed, and the remaining
        // fraction is zeroed so no dust stays open.
        val full = nextRemaining <= 0.01

        // Slippage on exit for paper sims (long exits sell slightly lower; shorts cover slightly higher)
        val exitSlip = if (position.mode == PerpsExecutionMode.PAPER_SIMULATION) {
            // Paper fills lose 3 bps against the trader.
            if (position.side == PerpSide.LONG) 0.9997 else 1.0003
        } else 1.0
        val fillPrice = (markPriceUsd * exitSlip).coerceAtLeast(1e-8)

        val sizeClosedSol = position.sizeSol * closingFractionOfOriginal
        val collateralReturnedSol = position.collateralSol * closingFractionOfOriginal
        var grossPnlUsd: Double
        var grossPnlSol: Double

        // Here the PnL is the fractional move applied to the closed SOL size.
        if (position.isNonSolPerp) {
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
            // For example, 2 SOL with entry 100 and fill 110 gives 20 USD, or about 0.18 SOL.
            grossPnlUsd = sizeClosedSol * priceDelta
            grossPnlSol = grossPnlUsd / fillPrice
        }

        val exitFeeSol = computeOrderFeeSol(sizeClosedSol, position.venue)
        val newRealizedSol = position.realizedPnlSol + grossPnlSol
        val newRealizedUsd = position.realizedPnlUsd + grossPnlUsd
        val newFeesSol = position.feesPaidSol + exitFeeSol

        val nextStatus = if (full) {
            // The status is judged on lifetime PnL net of all fees and funding, not on this slice
            // alone.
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

        // realizedPnlClosedSol excludes funding and is not floored, while proceeds are floored at
        // zero. closedFractionAdded is a share of the remainder, not of the original.
        return PositionTickOutcome(
            updatedPosition = updated,
            includeProceedsToBalanceSol = proceeds,
            realizedPnlClosedSol = grossPnlSol - exitFeeSol,
            actionLog = "${if (full) "Closed" else "Trimmed"} ${position.side.label} ${position.tokenSymbol} ($reason)",
            isFullyClosed = full,
            closedFractionAdded = frac,
            exitReason = reason
        )
    }

}
