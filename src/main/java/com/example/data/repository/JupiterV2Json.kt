/*
 * Downloads raw JSON from the given URL and parses runner mints; any exception yields null.
 */
package com.example.data.repository

internal suspend fun MarketRepository.fetchJupiterV2Json(url: String): List<String>? = try {
    val raw = venueApi.fetchRawJson(url).string()
    parseJupiterV2RunnerMints(raw)
} catch (e: Throwable) {
    null
}
