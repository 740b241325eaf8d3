/*
 * Reads the JSON "price" field as a Double; a missing, non-numeric or failed fetch gives null.
 */
package com.example.data.repository

import org.json.JSONObject

internal suspend fun MarketRepository.fetchBinanceBnbUsdPrice(): Double? = try {
    val raw = socialApi.getBinanceBnbUsdPrice().string()
    JSONObject(raw).optString("price").toDoubleOrNull()
} catch (e: Throwable) {
    null
}
