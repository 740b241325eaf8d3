/*
 * Searches pairs for q through dexApi, returning an empty list on a 2.6-second timeout or any
 * thrown error.
 */
package com.example.data.repository

import com.example.data.model.DexPair
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun MarketRepository.fetchStage1Search(q: String): List<DexPair> {
    return withTimeoutOrNull(2600L) {
        runCatching { dexApi.searchPairs(q).pairs }.getOrNull()
    } ?: emptyList()
}
