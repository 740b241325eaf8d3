/*
 * Caps the CoinGecko trending fetch at 3.2 seconds and turns a timeout into an empty list.
 */
package com.example.data.repository

import com.example.data.model.SocialPulseItem
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun fetchCoinGeckoTrendingWithTimeout(repo: MarketRepository): List<SocialPulseItem> =
    withTimeoutOrNull(3_200L) { repo.fetchCoinGeckoTrendingCandidate() } ?: emptyList()
