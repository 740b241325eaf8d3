/*
 * Fetches up to 70 Binance SOLUSDT klines at the timeframe's interval; any thrown error becomes a
 * failed Result.
 */
package com.example.data.repository

import com.example.data.model.PerpTimeframe

internal suspend fun SolPerpsRepository.fetchBinanceKlineRaw(timeframe: PerpTimeframe): Result<String> = runCatching {
    httpGet("https://fapi.binance.com/fapi/v1/klines?symbol=SOLUSDT&interval=${timeframe.binanceInterval}&limit=70")
}
