/*
 * Immutable snapshot of SOL perpetual market data, with getters that derive feed validity, the
 * mark-versus-oracle spread and funding percentages; the defaults stand for a feed that has not
 * connected yet, with every price at zero.
 */
package com.example.data.model

data class SolPerpMarketSnapshot(
    val markPriceUsd: Double = 0.0,
    val pythOraclePriceUsd: Double = 0.0,
    val pythConfidenceUsd: Double = 0.0,
    val indexPriceUsd: Double = 0.0,
    val fundingRate8h: Double = 0.0,
    val nextFundingTimeMs: Long = 0L,
    val openInterestSol: Double = 0.0,
    val openInterestUsd: Double = 0.0,
    val change24hPct: Double = 0.0,
    val high24hUsd: Double = 0.0,
    val low24hUsd: Double = 0.0,
    val volume24hUsd: Double = 0.0,
    val sourceLabel: String = "Connecting...",
    val fetchedAtMs: Long = 0L,
    val candles: List<PerpCandle> = emptyList(),
    val timeframe: PerpTimeframe = PerpTimeframe.M1
) {
    val hasValidFeed: Boolean get() = markPriceUsd > 0.0

    val oracleSpreadPct: Double get() {
        // Returns 0 when either price is non-positive, which also avoids dividing by zero; for
        // example, mark 101 against oracle 100 gives 1.0.
        if (markPriceUsd <= 0.0 || pythOraclePriceUsd <= 0.0) return 0.0
        return (kotlin.math.abs(markPriceUsd - pythOraclePriceUsd) / pythOraclePriceUsd) * 100.0
    }

    /**
     * A raw rate of 0.0001 becomes 0.01 per 8h here, and 10.95 annualized below.
     */
    val fundingRate8hPct: Double get() = fundingRate8h * 100.0
    val annualizedFundingPct: Double get() = fundingRate8hPct * 3.0 * 365.0 // 3 times 8h in a day, multiplied by 365 days
}
