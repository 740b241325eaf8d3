/*
 * Gets the latest boosted tokens, giving up after 3500 milliseconds and returning an empty list on
 * either timeout or failure.
 */
package com.example.data.repository

import com.example.data.model.DexTokenBoost
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun MarketRepository.latestBoostDeferred(): List<DexTokenBoost> =
    withTimeoutOrNull(3500) { latestBoostedTokensWithin() } ?: emptyList()
