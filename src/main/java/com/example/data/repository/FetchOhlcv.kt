package com.example.data.repository

import com.example.data.model.OhlcvCandle

/**
 * Fetches and parses OHLCV (open-high-low-close-volume) candles for a single pool.
 *
 * @param network GeckoTerminal network id.
 * @param poolAddr the pool's contract address.
 * @param timeframe GeckoTerminal's chart resolution.
 * @param aggregate multiplier applied to [timeframe].
 *
 * Returns null when the request or the parsing fails.
 */
suspend fun MarketRepository.fetchOhlcv(
    network: String,
    poolAddr: String,
    timeframe: String,
    aggregate: Int
): List<OhlcvCandle>? {
    // Any exception from the request, from reading the body or from parsing becomes null instead
    // of propagating.
    return runCatching {
        // The fixed 54 is sent with every request, whatever timeframe or aggregate is asked.
        parseGeckoOhlcv(geckoApi.getPoolOhlcv(network, poolAddr, timeframe, aggregate, 54).string())
    }.getOrNull()
}
