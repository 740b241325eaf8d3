/*
 * Runs GeckoBnbUsdLookup for BNB/USD, giving null if it takes over 2.6 seconds.
 */
package com.example.data.repository

import kotlinx.coroutines.withTimeoutOrNull

internal class GeckoBnbUsdCandidate(
    private val repository: MarketRepository
) {
    suspend fun fetch(): Double? = withTimeoutOrNull(2_600) { GeckoBnbUsdLookup(repository).fetch() }
}
