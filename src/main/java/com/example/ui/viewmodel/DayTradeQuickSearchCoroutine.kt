/*
 * Picks a fixed list of search terms for the configured chain scope, runs one query coroutine per
 * term concurrently in the caller's scope, and concatenates every returned market item into one
 * list.
 */
package com.example.ui.viewmodel

import com.example.data.model.DayTradeChainScope
import com.example.data.model.DayTradeConfig
import com.example.data.model.MemecoinMarketItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal class DayTradeQuickSearchCoroutine(
    private val cfg: DayTradeConfig,
    private val model: MoonPulseViewModel
) {
    suspend fun invoke(scope: CoroutineScope): List<MemecoinMarketItem> {
        // Search queries per chain scope, run in parallel and merged
        val queries = when (cfg.chainScope) {
            DayTradeChainScope.SOLANA_ONLY -> listOf("pump", "bonk", "meteora", "moonshot", "raydium")
            DayTradeChainScope.BNB_ONLY -> listOf("four.meme", "pancakeswap", "bsc")
            DayTradeChainScope.BASE_ONLY -> listOf("clanker", "virtual", "aerodrome")
            DayTradeChainScope.SOL_AND_BNB -> listOf("pump", "bonk", "meteora", "four.meme", "clanker")
        }
        val quickJobs = queries.map { q ->
            scope.async { DayTradeQuickSearchQueryCoroutine(model, q).invoke(this) }
        }
        // awaitAll keeps term order, and items matched by more than one term are not deduplicated.
        return quickJobs.awaitAll().flatten()
    }
}
