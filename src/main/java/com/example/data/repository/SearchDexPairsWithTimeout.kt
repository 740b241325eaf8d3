package com.example.data.repository

import kotlinx.coroutines.withTimeoutOrNull

/**
 * Targeted pair search (fail-safe, 5.5s hard ceiling): any failure or timeout yields an empty list.
 */
internal suspend fun searchDexPairsWithTimeout(
    repository: MarketRepository,
    cleanQuery: String
) = withTimeoutOrNull(5_500L) {
    // Request failures, parse failures and null pairs all collapse to an empty list.
    runCatching { repository.dexApi.searchPairs(cleanQuery).pairs.orEmpty() }.getOrDefault(emptyList())
}.orEmpty()
