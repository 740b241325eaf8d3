/*
 * Holds one immutable read of a perp signal: side, score, entry approval, leverage, indicator
 * values, engine votes and vetoes.
 */
package com.example.data.model

/**
 * With no arguments it gives a neutral state: null side, zero score, not approved, RSI at 50.
 */
data class PerpSignalConsensus(
    val recommendedSide: PerpSide? = null,
    val confluenceScore: Int = 0,
    val approvedForEntry: Boolean = false,
    val effectiveLeverage: Double = 5.0,
    val ema9: Double = 0.0,
    val ema21: Double = 0.0,
    val ema50: Double = 0.0,
    val rsi14: Double = 50.0,
    val atrPct: Double = 0.0,
    val vwap: Double = 0.0,
    val fundingBiasLabel: String = "Neutral",
    val votes: List<PerpEngineVote> = emptyList(),
    val blockingVetoes: List<String> = emptyList(),
    val summary: String = "Scanning SOL-PERP candles..."
)
