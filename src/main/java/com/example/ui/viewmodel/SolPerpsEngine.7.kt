package com.example.ui.viewmodel

import com.example.data.model.PerpsExecutionMode
import com.example.data.model.SolPerpPosition
import com.example.data.model.StrategyExpectancyReport
import java.util.Locale
import kotlin.math.abs

class SolPerpsEngine {

    // Builds the expectancy report from closed paper-simulation SOL perpetual positions.
    fun computePerpsPaperExpectancy(
        positions: List<SolPerpPosition>,
        requiredSampleSize: Int
    ): StrategyExpectancyReport {
        val paperClosed = positions.filter { it.isClosed && it.mode == PerpsExecutionMode.PAPER_SIMULATION }
        val total = paperClosed.size
        // Returning early keeps wrFrac from dividing by zero when no closed paper trades exist.
        if (total == 0) {
            return StrategyExpectancyReport(
                0,
                requiredSampleSize,
                0.0,
                0.0,
                0.0,
                0.0,
                0.0,
                "SOL",
                false,
                "0/$requiredSampleSize Paper Perps trades \u2014 test strategy in Paper Sim first."
            )
        }

        val wins = paperClosed.filter { it.netPnlSol > 0.0 }
        // A trade closing at exactly zero counts as a loss. It lowers the win rate and adds zero
        // to the loss side, which pulls avgLoss toward zero.
        val losses = paperClosed.filter { it.netPnlSol <= 0.0 }
        val wrFrac = wins.size.toDouble() / total
        val avgWin = if (wins.isNotEmpty()) wins.map { it.netPnlSol }.average() else 0.0
        val avgLoss = if (losses.isNotEmpty()) losses.map { abs(it.netPnlSol) }.average() else 0.0

        var grossWin = 0.0
        for (position in wins) {
            grossWin += position.netPnlSol
        }
        var grossLoss = 0.0
        for (position in losses) {
            grossLoss += abs(position.netPnlSol)
        }

        // Profit factor; capped at 9.99 when there are wins but no meaningful losses
        val pf = if (grossLoss > 1e-06) {
            grossWin / grossLoss
        } else if (grossWin > 0.0) {
            9.99
        } else {
            0.0
        }

        // For example, a 60% win rate, 0.05 average win and 0.04 average loss give 0.6*0.05 -
        // 0.4*0.04 = 0.014 SOL per trade.
        val expectancy = wrFrac * avgWin - (1.0 - wrFrac) * avgLoss
        val proven = total >= requiredSampleSize && expectancy > 0.0 && pf >= 1.15

        val statusPrefix = if (proven) {
            "PROVEN FOR LIVE"
        } else if (total < requiredSampleSize) {
            "VALIDATING ($total/$requiredSampleSize)"
        } else {
            "TUNE FIRST (Negative/Flat Edge)"
        }

        val summary = String.format(
            Locale.US,
            "%s \u2022 Exp %+.4f SOL/trade \u2022 PF %.2f \u2022 WR %.0f%% (%d/%d)",
            statusPrefix,
            expectancy,
            pf,
            100.0 * wrFrac,
            total,
            requiredSampleSize
        )

        // The win rate is stored as a percentage, not the fraction used above.
        return StrategyExpectancyReport(
            total,
            requiredSampleSize,
            wrFrac * 100.0,
            avgWin,
            avgLoss,
            expectancy,
            pf,
            "SOL",
            proven,
            summary
        )
    }
}
