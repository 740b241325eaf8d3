package com.example.data.repository

import com.example.data.model.LivePoolTrade

/**
 * Fetches and parses the recent trades of the given pool.
 *
 * Returns null when the request or the parsing fails.
 */
suspend fun MarketRepository.fetchPoolTrades(network: String, poolAddr: String): List<LivePoolTrade>? {
    // Request, body-reading and parse errors all become null, so callers cannot tell which one
    // failed.
    return runCatching {
        parseGeckoTrades(geckoApi.getPoolTrades(network, poolAddr).string())
    }.getOrNull()
}
