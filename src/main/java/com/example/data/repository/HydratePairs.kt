package com.example.data.repository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

// Hydrates the mints in parallel batches of 28 and merges the results.
internal suspend fun CoroutineScope.hydratePairs(
    mintsToHydrate: List<String>,
    repository: MarketRepository
) = mintsToHydrate.chunked(28)
    .map { chunk -> async { hydrateChunkWithTimeout(repository, chunk) } }
    .awaitAll()
    .flatten()
