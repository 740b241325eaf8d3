package com.example.data.repository

import com.example.data.model.DexPair
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Looks pairs up by token address when the query is one (fail-safe, 4.5s).
 */
internal suspend fun directTokenPairs(
    isDirectAddressQuery: Boolean,
    repository: MarketRepository,
    cleanQuery: String
) = if (isDirectAddressQuery) {
    // A timeout or a failed lookup yields an empty list, never an exception.
    withTimeoutOrNull(4_500L) {
        runCatching { repository.dexApi.getPairsByTokens(cleanQuery).pairs.orEmpty() }
            .getOrDefault(emptyList())
    }.orEmpty()
} else {
    // Queries that are not addresses skip the network lookup.
    emptyList<DexPair>()
}
