/*
 * Builds one SOL perpetual snapshot from four OKX requests that run concurrently in a supervisor
 * scope, so one failed request does not cancel the others. The ticker's last price is checked
 * first, since a missing or non-positive value aborts the build. Every USD figure is derived from
 * that price. Funding and open interest are parsed leniently, and candle rows are filtered and
 * then sorted.
 */
package com.example.data.repository

import com.example.data.model.PerpCandle
import com.example.data.model.PerpTimeframe
import com.example.data.model.SolPerpMarketSnapshot
import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds a SOL perp snapshot from OKX ticker, funding, open interest and candle data.
 * Ticker and candle failures propagate; funding and open interest fall back to zero.
 */
internal suspend fun SolPerpsRepository.fetchFromOkxSnapshot(
    timeframe: PerpTimeframe,
): Result<SolPerpMarketSnapshot> = supervisorScope {
            // All four requests start before any await, so their network time overlaps.
            val tickerDef = async { SolPerpsRepositoryTickerDef(this@fetchFromOkxSnapshot)() }
            val fundingDef = async { SolPerpsRepositoryFundingDef(this@fetchFromOkxSnapshot)() }
            val oiDef = async { SolPerpsRepositoryOiDef(this@fetchFromOkxSnapshot)() }
            val candlesDef = async { fetchOkxCandles(this@fetchFromOkxSnapshot, timeframe) }

            // getOrThrow rethrows a failed ticker request, and JSONObject throws on a body that is
            // not a JSON object.
            val tickerJson = JSONObject(tickerDef.await().getOrThrow())
            val tickerData = tickerJson.optJSONArray("data")?.optJSONObject(0)
                ?: throw IllegalStateException("OKX ticker data missing")

            val last = tickerData.optString("last").toDoubleOrNull() ?: 0.0
            require(last.isFinite() && last > 0.0) { "OKX SOL-USDT-SWAP returned zero price" }
            // A missing or non-positive open falls back to last, which keeps the change
            // calculation from dividing by zero.
            val open24h = tickerData.optString("open24h").toDoubleOrNull()?.takeIf { it > 0.0 } ?: last
            val high24h = tickerData.optString("high24h").toDoubleOrNull() ?: last
            val low24h = tickerData.optString("low24h").toDoubleOrNull() ?: last
            val volCcy24h = tickerData.optString("volCcy24h").toDoubleOrNull() ?: 0.0
            // Example: last 150 and open24h 120 give (150 - 120) / 120 * 100 = 25 percent. With
            // the fallback open, the result is 0.
            val change24hPct = ((last - open24h) / open24h) * 100.0

            var fundingRate = 0.0
            var nextFundingMs = 0L
            // A null body skips parsing, and a JSON error is swallowed by runCatching, so both
            // values stay 0.
            fundingDef.await()?.let { body ->
                runCatching {
                    val funding = JSONObject(body).optJSONArray("data")?.optJSONObject(0)
                    if (funding != null) {
                        fundingRate = funding.optString("fundingRate").toDoubleOrNull() ?: 0.0
                        nextFundingMs = funding.optString("nextFundingTime").toLongOrNull() ?: 0L
                    }
                }
            }

            var oiSol = 0.0
            oiDef.await()?.let { body ->
                runCatching {
                    val oi = JSONObject(body).optJSONArray("data")?.optJSONObject(0)
                    if (oi != null) {
                        oiSol = oi.optString("oiCcy").toDoubleOrNull() ?: 0.0
                    }
                }
            }

            // A failed candle request throws, but a missing data array only yields an empty candle
            // list.
            val candlesJson = JSONObject(candlesDef.await().getOrThrow())
            val candleArr = candlesJson.optJSONArray("data") ?: JSONArray()
            val candles = ArrayList<PerpCandle>(candleArr.length())
            for (i in 0 until candleArr.length()) {
                val row = candleArr.optJSONArray(i) ?: continue
                // OKX row: [ts, open, high, low, close, vol, volCcy, ...]
                val ts = row.optString(0).toLongOrNull() ?: continue
                val o = row.optString(1).toDoubleOrNull() ?: continue
                val h = row.optString(2).toDoubleOrNull() ?: continue
                val l = row.optString(3).toDoubleOrNull() ?: continue
                val c = row.optString(4).toDoubleOrNull() ?: continue
                // Column 6 is used when it parses, otherwise column 5. A row with neither gets
                // volume 0 rather than being dropped.
                val volBase = row.optString(6).toDoubleOrNull()
                    ?: row.optString(5).toDoubleOrNull()
                    ?: 0.0
                // Rows with an unparsable timestamp or price were already skipped. This also drops
                // non-finite prices and a close of zero or below.
                if (o.isFinite() && h.isFinite() && l.isFinite() && c.isFinite() && c > 0.0) {
                    candles.add(
                        PerpCandle(
                            timestampMs = ts,
                            open = o,
                            high = h,
                            low = l,
                            close = c,
                            volume = volBase.coerceAtLeast(0.0),
                        ),
                    )
                }
            }
            // Sorting gives oldest-first order, whatever order the rows arrived in.
            candles.sortBy { it.timestampMs }

            // The open-interest and volCcy24h figures become USD by multiplying them by last. For
            // example, 1,000 at a price of 150 gives 150,000.
            Result.success(
                SolPerpMarketSnapshot(
                    markPriceUsd = last,
                    indexPriceUsd = last,
                    fundingRate8h = fundingRate,
                    nextFundingTimeMs = nextFundingMs,
                    openInterestSol = oiSol,
                    openInterestUsd = oiSol * last,
                    change24hPct = change24hPct,
                    high24hUsd = high24h,
                    low24hUsd = low24h,
                    volume24hUsd = volCcy24h * last,
                    sourceLabel = "OKX SOL-PERP",
                    candles = candles,
                    timeframe = timeframe,
                ),
            )
        }
