/*
 * Builds a SOL perpetual market snapshot from Bybit's public linear-market REST API. It starts two
 * GET requests concurrently inside a supervisor scope: the SOLUSDT ticker and up to 70 klines for
 * the chosen timeframe. It parses the ticker first, then the candles. Errors from either request
 * or from JSON parsing propagate as exceptions, and only a successful snapshot is wrapped in
 * Result. Missing numeric ticker fields fall back to the mark price or to zero.
 */
package com.example.data.repository

import com.example.data.model.PerpCandle
import com.example.data.model.PerpTimeframe
import com.example.data.model.SolPerpMarketSnapshot
import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun SolPerpsRepository.fetchFromBybitSnapshot(timeframe: PerpTimeframe): Result<SolPerpMarketSnapshot> =
    supervisorScope {
        // runCatching holds each request's failure so it surfaces only at its await below, ticker
        // first, then kline.
        val tickerDeferred = async {
            runCatching {
                httpGet("https://api.bybit.com/v5/market/tickers?category=linear&symbol=SOLUSDT")
            }
        }
        val klineDeferred = async {
            runCatching {
                httpGet(
                    "https://api.bybit.com/v5/market/kline?category=linear&symbol=SOLUSDT&interval=${timeframe.bybitInterval}&limit=70",
                )
            }
        }

        // Because the ticker is awaited first, a ticker failure throws before the kline result is
        // ever checked.
        val tickerBody = tickerDeferred.await().getOrThrow()
        val ticker = JSONObject(tickerBody)
        val tList = ticker.optJSONObject("result")?.optJSONArray("list")
        // An empty or absent list yields null here, which error() turns into an
        // IllegalStateException.
        val t0 = tList?.optJSONObject(0) ?: error("Bybit SOLUSDT linear ticker missing")

        // Numbers are read as strings and parsed. Mark price falls back to last price, then to
        // 0.0, and the require below rejects that 0.0.
        val markPrice = t0.optString("markPrice").toDoubleOrNull()
            ?: t0.optString("lastPrice").toDoubleOrNull()
            ?: 0.0
        require(markPrice.isFinite() && markPrice > 0.0) { "Bybit returned zero SOL-PERP price" }

        val indexPrice = t0.optString("indexPrice").toDoubleOrNull() ?: markPrice
        val fundingRate = t0.optString("fundingRate").toDoubleOrNull() ?: 0.0
        val nextFundingTimeMs = t0.optString("nextFundingTime").toLongOrNull() ?: 0L
        val openInterest = t0.optString("openInterest").toDoubleOrNull() ?: 0.0
        // If openInterestValue is absent, the USD value is open interest times mark price, e.g.
        // 1,000 SOL at 150 gives 150,000.
        val openInterestUsd = t0.optString("openInterestValue").toDoubleOrNull()
            ?: (openInterest * markPrice)
        // price24hPcnt is a fraction, so 0.0235 becomes 2.35 percent.
        val change24hPct = (t0.optString("price24hPcnt").toDoubleOrNull() ?: 0.0) * 100.0
        val high24h = t0.optString("highPrice24h").toDoubleOrNull() ?: markPrice
        val low24h = t0.optString("lowPrice24h").toDoubleOrNull() ?: markPrice
        val volume24hUsd = t0.optString("turnover24h").toDoubleOrNull() ?: 0.0

        val klineBody = klineDeferred.await().getOrThrow()
        val klineJson = JSONObject(klineBody)
        val kList = klineJson.optJSONObject("result")?.optJSONArray("list") ?: JSONArray()
        // Rows without a parsable timestamp or OHLC value are skipped, as are rows with a close at
        // or below zero. Missing volume becomes 0 and negative volume is clamped to 0. Sorting
        // puts candles oldest first, whatever order the response uses.
        val candles = buildList(kList.length()) {
            for (i in 0 until kList.length()) {
                val row = kList.optJSONArray(i) ?: continue
                val ts = row.optString(0).toLongOrNull() ?: continue
                val open = row.optString(1).toDoubleOrNull() ?: continue
                val high = row.optString(2).toDoubleOrNull() ?: continue
                val low = row.optString(3).toDoubleOrNull() ?: continue
                val close = row.optString(4).toDoubleOrNull() ?: continue
                val vol = row.optString(5).toDoubleOrNull() ?: 0.0
                if (open.isFinite() && high.isFinite() && low.isFinite() && close.isFinite() && close > 0) {
                    add(PerpCandle(ts, open, high, low, close, vol.coerceAtLeast(0.0)))
                }
            }
        }.sortedBy { it.timestampMs }

        Result.success(
            SolPerpMarketSnapshot(
                markPriceUsd = markPrice,
                indexPriceUsd = indexPrice,
                fundingRate8h = fundingRate,
                nextFundingTimeMs = nextFundingTimeMs,
                openInterestSol = openInterest,
                openInterestUsd = openInterestUsd,
                change24hPct = change24hPct,
                high24hUsd = high24h,
                low24hUsd = low24h,
                volume24hUsd = volume24hUsd,
                sourceLabel = "Bybit SOL-PERP",
                candles = candles,
                timeframe = timeframe,
            ),
        )
    }
