/*
 * Caps a DEX pool fetch at 2.6 s; a timeout or failure gives an empty list.
 */
package com.example.data.repository

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun MarketRepository.fetchGeckoSolanaDexSlugMints(dexSlug: String): List<String> =
    withTimeoutOrNull(2_600) { fetchGeckoSolanaDexPools(dexSlug) }.orEmpty()
