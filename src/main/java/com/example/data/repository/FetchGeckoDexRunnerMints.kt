/*
 * Delegates to fetchGeckoSolanaDexRunnerMints, passing the cycle count unchanged.
 */
package com.example.data.repository

internal suspend fun MarketRepository.fetchGeckoDexRunnerMints(cycle: Int): List<String> {
    return fetchGeckoSolanaDexRunnerMints(cycle)
}
