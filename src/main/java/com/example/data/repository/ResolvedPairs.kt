package com.example.data.repository

import com.example.data.model.DexPair
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Collapses the CA list and the discovered symbol list into a single DexScreener pairs list.
 * The CA lookup and up to eight symbol searches run in parallel. Each symbol search is capped
 * at 2.4 seconds and yields nothing on failure or timeout.
 */
suspend fun MarketRepository.resolvedPairs(caList: List<String>, symList: List<String>): List<DexPair> = coroutineScope {
    // CA pairs come first; symbol searches only keep exact ticker matches on Solana, BSC or Base
    // with at least $8k liquidity and a price, preferring pairs with an image, then liquidity.
    val caDef = if (caList.isNotEmpty()) async { fetchPairsWithTimeout(caList) } else null
    // Symbols past the eighth are ignored.
    val symDefs = symList.take(8).map { sym ->
        async {
            withTimeoutOrNull(2400L) {
                runCatching {
                    dexApi.searchPairs(sym).pairs?.filter {
                        val chainIn = (it.chainId ?: "").lowercase()
                        // A leading "$" is dropped, so "$WIF" matches the search term "WIF".
                        val symIs = (it.baseToken?.symbol ?: "").removePrefix("\$").trim().equals(sym, ignoreCase = true)
                        chainIn in setOf("solana", "bsc", "base") && symIs && (it.liquidity?.usd ?: 0.0) >= 8_000.0 && !it.priceUsd.isNullOrBlank()
                    }?.sortedByDescending { pair -> (if (!pair.info?.imageUrl.isNullOrBlank()) 1e9 else 0.0) + (pair.liquidity?.usd ?: 0.0) }?.take(2).orEmpty()
                }.getOrNull()
            }.orEmpty()
        }
    }
    val fromCa: List<DexPair> = caDef?.await().orEmpty()
    // awaitAll keeps the symbol list order.
    val fromSyms = symDefs.awaitAll().flatten()
    fromCa + fromSyms
}
