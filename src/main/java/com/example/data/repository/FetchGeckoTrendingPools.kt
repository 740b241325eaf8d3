/*
 * Fetches trending Solana pools and extracts their base token addresses, giving an empty list on
 * error or timeout.
 */
package com.example.data.repository

import kotlinx.coroutines.withTimeoutOrNull

private suspend fun MarketRepository.fetchGeckoTrendingPoolsOrNull(cycle: Int): List<String>? {
    return runCatching {
        // The page follows cycle parity: cycle 6 requests page 1, cycle 7 page 2.
        parseGeckoBaseTokenAddresses(
            geckoApi.getTrendingPools("solana", (cycle % 2) + 1).string(),
            "solana"
        )
    }.getOrNull()
}

private suspend fun MarketRepository.fetchGeckoTrendingPools(cycle: Int): List<String> {
    // After 3.2 seconds the result is null, and a failed parse also yields null; orEmpty makes
    // both empty.
    return withTimeoutOrNull(3_200L) {
        fetchGeckoTrendingPoolsOrNull(cycle)
    }.orEmpty()
}
