/*
 * Fetches BNB/USD through the repository's Binance call, giving null if 2.4 seconds pass.
 */
package com.example.data.repository

import kotlinx.coroutines.withTimeoutOrNull

internal class BinanceBnbUsdCandidate(
    private val repository: MarketRepository
) {
    suspend fun fetch(): Double? = withTimeoutOrNull(2_400) { repository.fetchBinanceBnbUsdPrice() }
}
