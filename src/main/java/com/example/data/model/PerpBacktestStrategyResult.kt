/*
 * Records one strategy's backtest outcome, with profit and drawdown in SOL; isRecommended defaults
 * to false.
 */
package com.example.data.model

data class PerpBacktestStrategyResult(
    val strategyId: PerpStrategyId,
    val label: String,
    val tradesCount: Int,
    val winRatePct: Double,
    val netPnlSol: Double,
    val maxDrawdownSol: Double,
    val profitFactor: Double,
    val isRecommended: Boolean = false
)
