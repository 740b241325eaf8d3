package com.example.data.repository

import com.example.data.model.DexPair

/** Looks up the pairs for a chunk of token addresses; null when the request fails. */
internal suspend fun fetchPairsChunk(repository: MarketRepository, chunk: List<String>): List<DexPair>? = runCatching {
    // Absent pairs become an empty list, so only a failed request returns null.
    repository.dexApi.getPairsByTokens(chunk.joinToString(",")).pairs ?: emptyList()
}.getOrNull()
