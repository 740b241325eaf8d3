/*
 * Fetches the latest crypto Fear & Greed reading as its value and classification. It returns null
 * after 4.5 seconds, on any thrown error, or when the data array, the first item or an integer
 * value is missing.
 */
package com.example.data.repository

import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

suspend fun AiRepository.fetchFearGreedWithTimeout(): Pair<Int, String>? =
    withTimeoutOrNull(4500L) {
        try {
            val raw = executeHttpGet("https://api.alternative.me/fng/?limit=1") ?: return@withTimeoutOrNull null
            val arr = JSONObject(raw).optJSONArray("data") ?: return@withTimeoutOrNull null
            val item = arr.optJSONObject(0) ?: return@withTimeoutOrNull null
            val v = item.optString("value").toIntOrNull() ?: return@withTimeoutOrNull null
            // A missing classification falls back to "Neutral", so a valid number is still
            // returned.
            val cls = item.optString("value_classification", "Neutral")
            Pair(v, cls)
        } catch (e: Throwable) {
            null
        }
    }
