package com.example.data.repository

import com.example.data.model.LivePoolTrade
import kotlinx.coroutines.withTimeoutOrNull

/** Returns recent pool trades, or an empty list on failure or after 4.5 seconds. */
suspend fun MarketRepository.fetchPoolTradesWithTimeout(
    network: String,
    poolAddr: String
): List<LivePoolTrade> {
    // A timeout and a failed fetch both yield null here, and either ends as an empty list.
    return withTimeoutOrNull(4_500L) {
        fetchPoolTrades(network, poolAddr)
    } ?: emptyList()
}
