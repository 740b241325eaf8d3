/*
 * Fetches top boosted tokens from dexApi, returning null when the call throws.
 */
package com.example.data.repository

import com.example.data.model.DexTokenBoost

internal suspend fun topBoostedTokensOrNull(repository: MarketRepository): List<DexTokenBoost>? = runCatching {
    repository.dexApi.getTopBoostedTokens()
}.getOrNull()
