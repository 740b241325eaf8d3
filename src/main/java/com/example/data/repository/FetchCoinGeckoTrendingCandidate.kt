/*
 * Exposes the CoinGecko trending fetch under the name the timeout wrapper calls.
 */
package com.example.data.repository

import com.example.data.model.SocialPulseItem

internal suspend fun MarketRepository.fetchCoinGeckoTrendingCandidate(): List<SocialPulseItem> {
    return fetchCoinGeckoTrending()
}
