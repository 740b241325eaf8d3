/*
 * Calls the boosted-token endpoint and returns null instead of throwing when the call fails.
 */
package com.example.data.repository

import com.example.data.model.DexTokenBoost

internal suspend fun MarketRepository.fetchBoostedTokens(): List<DexTokenBoost>? =
    runCatching { dexApi.getLatestBoostedTokens() }.getOrNull()
