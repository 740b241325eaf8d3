package com.example.data.repository

internal class BinanceBnbUsdLookup(
    private val repository: MarketRepository
) {
    /**
     * BNB/USDT ticker price from Binance; null when the request fails or the price is unusable.
     */
    suspend fun fetch(): Double? = repository.fetchBinanceBnbUsdPrice()
}
