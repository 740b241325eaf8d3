/*
 * Holds one strategy simulation result: ranked methods, the best one, a baseline USD profit and
 * action text; the timestamp defaults to construction time.
 */
package com.example.data.model

data class ProfitStrategySuggestion(
    val simulatedAtMs: Long = System.currentTimeMillis(),
    val sampleSize: Int,
    val marketRegimeNote: String,
    val rankedMethods: List<StrategySimMethodResult>,
    val bestMethod: StrategySimMethodResult,
    val baselineNetProfitUsd: Double,
    val recommendedActionText: String,
    val autoApplied: Boolean = false
)
