package com.example.ui.viewmodel

import com.example.data.model.DayTradeConfig
import com.example.data.model.DayTradePosition
import com.example.data.model.DayTradeStatus
import com.example.data.model.DayTraderStats
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max

// Members used here but declared elsewhere in the class:
//   fun hasMoonbagRunnerPotential(position: DayTradePosition, config: DayTradeConfig): Boolean
//   fun computeConsecutiveLossStreaks(positions: List<DayTradePosition>, unbannedAfterMsByAddress: Map<String, Long>): Map<String, Int>
class DayTraderEngine {

    /**
     * Guru 2x+ Moonbag Runner harvest:
     * Banks most of the open position and leaves a moonbag (8% - 30% of its current value) running.
     * Positions below the minimum multiple or without runner potential are sold in full instead.
     */
    fun harvestPositionToMoonbag(
        position: DayTradePosition,
        config: DayTradeConfig,
        triggerLabel: String = "Guru 2x+ Runner Harvest"
    ): DayTradeStepResult {
        if (position.isClosed || position.isMoonbagActive) {
            return DayTradeStepResult(position)
        }

        // Positions that never reached the minimum multiple (at least 2x) are sold in full.
        val minRequired = config.moonbagMinMultiple.coerceAtLeast(2.0)
        // The peak multiple counts too, so a position that touched the minimum and then fell back
        // still qualifies for a moonbag.
        val hitMultiple = max(position.currentMultiple, position.peakMultiple)
        // The 1e-6 tolerance lets a multiple that lands a hair under the minimum through
        // floating-point error still count as reached.
        if (hitMultiple + 1e-6 < minRequired) {
            return closeFullPosition(position, config, "$triggerLabel (Below 2x • Sold All 100%)", System.currentTimeMillis())
        }

        // --- TOKEN POTENTIAL CHECK ---
        if (!hasMoonbagRunnerPotential(position, config)) {
            return closeFullPosition(position, config, "$triggerLabel (Non-Potential Coin • Sold All 100%)", System.currentTimeMillis())
        }

        // Calculate gains at current value
        val priceRatio = if (position.entryPriceUsd > 0) position.currentPriceUsd / position.entryPriceUsd else 1.0
        // The remaining fraction is floored at 0.1 and the price ratio at 1.0, so a price below
        // entry is valued as if at entry. Example: invested 100, remaining 0.5, ratio 3 gives 150.
        val currentValuePartialsUsd = position.investedUsd * position.remainingFraction.coerceIn(0.1, 1.0) * priceRatio.coerceAtLeast(1.0)
        val currentValuePartialsSol = position.investedSol * position.remainingFraction.coerceIn(0.1, 1.0) * priceRatio.coerceAtLeast(1.0)

        // Moonbag target is 14% of the current value (at least the configured reserve), capped at 30%;
        // the resulting fraction is kept between 8% and 30%.
        val targetLeftUsd = max(config.moonbagReserveUsd.coerceAtLeast(1.0), 0.14 * currentValuePartialsUsd)
            .coerceAtMost(0.30 * currentValuePartialsUsd)
        // Example: value 150 with reserve 1 gives target 21, so the kept share is 0.14 and
        // cashoutPct is 86. With reserve 60 the target is capped at 45, so the kept share is 0.30.
        // With value 5 the reserve floor gives 1, so the kept share is 0.20.
        val runnerPctFraction = (targetLeftUsd / currentValuePartialsUsd.coerceAtLeast(0.01)).coerceIn(0.08, 0.30)
        // Despite its name, this is the share sold now; runnerPctFraction is the share kept.
        val newFractionRemaining = 1.0 - runnerPctFraction
        // toInt truncates rather than rounds.
        val cashoutPct = (newFractionRemaining * 100.0).toInt().coerceIn(70, 92)

        // Calculate portion to realize
        val realizedUsdForThisStep = currentValuePartialsUsd * newFractionRemaining
        // The fee is charged on the sold share only. If the fee exceeds the proceeds, net is
        // clamped to 0 but the full fee is still added to feesPaidUsd.
        val feesUsdForThisStep = realizedUsdForThisStep * config.feeFractionRoundTrip
        val netRealizedUsdForThisStep = (realizedUsdForThisStep - feesUsdForThisStep).coerceAtLeast(0.0)

        val realizedSolForThisStep = currentValuePartialsSol * newFractionRemaining
        // On the SOL side the flat priority fee is deducted on top of the percentage fee.
        val feesSolForThisStep = realizedSolForThisStep * config.feeFractionRoundTrip + config.priorityFeeSol
        val netRealizedSolForThisStep = (realizedSolForThisStep - feesSolForThisStep).coerceAtLeast(0.0)

        // The floors of 1 USD and 0.001 SOL can leave a moonbag larger than the computed share.
        val retainedMoonbagUsd = (currentValuePartialsUsd * runnerPctFraction).coerceAtLeast(1.0)
        val retainedMoonbagSol = (currentValuePartialsSol * runnerPctFraction).coerceAtLeast(0.001)

        // The moonbag entry is reset to the current price and its peak to 0, so runner gains are
        // measured from this harvest.
        val updated = position.copy(
            moonbagRemainingUsd = retainedMoonbagUsd,
            moonbagRemainingSol = retainedMoonbagSol,
            moonbagEntryPriceUsd = position.currentPriceUsd,
            moonbagPeakMultiple = 0.0,
            realizedUsd = position.realizedUsd + netRealizedUsdForThisStep,
            realizedSol = position.realizedSol + netRealizedSolForThisStep,
            feesPaidUsd = position.feesPaidUsd + feesUsdForThisStep,
            status = DayTradeStatus.MOONBAG_RUNNER,
            isRunnerActive = true,
            message = "$triggerLabel • Banked $${String.format(Locale.US, "%.2f", netRealizedUsdForThisStep)} & Left $${String.format(Locale.US, "%.2f", retainedMoonbagUsd)} Moonbag for 100x"
        )

        // The position stays open as a runner, so this result is not reported as a profitable
        // close. The sold percentage is always between 70 and 92.
        return DayTradeStepResult(
            updatedPosition = updated,
            closedWithProfit = false,
            closedPctSale = cashoutPct,
            solRealizedSale = netRealizedSolForThisStep,
            message = "${position.symbol}: Banked $${String.format(Locale.US, "%.2f", netRealizedUsdForThisStep)} profit + Left $${String.format(Locale.US, "%.2f", retainedMoonbagUsd)} Moonbag riding for 100x!"
        )
    }

