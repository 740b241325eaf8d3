/*
 * Parses BNB/USD from the social API's JSON response body; any thrown error gives null.
 */
package com.example.data.repository

import org.json.JSONObject

internal class GeckoBnbUsdLookup(
    private val repository: MarketRepository
) {
    suspend fun fetch(): Double? = runCatching {
        val json = JSONObject(repository.socialApi.getBnbUsdPrice().string())
        // An absent "usd" key gives 0.0.
        json.optJSONObject("binancecoin")?.optDouble("usd", 0.0)
    }.getOrNull()
}
