/*
 * Searches DEX pairs by symbol; gives an empty list if none are returned, or null if the request
 * throws.
 */
package com.example.data.repository

import com.example.data.model.DexPair

suspend fun findMatchingPairs(repository: MarketRepository, sym: String): List<DexPair>? =
    runCatching { repository.dexApi.searchPairs(sym).pairs ?: emptyList() }.getOrNull()
