package com.example.data.repository

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

// Queries all price sources concurrently; results keep source order (dex, jup, binance, gecko).
internal suspend fun fetchSolPriceCandidates(repo: MarketRepository): List<Double?> = coroutineScope {
    // coroutineScope waits for all four. If one throws, the others are cancelled and the exception
    // propagates.
    listOf(
        async { repo.fetchDexSolUsdPrice() },
        async { fetchJupSolPriceWithTimeout(repo) },
        async { repo.fetchBinanceSolUsdPrice() },
        async { repo.fetchGeckoSolUsdPrice() }
    ).awaitAll()
}
