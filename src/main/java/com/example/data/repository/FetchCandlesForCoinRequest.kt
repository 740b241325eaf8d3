/*
 * Requests a Hyperliquid candleSnapshot for one coin covering the last 64 intervals and parses the
 * reply into candles, running on the IO dispatcher. Network and parse errors come back as a failed
 * Result, while cancellation propagates.
 */
package com.example.data.repository

import com.example.data.model.PerpCandle
import com.example.data.model.PerpTimeframe
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun SolPerpsRepository.fetchCandlesForCoin(timeframe: PerpTimeframe, coin: String): Result<List<PerpCandle>> = withContext(Dispatchers.IO) {
    try {
        val nowMs = System.currentTimeMillis()
        // 15s bars are requested as 1m candles
        val (intervalMs, ht) = when (timeframe) {
            PerpTimeframe.S15 -> 15_000L to "1m"
            PerpTimeframe.M1 -> 60_000L to timeframe.label
            PerpTimeframe.M5 -> 5 * 60_000L to timeframe.label
            PerpTimeframe.M15 -> 15 * 60_000L to timeframe.label
        }

        // The window is 64 steps back from now, e.g. M5 gives 64 × 300,000 = 19,200,000 ms. For
        // S15 the 15,000 ms step spans only 960,000 ms of 1m candles, so about 16 candles come
        // back.
        val startMs = nowMs - intervalMs * 64L
        val payload = JSONObject().apply {
            put("type", "candleSnapshot")
            put("req", JSONObject().apply {
                put("coin", coin)
                put("interval", ht)
                put("startTime", startMs)
                put("endTime", nowMs)
            })
        }
        val text = httpPostJson("https://api.hyperliquid.xyz/info", payload.toString())
        Result.success(parseHyperliquidCandles(text))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }
}