    /**
     * Instant 100% exit:
     * Sells the entire remaining position, including an active moonbag.
     * Positions that are already closed are returned unchanged.
     */
    fun sellAllImmediately(
        position: DayTradePosition,
        config: DayTradeConfig,
        reason: String = "Manual Sell All 100%",
        nowMs: Long = System.currentTimeMillis()
    ): DayTradeStepResult {
        // An active moonbag is not rejected here; closeFullPosition sells it through its moonbag
        // branch.
        if (position.isClosed) {
            return DayTradeStepResult(position)
        }
        return closeFullPosition(position, config, reason, nowMs)
    }

    private fun closeFullPosition(
        position: DayTradePosition,
        config: DayTradeConfig,
        reason: String,
        nowMs: Long
    ): DayTradeStepResult {
        // After a harvest, only the live moonbag value is sold, because the rest was already added
        // to realizedUsd.
        val isMoonbagClose = position.isMoonbagActive
        if (isMoonbagClose) {
            val runnerValueUsdNow = position.liveMoonbagValueUsd
            val runnerValueSolNow = position.liveMoonbagValueSol
            val feesUsd = runnerValueUsdNow * config.feeFractionRoundTrip
            val netRealizedUsdFromRunner = (runnerValueUsdNow - feesUsd).coerceAtLeast(0.0)
            val netRealizedSolFromRunner = (runnerValueSolNow * (1.0 - config.feeFractionRoundTrip)).coerceAtLeast(0.0)

            val finalRealizedTotalUsd = position.realizedUsd + netRealizedUsdFromRunner
            val finalRealizedTotalSol = position.realizedSol + netRealizedSolFromRunner
            // Realized total minus invested capital decides the status. Exactly zero counts as
            // profit.
            val capitalPlusRealizedUsd = finalRealizedTotalUsd - position.investedUsd

            val closedPos = position.copy(
                status = if (capitalPlusRealizedUsd >= 0) DayTradeStatus.SOLD_ALL_PROFIT else DayTradeStatus.SOLD_ALL_EXITED,
                moonbagRemainingUsd = 0.0,
                moonbagRemainingSol = 0.0,
                realizedUsd = finalRealizedTotalUsd,
                realizedSol = finalRealizedTotalSol,
                feesPaidUsd = position.feesPaidUsd + feesUsd,
                closedAtMs = nowMs,
                message = reason
            )

            val textForLogs = "${position.symbol} $reason (${if (capitalPlusRealizedUsd >= 0) "+" else ""}$${String.format(Locale.US, "%.2f", capitalPlusRealizedUsd)})"
            return DayTradeStepResult(closedPos, true, 100, netRealizedSolFromRunner, textForLogs)
        } else {
            // The price ratio is floored at 0.05, so a collapsed price still sells at 5% of entry.
            // An entry price of 0 is treated as an unchanged price.
            val currentMult = if (position.entryPriceUsd > 0) (position.currentPriceUsd / position.entryPriceUsd).coerceAtLeast(0.05) else 1.0
            val valPartialsUsd = position.investedUsd * position.remainingFraction.coerceIn(0.0, 1.0) * currentMult
            val feesUsd = valPartialsUsd * config.feeFractionRoundTrip
            val netProfitUsdFromFullSell = (valPartialsUsd - feesUsd).coerceAtLeast(0.0)

            val valPartialsSol = position.investedSol * position.remainingFraction.coerceIn(0.0, 1.0) * currentMult
            val feesSol = valPartialsSol * config.feeFractionRoundTrip + config.priorityFeeSol
            val netProfitSolFromFullSell = (valPartialsSol - feesSol).coerceAtLeast(0.0)

            val finalRealizedTotalUsd = position.realizedUsd + netProfitUsdFromFullSell
            val finalRealizedTotalSol = position.realizedSol + netProfitSolFromFullSell
            val netProfitTotalUsd = finalRealizedTotalUsd - position.investedUsd

            val closedPos = position.copy(
                status = if (netProfitTotalUsd >= 0) DayTradeStatus.SOLD_ALL_PROFIT else DayTradeStatus.SOLD_ALL_EXITED,
                moonbagRemainingUsd = 0.0,
                moonbagRemainingSol = 0.0,
                moonbagPeakMultiple = 0.0,
                realizedUsd = finalRealizedTotalUsd,
                realizedSol = finalRealizedTotalSol,
                feesPaidUsd = position.feesPaidUsd + feesUsd,
                closedAtMs = nowMs,
                message = reason
            )

            val textForLogs = "${position.symbol} $reason (${if (netProfitTotalUsd >= 0) "+" else ""}$${String.format(Locale.US, "%.2f", netProfitTotalUsd)})"
            return DayTradeStepResult(closedPos, true, 100, netProfitSolFromFullSell, textForLogs)
        }
    }

