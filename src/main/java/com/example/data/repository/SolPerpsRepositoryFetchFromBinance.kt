/*
 * Builds a SOL perpetual market snapshot from four Binance Futures endpoints, requested
 * concurrently inside a supervisorScope so that one failed child does not cancel the others. The
 * premium index and kline requests are required: their exceptions are rethrown to the caller
 * instead of being returned as a failed Result. Ticker and open-interest failures fall back to
 * defaults. Kline rows are filtered and then sorted by time.
 */
package com.example.data.repository

import com.example.data.model.PerpCandle
import com.example.data.model.PerpTimeframe
import com.example.data.model.SolPerpMarketSnapshot
import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope
import org.json.JSONArray
import org.json.JSONObject
import java.net.SocketTimeoutException
import java.net.UnknownHostException

internal suspend fun SolPerpsRepository.fetchFromBinanceSnapshot(timeframe: PerpTimeframe): Result<SolPerpMarketSnapshot> =
    supervisorScope {
        val premDef = async {
            runCatching {
                httpGet("https://fapi.binance.com/fapi/v1/premiumIndex?symbol=SOLUSDT")
            }
        }
        val tickerDef = async {
            runCatching {
                httpGet("https://fapi.binance.com/fapi/v1/ticker/24hr?symbol=SOLUSDT")
            }.getOrNull()
        }
        val oiDef = async {
            runCatching {
                httpGet("https://fapi.binance.com/fapi/v1/openInterest?symbol=SOLUSDT")
            }.getOrNull()
        }
        val klineDef = async { runCatching { fetchBinanceKlineRaw(timeframe).getOrThrow() } }

        // Only those two exception types set binancePerpsBackoffUntilMs; any other exception is
        // rethrown without setting it.
        val premRaw = premDef.await().getOrElse { ex ->
            // Network-level failures pause Binance requests for ten minutes
            when (ex) {
                is UnknownHostException,
                is SocketTimeoutException -> binancePerpsBackoffUntilMs =
                    System.currentTimeMillis() + 600_000L
            }
            throw ex
        }
        val prem = JSONObject(premRaw)
        val mark = prem.optString("markPrice").toDoubleOrNull() ?: 0.0
        // A missing, non-numeric, zero, negative, NaN or infinite mark throws
        // IllegalArgumentException, and every later USD value depends on this mark.
        require(mark > 0 && mark.isFinite()) { "Binance Futures SOLUSDT returned zero mark price" }
        // The index price falls back to the mark price when it is absent or unparseable.
        val indexPx = prem.optString("indexPrice").toDoubleOrNull() ?: mark
        val funding = prem.optString("lastFundingRate").toDoubleOrNull() ?: 0.0
        val nextFundingMs = prem.optLong("nextFundingTime", 0L)

        // These defaults stand when the ticker request failed or its body is not a JSON object.
        var change24h = 0.0
        var high24h = mark
        var low24h = mark
        var volUsd = 0.0
        tickerDef.await()?.let { raw ->
            runCatching {
                val t = JSONObject(raw)
                change24h = t.optString("priceChangePercent").toDoubleOrNull() ?: 0.0
                high24h = t.optString("highPrice").toDoubleOrNull() ?: mark
                low24h = t.optString("lowPrice").toDoubleOrNull() ?: mark
                volUsd = t.optString("quoteVolume").toDoubleOrNull() ?: 0.0
            }
        }

        var oiSol = 0.0
        // Open interest stays 0.0 when the request or the parse fails.
        oiDef.await()?.let { raw ->
            runCatching { oiSol = JSONObject(raw).optString("openInterest").toDoubleOrNull() ?: 0.0 }
        }

        // A failed kline request or a body that is not a JSON array throws here.
        val kArr = JSONArray(klineDef.await().getOrThrow())
        val candles = ArrayList<PerpCandle>(kArr.length())
        for (i in 0 until kArr.length()) {
            // Rows that are not arrays or that lack a numeric open, high, low or close are
            // dropped; a missing volume becomes 0.0.
            val c = kArr.optJSONArray(i) ?: continue
            // row: [0] timestamp, [1] open, [2] high, [3] low, [4] close, [5] volume
            val t = c.optLong(0, 0L)
            val o = c.optString(1).toDoubleOrNull() ?: continue
            val h = c.optString(2).toDoubleOrNull() ?: continue
            val l = c.optString(3).toDoubleOrNull() ?: continue
            val cl = c.optString(4).toDoubleOrNull() ?: continue
            val v = c.optString(5).toDoubleOrNull() ?: 0.0
            // A row with a close of "0" is dropped, and a negative volume is clamped to 0.0.
            if (o.isFinite() && h.isFinite() &&
                l.isFinite() && cl.isFinite() && cl > 0
            ) {
                candles += PerpCandle(t, o, h, l, cl, v.coerceAtLeast(0.0))
            }
        }
        // Candles are sorted by timestamp ascending, so no order from the response is assumed.
        candles.sortBy { it.timestampMs }

        // Open interest in USD is the SOL amount times the mark, so 1,000,000 SOL at 150.0 gives
        // 150,000,000.0.
        Result.success(
            SolPerpMarketSnapshot(
                markPriceUsd = mark,
                indexPriceUsd = indexPx,
                fundingRate8h = funding,
                nextFundingTimeMs = nextFundingMs,
                openInterestSol = oiSol,
                openInterestUsd = oiSol * mark,
                change24hPct = change24h,
                high24hUsd = high24h,
                low24hUsd = low24h,
                volume24hUsd = volUsd,
                sourceLabel = "Binance SOL-PERP",
                candles = candles,
                timeframe = timeframe,
            )
        )
    }
