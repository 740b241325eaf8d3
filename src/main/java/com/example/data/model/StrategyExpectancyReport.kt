/*
 * Plain value holder for a strategy's trade statistics and its readiness for live use.
 */
package com.example.data.model

/**
 * The default summary text spells out the default 0 and 20 counts, so keep them in step.
 */
data class StrategyExpectancyReport(
    val sampleSize: Int = 0,
    val requiredSampleSize: Int = 20,
    val winRatePct: Double = 0.0,
    val avgWinValue: Double = 0.0,
    val avgLossValue: Double = 0.0,
    val expectancyPerTrade: Double = 0.0,
    val profitFactor: Double = 0.0,
    val unitLabel: String = "USD",
    val isProvenForLive: Boolean = false,
    val summary: String = "0/20 Paper trades — run Paper Sim to prove positive expectancy before Live."
)
