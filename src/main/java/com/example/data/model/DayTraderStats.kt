package com.example.data.model

/**
 * Ringkasan statistik performa trading yang immutabel.
 */
data class DayTraderStats(
    val totalClosed: Int = 0,
    val winCount: Int = 0,
    val lossCount: Int = 0,
    val winRatePct: Double = 0.0,
    val netProfitUsd: Double = 0.0,
    val realizedProfitUsd: Double = 0.0,
    val grossWonUsd: Double = 0.0,
    val grossLostUsd: Double = 0.0,
    val avgWinUsd: Double = 0.0,
    val avgLossUsd: Double = 0.0,
    val maxDrawdownUsd: Double = 0.0,
    val maxDrawdownPct: Double = 0.0,
    val avgSlippagePct: Double = 0.0,
    val totalSlippageUsd: Double = 0.0,
    val avgHoldDurationSec: Long = 0L,
    val avgLatencyMs: Int = 140,
    val estimatedFeesSavedUsd: Double = 0.0,
    val estSetupAndFeeCostUsd: Double = 0.0
)
