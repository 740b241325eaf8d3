/*
 * Starts the candle and trade requests concurrently in one coroutine scope and pairs their
 * results, so a failed or timed-out request yields an empty list instead of failing the pair.
 */
package com.example.data.repository

import com.example.data.model.LivePoolTrade
import com.example.data.model.OhlcvCandle
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/** Fetches candles and trades concurrently as one chart snapshot. */
suspend fun MarketRepository.fetchChartAndTrades(
    network: String,
    poolAddr: String,
    timeframe: String,
    aggregate: Int
): Pair<List<OhlcvCandle>, List<LivePoolTrade>> = coroutineScope {
    val ohlcvDeferred = async {
        fetchOhlcvWithTimeout(network, poolAddr, timeframe, aggregate)
    }
    val tradesDeferred = async {
        fetchPoolTradesWithTimeout(network, poolAddr)
    }

    // Awaiting candles first does not delay the trades request, because both are already running.
    ohlcvDeferred.await() to tradesDeferred.await()
}
