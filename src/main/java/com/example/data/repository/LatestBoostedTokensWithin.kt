/*
 * Calls the DEX API for the latest boosted tokens, turning any thrown exception into null.
 */
package com.example.data.repository

import com.example.data.model.DexTokenBoost

internal suspend fun MarketRepository.latestBoostedTokensWithin(): List<DexTokenBoost>? =
    runCatching { dexApi.getLatestBoostedTokens() }.getOrNull()
