/*
 * Gathers DEX pairs from three fixed search queries into one list.
 */
package com.example.data.repository

import com.example.data.model.DexPair

internal suspend fun MarketRepository.fetchFallbackPairs(): List<DexPair>? {
    // An exception in any search returns null and discards pairs already fetched.
    return runCatching {
        val raydium = dexApi.searchPairs("raydium").pairs.orEmpty()
        val pumpswap = dexApi.searchPairs("pumpswap").pairs.orEmpty()
        (raydium + pumpswap) + dexApi.searchPairs("pepe").pairs.orEmpty()
    }.getOrNull()
}
