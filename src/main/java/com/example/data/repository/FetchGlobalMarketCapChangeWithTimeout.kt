/*
 * Fetches CoinGecko's 24-hour global market-cap change percentage, returning null on a 4.5-second
 * timeout, on an error or when data is missing.
 */
package com.example.data.repository

import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

suspend fun AiRepository.fetchGlobalMarketCapChangeWithTimeout(): Double? =
    withTimeoutOrNull(4500L) {
        try {
            val raw = executeHttpGet("https://api.coingecko.com/api/v3/global") ?: return@withTimeoutOrNull null
            val data = JSONObject(raw).optJSONObject("data") ?: return@withTimeoutOrNull null
            // NaN marks an absent field and is mapped to null.
            data.optDouble("market_cap_change_percentage_24h_usd", Double.NaN).let { if (it.isNaN()) null else it }
        } catch (e: Throwable) {
            null
        }
    }
