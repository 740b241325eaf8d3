/*
 * Holds one perp market's price, funding, open-interest and volume readings alongside long, short
 * and combined scores, reasons and a suggested side, which default to an unscored "SCANNING"
 * state.
 */
package com.example.data.model

/**
 * lastUpdatedMs is read from the clock at construction, and copy() keeps the old timestamp unless
 * a new one is passed.
 */
data class PerpAlphaOpportunity(
    val contract: PerpMarketContract,
    val markPriceUsd: Double,
    val oraclePriceUsd: Double,
    val change24hPct: Double,
    val fundingRate8hPct: Double,
    val openInterestUsd: Double,
    val volume24hUsd: Double,
    val oracleSpreadPct: Double,
    val momentumVelocityPct: Double = 0.0,
    val relativeStrengthVsSolPct: Double = 0.0,
    val recommendedSide: PerpSide? = null,
    val alphaScore: Int = 0,
    val regimeTag: String = "SCANNING",
    val signalReason: String = "",
    val approvedForFastAuto: Boolean = false,
    val lastUpdatedMs: Long = System.currentTimeMillis(),
    val longAlphaScore: Int = 0,
    val shortAlphaScore: Int = 0,
    val longSignalReason: String = "",
    val shortSignalReason: String = ""
)
