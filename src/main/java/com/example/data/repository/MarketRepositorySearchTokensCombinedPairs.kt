/*
 * Runs the token lookups concurrently as children of the caller's scope, then merges them:
 * direct-address pairs and search pairs form the base. Mints from the two mint/pool fetchers are
 * deduplicated case-insensitively, stripped of any already present as a base token, and capped at
 * 24. Only those remaining mints trigger one more pair lookup, which gets at most four seconds.
 * The direct, mint and pool lookups and the extra lookup turn failures into empty lists.
 */
package com.example.data.repository

import com.example.data.model.DexPair
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Collects the pairs for a token search: direct and search results first, then pairs for
 * further mints found by the mint and pool searches.
 */
class MarketRepositorySearchTokensCombinedPairs(
    private val repository: MarketRepository,
    private val cleanQuery: String,
    private val isDirectAddressQuery: Boolean,
) {

    suspend operator fun invoke(scope: CoroutineScope): List<DexPair> = scope.combinedPairs()

    private suspend fun CoroutineScope.combinedPairs(): List<DexPair> {
        val dexSearchDef = async { searchDexPairsWithTimeout(repository, cleanQuery) }
        val directTokenDef = async {
            if (isDirectAddressQuery) {
                runCatching { directTokenPairs(isDirectAddressQuery, repository, cleanQuery) }.getOrDefault(emptyList())
            } else emptyList()
        }
        val jupMintsDef = async {
            runCatching { JupMintsFetcher(cleanQuery, repository)() }.getOrDefault(emptyList())
        }
        val geckoSearchDef = async {
            runCatching { GeckoSearchFetcher(cleanQuery, repository)() }.getOrDefault(emptyList())
        }

        // Direct pairs come first; overlapping pairs from the two sources are kept, not
        // deduplicated.
        val basePairs = directTokenDef.await() + dexSearchDef.await()
        val seenBase = basePairs.mapNotNull { it.baseToken?.address?.lowercase(Locale.US) }.toSet()
        // Example: "AbC" from both fetchers plus "xyz" already a base token gives just "AbC";
        // beyond 24 survivors the rest are dropped.
        val discoveredMints = (jupMintsDef.await() + geckoSearchDef.await())
            .distinctBy { it.lowercase(Locale.US) }
            .filter { it.lowercase(Locale.US) !in seenBase }
            .take(24)
        // With no new mints the timed extra lookup is skipped entirely.
        if (discoveredMints.isEmpty()) return basePairs

        // Hard cap on the extra pair lookup; a timeout yields no extra pairs.
        val extra = withTimeoutOrNull(4_000L) {
            // The fetcher receives the timeout block's scope, so work it starts there falls under
            // the four-second cap.
            runCatching { ExtraPairsFetcher(repository, discoveredMints)(this) }
                .getOrDefault(emptyList())
        } ?: emptyList()
        return basePairs + extra
    }
}
