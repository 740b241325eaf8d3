/*
 * Runs fetchChunkPairs on the chunk within 3.4 seconds, returning an empty list if that limit
 * passes.
 */
package com.example.data.repository

import com.example.data.model.DexPair
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun MarketRepository.fetchChunkResponses(chunk: List<String>): List<DexPair> {
    return withTimeoutOrNull(3400L) {
        fetchChunkPairs(chunk)
    } ?: emptyList()
}
