/*
 * Fetches the top boosted tokens from dexApi, returning an empty list on a 3-second timeout or any
 * thrown error.
 */
package com.example.data.repository

import com.example.data.model.DexTokenBoost
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun MarketRepository.fetchTopBoosts(): List<DexTokenBoost> {
    return withTimeoutOrNull(3000L) {
        runCatching { dexApi.getTopBoostedTokens() }.getOrNull()
    } ?: emptyList()
}
