/*
 * Fetches new Solana pools and extracts their base token addresses, giving an empty list on error
 * or timeout.
 */
package com.example.data.repository

import kotlinx.coroutines.withTimeoutOrNull

private suspend fun MarketRepository.fetchGeckoNewPoolsOrNull(cycle: Int): List<String>? {
    return runCatching {
        // The page follows cycle parity: cycle 4 requests page 1, cycle 5 page 2.
        parseGeckoBaseTokenAddresses(
            geckoApi.getNewPools("solana", (cycle % 2) + 1).string(),
            "solana"
        )
    }.getOrNull()
}

private suspend fun MarketRepository.fetchGeckoNewPools(cycle: Int): List<String> {
    // After 3.2 seconds the result is null, which orEmpty turns into an empty list.
    return withTimeoutOrNull(3_200L) {
        fetchGeckoNewPoolsOrNull(cycle)
    }.orEmpty()
}
