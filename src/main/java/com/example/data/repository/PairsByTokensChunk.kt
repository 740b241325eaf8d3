/*
 * Looks up pairs for one chunk of tokens joined by commas, returning null on failure and empty
 * when pairs is absent.
 */
package com.example.data.repository

import com.example.data.model.DexPair

internal suspend fun MarketRepository.fetchChunkPairs(chunk: List<String>): List<DexPair>? =
    runCatching { dexApi.getPairsByTokens(chunk.joinToString(",")).pairs.orEmpty() }.getOrNull()
