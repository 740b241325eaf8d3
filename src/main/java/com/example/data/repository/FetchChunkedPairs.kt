/*
 * Queries every address chunk at once, waits for all of them, then appends each chunk's pairs, in
 * chunk order, to the caller's list.
 */
package com.example.data.repository

import com.example.data.model.DexPair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Each chunk has 3600 ms, and a chunk that times out adds nothing; allPairs is only filled after
 * awaitAll, from this one coroutine.
 */
private suspend fun CoroutineScope.fetchChunkedPairs(
    chunks: List<List<String>>,
    repository: MarketRepository,
    allPairs: MutableList<DexPair>
) { val responses = chunks.map { chunk -> async { withTimeoutOrNull(3600L) { repository.fetchChunkPairs(chunk) } ?: emptyList<DexPair>() } }.awaitAll(); responses.forEach { chunkPairs -> allPairs.addAll(chunkPairs) } }
