/*
 * Builds a SOL perpetual market snapshot from Hyperliquid's info endpoint. fetch sends a metadata
 * request and a candle request concurrently, then waits for both. SOL's position in the universe
 * list selects its entry in the parallel asset-context array, which supplies prices, funding, open
 * interest and volume. The candles are filtered, sorted and added to the same snapshot.
 */
package com.example.data.repository

import com.example.data.model.PerpCandle
import com.example.data.model.PerpTimeframe
import com.example.data.model.SolPerpMarketSnapshot
import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope
import org.json.JSONArray
import org.json.JSONObject

internal class SolPerpsHyperliquidFetch(
    private val repository: SolPerpsRepository,
    private val timeframe: PerpTimeframe
) {
    suspend fun fetch(): Result<SolPerpMarketSnapshot> = supervisorScope {
        val nowMs = System.currentTimeMillis()
        val candleMs = when (timeframe) {
            PerpTimeframe.S15 -> 15_000L
            PerpTimeframe.M1 -> 60_000L
            PerpTimeframe.M5 -> 300_000L
            PerpTimeframe.M15 -> 900_000L
        }
        // S15 requests 1m candles, but the window still uses 15 s, so 15,000 × 72 = 1,080,000 ms
        // gives about 18 one-minute candles.
        val interval = if (timeframe == PerpTimeframe.S15) "1m" else timeframe.label
        // The window reaches back 72 candle lengths, so M5 gives 300,000 × 72 = 21,600,000 ms,
        // which is six hours.
        val startMs = nowMs - (candleMs * 72L)
        val metaBody = JSONObject().put("type", "metaAndAssetCtxs").toString()
        val candleBody = JSONObject().apply {
            put("type", "candleSnapshot")
            put(
                "req",
                JSONObject().apply {
                    put("coin", "SOL")
                    put("interval", interval)
                    put("startTime", startMs)
                    put("endTime", nowMs)
                }
            )
        }.toString()
        val metaDeferred = async {
            runCatching {
                repository.httpPostJson("https://api.hyperliquid.xyz/info", metaBody)
            }
        }
        val candlesDeferred = async {
            runCatching {
                repository.httpPostJson("https://api.hyperliquid.xyz/info", candleBody)
            }
        }
        // A stored request failure is rethrown here, so it leaves fetch as an exception rather
        // than as a failed Result.
        val metaRaw = metaDeferred.await().getOrThrow()
        val candleRaw = candlesDeferred.await().getOrThrow()
        val metaArray = JSONArray(metaRaw)
        // Index 0 holds the universe metadata and index 1 the asset contexts, so both must exist.
        require(metaArray.length() >= 2) { "Hyperliquid metaAndAssetCtxs malformed" }
        val universe = metaArray.getJSONObject(0).getJSONArray("universe")
        val assetCtxs = metaArray.getJSONArray(1)
        var solIndex = -1
        // The search ignores case, and entries that aren't objects give null and never match.
        for (index in 0 until universe.length()) {
            val item = universe.optJSONObject(index)
            if (item?.optString("name").equals("SOL", ignoreCase = true)) {
                solIndex = index
                break
            }
        }
        // This rejects -1 when SOL is absent, and also an index past the end of the contexts
        // array.
        require(solIndex in 0 until assetCtxs.length()) { "SOL market not found in Hyperliquid universe" }
        val ctx = assetCtxs.getJSONObject(solIndex)
        // If neither markPx nor midPx parses, the 0.0 default makes the next check fail.
        val markPrice = ctx.optString("markPx").toDoubleOrNull()
            ?: ctx.optString("midPx").toDoubleOrNull()
            ?: 0.0
        require(markPrice.isFinite() && markPrice > 0.0) { "Hyperliquid returned invalid SOL markPx" }
        // The oracle and previous-day prices fall back to the mark price when missing or
        // non-positive, so the divisor below is never zero.
        val oraclePrice = ctx.optString("oraclePx").toDoubleOrNull()
            ?.takeIf { it.isFinite() && it > 0.0 }
            ?: markPrice
        val prevDayPrice = ctx.optString("prevDayPx").toDoubleOrNull()
            ?.takeIf { it.isFinite() && it > 0.0 }
            ?: markPrice
        val fundingHourly = ctx.optString("funding").toDoubleOrNull()?.takeIf { it.isFinite() } ?: 0.0
        val openInterestSol = ctx.optString("openInterest").toDoubleOrNull()?.takeIf { it.isFinite() && it >= 0.0 } ?: 0.0
        val volume24h = ctx.optString("dayNtlVlm").toDoubleOrNull()?.takeIf { it.isFinite() && it >= 0.0 } ?: 0.0
        // A mark of 150 and a previous-day price of 140 give (10 / 140) × 100 ≈ 7.14 percent.
        val change = ((markPrice - prevDayPrice) / prevDayPrice) * 100.0
        val rows = JSONArray(candleRaw)
        val candles = mutableListOf<PerpCandle>()
        for (index in 0 until rows.length()) {
            // Rows that aren't objects, or whose open, high, low or close won't parse, are
            // skipped, and missing volume counts as zero.
            val row = rows.optJSONObject(index) ?: continue
            val timestamp = row.optLong("t", 0L)
            val open = row.optString("o").toDoubleOrNull() ?: continue
            val high = row.optString("h").toDoubleOrNull() ?: continue
            val low = row.optString("l").toDoubleOrNull() ?: continue
            val close = row.optString("c").toDoubleOrNull() ?: continue
            val volume = row.optString("v").toDoubleOrNull() ?: 0.0
            // A missing timestamp defaults to 0 and is dropped here. Rows with non-finite prices
            // or a non-positive close are dropped too.
            if (timestamp > 0L && open.isFinite() && high.isFinite() && low.isFinite() && close.isFinite() && close > 0.0) {
                candles.add(
                    PerpCandle(
                        timestampMs = timestamp,
                        open = open,
                        high = high,
                        low = low,
                        close = close,
                        volume = volume.coerceAtLeast(0.0)
                    )
                )
            }
        }
        candles.sortBy { it.timestampMs }
        // Hourly funding is scaled to 8 hours, so 0.0000125 × 8 = 0.0001. The high and low come
        // from the fetched candle window, widened to include the mark price. They fall back to the
        // mark price when no candles survived.
        Result.success(
            SolPerpMarketSnapshot(
                markPriceUsd = markPrice,
                indexPriceUsd = oraclePrice,
                pythOraclePriceUsd = oraclePrice,
                fundingRate8h = fundingHourly * 8.0,
                openInterestSol = openInterestSol,
                openInterestUsd = openInterestSol * markPrice,
                change24hPct = change,
                high24hUsd = candles.maxOfOrNull { it.high }?.coerceAtLeast(markPrice) ?: markPrice,
                low24hUsd = candles.minOfOrNull { it.low }?.coerceAtMost(markPrice) ?: markPrice,
                volume24hUsd = volume24h,
                sourceLabel = "Hyperliquid SOL-PERP",
                candles = candles,
                timeframe = timeframe
            )
        )
    }
}
