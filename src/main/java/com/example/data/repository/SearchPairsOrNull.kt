/*
 * Returns dexApi search pairs for q, or null when the call throws.
 */
package com.example.data.repository

import com.example.data.model.DexPair

internal suspend fun searchPairsOrNull(repository: MarketRepository, q: String): List<DexPair>? = runCatching {
    repository.dexApi.searchPairs(q).pairs
}.getOrNull()
