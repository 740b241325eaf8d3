/*
 * Loads and parses OHLCV candles for one pool; any exception, or no result within 4500 ms, yields
 * an empty list.
 */
package com.example.data.repository

import com.example.data.model.OhlcvCandle
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.withTimeoutOrNull

class OhlcvDefFetch(
    private val repository: MarketRepository,
    private val network: String,
    private val poolAddr: Ref.ObjectRef<String>,
    private val timeframe: String,
    private val aggregate: Int
) {
    suspend fun run(): List<OhlcvCandle> { return withTimeoutOrNull(4500L) {
        kotlin.runCatching {
            // Pool address is read from the shared ref at call time, not at construction.
            val body = repository.geckoApi.getPoolOhlcv(network, poolAddr.element, timeframe, aggregate, 54)
            repository.parseGeckoOhlcv(body.string())
        }.getOrNull()
    } ?: emptyList()
    }
}
