/*
 * Parses the response's "price" field as a Double, returning null on a 2.4-second timeout, any
 * thrown error, or non-numeric text.
 */
package com.example.data.repository

import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

internal suspend fun MarketRepository.fetchBinanceSolUsdPrice(): Double? {
    return withTimeoutOrNull(2400L) {
        runCatching {
            val json = socialApi.getBinanceSolUsdPrice().string()
            JSONObject(json).optString("price").toDoubleOrNull()
        }.getOrNull()
    }
}
