/*
 * One watched token with its chain, symbol, spike percentage and last known USD price.
 */
package com.example.widget

data class BackgroundWatchedToken(
    val tokenAddress: String,
    val chainId: String,
    val symbol: String,
    val alertSpikePct: Double,
    val lastKnownPriceUsd: Double
)
