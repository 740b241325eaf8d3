/*
 * Runs DexBnbUsdLookup for BNB/USD, giving null if it takes over 2.8 seconds.
 */
package com.example.data.repository

import kotlinx.coroutines.withTimeoutOrNull

internal class DexBnbUsdCandidate(
    private val repository: MarketRepository
) {
    suspend fun fetch(): Double? = withTimeoutOrNull(2_800) { DexBnbUsdLookup(repository).fetch() }
}
