package com.example.data.repository

import com.example.data.model.OhlcvCandle
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Returns OHLCV candles for a pool, or an empty list when the request fails
 * or takes longer than four seconds.
 */
suspend fun MarketRepository.fetchOhlcvWithTimeout(
    network: String,
    poolAddr: String,
    timeframe: String,
    aggregate: Int
): List<OhlcvCandle> {
    // The limit here is 4 s, against 4.5 s for trades. A failure or a timeout both give an empty
    // list.
    return withTimeoutOrNull(4_000L) {
        fetchOhlcv(network, poolAddr, timeframe, aggregate)
    } ?: emptyList()
}
