/*
 * Immutable snapshot of trader-flow insight: an optional top-trader side, the whale long ratio,
 * learned-strategy counts and text notes, stamped with a time.
 */
package com.example.data.model

/**
 * lastUpdatedMs takes the wall-clock time when each instance is built, and copy() keeps that stamp
 * unless it is passed again.
 */
data class PerpSmartTraderIntel(
    val topTraderBias: PerpSide? = null,
    val whaleLongRatioPct: Int = 62,
    val learnedStrategiesCount: Int = 24,
    val topVenueEdge: String = "Hyperliquid + Phantom Perps",
    val fomoWhaleFlowNote: String = "Whale accumulation spotted: 65% long bias with low funding absorption.",
    val aiEvolutionGeneration: Int = 18,
    val lastLearnedRule: String = "Filter false wicks below 1.2x ATR; ride trailing SL on strong volume expansion.",
    val lastUpdatedMs: Long = System.currentTimeMillis()
)
