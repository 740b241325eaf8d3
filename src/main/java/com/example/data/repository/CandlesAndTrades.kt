/*
 * Fetches OHLCV candles and pool trades concurrently for one pool and stores both results in
 * caller-supplied Ref holders; only the trade request is capped at four seconds with an empty-list
 * fallback.
 */
package com.example.data.repository

import com.example.data.model.LivePoolTrade
import com.example.data.model.OhlcvCandle
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

suspend fun CoroutineScope.loadCandlesAndTrades(
    candles: Ref.ObjectRef<List<OhlcvCandle>>,
    trades: Ref.ObjectRef<List<LivePoolTrade>>,
    repository: MarketRepository,
    network: String,
    poolAddr: Ref.ObjectRef<String>,
    timeframe: String,
    aggregate: Int
) {
    // poolAddr.element must already hold the pool address, since both requests read it.
    val ohlcvDef = async { repository.fetchOhlcvWithTimeout(network, poolAddr.element, timeframe, aggregate) }
    val tradesDef = async {
        // Trades are optional: a timeout or any failure yields an empty list
        withTimeoutOrNull(4000L) {
            runCatching { repository.parseGeckoTrades(repository.geckoApi.getPoolTrades(network, poolAddr.element).string()) }
                .getOrNull()
        } ?: emptyList()
    }
    // If awaiting candles throws, trades.element is never assigned.
    candles.element = ohlcvDef.await()
    trades.element = tradesDef.await()
}
