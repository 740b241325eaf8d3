/*
 * Holds one strategy simulation method's config alongside its trade counts, win rate, net profit,
 * profit factor, drawdown, average fee and summary.
 */
package com.example.data.model

data class StrategySimMethodResult(
    val methodId: String,
    val name: String,
    val config: DayTradeConfig,
    val totalTrades: Int,
    val wins: Int,
    val losses: Int,
    val winRatePct: Double,
    val netProfitUsd: Double,
    val profitFactor: Double,
    val maxDrawdownUsd: Double,
    val avgFeeUsd: Double,
    val summary: String
)
