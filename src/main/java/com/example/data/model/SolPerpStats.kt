/*
 * Immutable value holding aggregate trade counts and profit, fee, drawdown and hold-time figures,
 * with no logic of its own.
 */
package com.example.data.model

/**
 * Every field defaults to zero, so a no-argument instance is an empty summary.
 */
data class SolPerpStats(
    val totalClosed: Int = 0,
    val wins: Int = 0,
    val losses: Int = 0,
    val liquidations: Int = 0,
    val longWins: Int = 0,
    val longTotal: Int = 0,
    val shortWins: Int = 0,
    val shortTotal: Int = 0,
    val winRatePct: Double = 0.0,
    val netPnlSol: Double = 0.0,
    val netPnlUsd: Double = 0.0,
    val avgWinSol: Double = 0.0,
    val avgLossSol: Double = 0.0,
    val totalFeesAndFundingSol: Double = 0.0,
    val maxDrawdownSol: Double = 0.0,
    val avgHoldSeconds: Long = 0,
    val dailyNetPnlSol: Double = 0.0
)
