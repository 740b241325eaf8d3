/*
 * Gathers Solana mints from one rotating DEX pair per cycle, queries both at once and merges them
 * without duplicates.
 */
package com.example.data.repository

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun MarketRepository.fetchGeckoSolanaDexRunnerMints(cycle: Int): List<String> = coroutineScope {
    val dexBatches = listOf(
        listOf("raydium", "pumpswap"),
        listOf("meteora", "orca"),
        listOf("raydium-clmm", "raydium-launchlab"),
    )
    // Each cycle queries the next batch of DEXes in rotation.
    val activeDexes = dexBatches[Math.floorMod(cycle, dexBatches.size)]
    activeDexes.map { dex -> async { fetchGeckoSolanaDexSlugMints(dex) } }.awaitAll().flatten().distinct()
}
