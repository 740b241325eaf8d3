/*
 * Reads the Jupiter response two ways with no timeout. A top-level usdPrice counts only above 1.0;
 * otherwise the nested data price string is tried. Any exception yields null.
 */
package com.example.data.repository

import org.json.JSONObject

/** Jupiter price API (wrapped SOL mint). */
internal suspend fun MarketRepository.fetchJupiterSolUsdPrice(): Double? {
    return runCatching {
        val raw = socialApi.getJupiterSolUsdPrice().string()
        val json = JSONObject(raw)
        json.optJSONObject("So11111111111111111111111111111111111111112")?.optDouble("usdPrice", 0.0)?.takeIf { it > 1.0 }
            ?: json.optJSONObject("data")?.optJSONObject("So11111111111111111111111111111111111111112")?.optString("price")?.toDoubleOrNull()
    }.getOrNull()
}
