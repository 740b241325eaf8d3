/*
 * Fetches DEX pairs for a fixed list of extra token addresses in one request and returns the pairs
 * that come back.
 */
package com.example.data.repository

import com.example.data.model.DexPair
import kotlinx.coroutines.CoroutineScope

internal class ExtraPairsFetcher(
    private val repository: MarketRepository,
    private val extraAddrs: List<String>,
) {
    // Any failure yields an empty list.
    suspend operator fun invoke(scope: CoroutineScope): List<DexPair> {
        return try {
            // The API takes every address in one comma-separated string, so one call covers the
            // whole list.
            val joined = extraAddrs.joinToString(",")
            val ep = repository.dexApi.getPairsByTokens(joined)
            // A null pairs field gives an empty list, not an error.
            ep.pairs.orEmpty()
        } catch (e: Throwable) {
            emptyList()
        }
    }
}
