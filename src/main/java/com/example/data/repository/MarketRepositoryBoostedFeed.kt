/*
 * Bounds the boosted-token fetch to 3,800 ms, so a timeout or a null result becomes an empty list.
 */
package com.example.data.repository

import com.example.data.model.DexTokenBoost
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun MarketRepository.fetchBoostedFeed(): List<DexTokenBoost> =
    withTimeoutOrNull(3_800) { fetchBoostedTokens() }.orEmpty()
