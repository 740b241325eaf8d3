/*
 * Builds trend-inclusive, high-frequency search queries for the given cycle, keeps at most six,
 * runs one feed search per query concurrently, and merges the results in query order.
 */
package com.example.data.repository

import com.example.data.model.DexPair
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal class FetchLiveVSearch(
    private val repository: MarketRepository,
    private val cycle: Int
) {
    suspend operator fun invoke(): List<DexPair> {
        val queries = repository.buildAdaptiveSearchQueries(
            insightCycle = cycle,
            includeTrendQueries = true,
            highFrequency = true
        ).take(6) // Ограничиваем поиск до 6 запросов

        // If any search fails, the scope cancels the remaining ones and rethrows the error.
        return coroutineScope {
            val listings = queries.map { q ->
                async { repository.searchPairsFeed(q) }
            }
            // Pairs returned by more than one query are not deduplicated.
            listings.awaitAll().flatten()
        }
    }
}
