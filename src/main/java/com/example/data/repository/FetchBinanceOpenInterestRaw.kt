/*
 * Returns Binance's raw SOLUSDT open-interest response, or null when the request throws.
 */
package com.example.data.repository

internal suspend fun SolPerpsRepository.fetchBinanceOpenInterestRaw(): String? = runCatching {
    httpGet("https://fapi.binance.com/fapi/v1/openInterest?symbol=SOLUSDT")
}.getOrNull()