    /** Aggregates performance stats over the given positions */
    fun computeStats(
        positions: List<DayTradePosition>,
        startingEquityUsd: Double? = null
    ): DayTraderStats {
        // Positions with an active moonbag count as finished trades alongside closed ones.
        val closed = positions.filter { it.isClosed || it.isMoonbagActive }
        val wins = closed.filter { it.isWin }
        val losses = closed.filter { !it.isWin }

        val winCount = wins.size
        val lossCount = losses.size
        val winRate = if (closed.isNotEmpty()) (winCount.toDouble() / closed.size.toDouble()) * 100.0 else 0.0

        // This includes open positions; realizedProfit covers only the finished set.
        val totalProfit = positions.sumOf { it.netProfitUsd }
        val realizedProfit = closed.sumOf { it.netProfitUsd }

        val grossWinProfit = closed.filter { it.netProfitUsd > 0.0 }.sumOf { it.netProfitUsd }
        val grossLossAmount = closed.filter { it.netProfitUsd < 0.0 }.sumOf { abs(it.netProfitUsd) }

        val avgProfit = if (winCount > 0) grossWinProfit / winCount else 0.0
        val avgLoss = if (lossCount > 0) grossLossAmount / lossCount else 0.0

        val totalFees = positions.sumOf { it.feesPaidUsd }
        val avgLatency = if (positions.isNotEmpty()) positions.map { it.executionLatencyMs }.average().toInt() else 0

        // Fees saved compared with an assumed cost of 2% of the invested amount per trade
        val feesSaved = closed.sumOf { pos ->
            val highGasAmount = pos.investedUsd * 0.02
            // The saving per trade is never negative.
            max(0.0, highGasAmount - pos.feesPaidUsd)
        }

        // --- MAX DRAWDOWN ---
        val sorted = closed.sortedBy { it.closedAtMs ?: it.openedAtMs }
        // A positive startingEquityUsd is used as given. Otherwise the start is 4x the first
        // trade's investment, at least 10. Example: invested 50 gives 200, invested 2 gives 10. An
        // empty list starts at 0.
        val startEquity = startingEquityUsd?.takeIf { it > 0.0 } ?: (sorted.firstOrNull()?.let { max(it.investedUsd * 4.0, 10.0) } ?: 0.0)
        var runningEquity = startEquity
        var peakEquity = startEquity
        var maxDdUsd = 0.0
        var maxDdPercent = 0.0

        for (pos in sorted) {
            runningEquity += pos.netProfitUsd
            if (runningEquity > peakEquity) {
                peakEquity = runningEquity
            }
            // Example: start 100, +50 peaks at 150, then -30 leaves 120, a drawdown of 30 USD or
            // 20%.
            val ddUsd = (peakEquity - runningEquity).coerceAtLeast(0.0)
            if (ddUsd > maxDdUsd) {
                maxDdUsd = ddUsd
                // The percent is taken from the trade with the largest USD drawdown, which need
                // not be the largest percentage drawdown.
                maxDdPercent = if (peakEquity > 0.0) (ddUsd / peakEquity) * 100.0 else 0.0
            }
        }

        // --- SLIPPAGE ---
        val totalSlippageUsd = closed.sumOf { it.slippageUsd }
        val avgSlippagePercent = if (closed.isNotEmpty()) closed.map { it.slippagePct }.average() else 0.0

        // --- HOLD DURATION ---
        val avgHoldDurationSec = if (closed.isNotEmpty()) {
            // Moonbag holds still running are timed up to now. Negative spans clamp to 0, and
            // whole seconds are truncated before averaging.
            closed.map { pos ->
                val closeTs = pos.closedAtMs ?: System.currentTimeMillis()
                (closeTs - pos.openedAtMs).coerceAtLeast(0L) / 1000L
            }.average().toLong()
        } else 0L

        return DayTraderStats(
            totalTrades = closed.size,
            winCount = winCount,
            lossCount = lossCount,
            winRate = winRate,
            totalProfitUsd = totalProfit,
            realizedProfitUsd = realizedProfit,
            grossWinProfit = grossWinProfit,
            grossLossAmount = grossLossAmount,
            avgProfitPerWinUsd = avgProfit,
            avgLossPerLossUsd = avgLoss,
            maxDrawdownUsd = maxDdUsd,
            maxDrawdownPercent = maxDdPercent,
            averageSlippagePercent = avgSlippagePercent,
            totalSlippageUsd = totalSlippageUsd,
            averageHoldDurationSec = avgHoldDurationSec,
            executionLatencyMsAvg = avgLatency,
            priorityFeesSavedUsd = feesSaved,
            totalFeesPaidUsd = totalFees
        )
    }

    /** Counts the consecutive wins among the leading harvested or closed trades of the list */
    fun computeRecentWinStreak(positions: List<DayTradePosition>): Int {
        var streak = 0
        // Open positions without an active moonbag are skipped
        for (pos in positions) {
            // The count runs from the head of the list, so the caller's ordering decides what
            // counts as recent.
            if (pos.isClosed || pos.isMoonbagActive) {
                if (pos.isWin) {
                    streak++
                } else {
                    break
                }
            }
        }
        return streak
    }

    /**
     * Bad Token Filter: returns the contract addresses whose consecutive loss streak is at least 2.
     */
    fun findTwoConsecutiveLossAddresses(
        positions: List<DayTradePosition>,
        unbannedAfterMsByAddress: Map<String, Long> = emptyMap()
    ): Set<String> {
        val losingStreaks = computeConsecutiveLossStreaks(positions, unbannedAfterMsByAddress)
        // Addresses with exactly one recent loss are not included.
        return losingStreaks.filter { it.value >= 2 }.keys
    }
}
