package com.example.data.repository

import kotlinx.coroutines.withTimeoutOrNull

/**
 * Hydrates one chunk of mint addresses, giving up after 3 seconds with an empty list.
 */
internal suspend fun hydrateChunkWithTimeout(
    repository: MarketRepository,
    chunk: List<String>
) = withTimeoutOrNull(3_000L) {
    // A chunk that times out is dropped whole; hydrateChunk exceptions still propagate.
    fetchPairsChunk(repository, chunk)
}.orEmpty()
