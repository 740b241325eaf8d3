/*
 * Searches GeckoTerminal pools for the cleaned query and returns up to 12 base-token addresses.
 * The first results page is fetched as raw JSON, and the repository parses it.
 */
package com.example.data.repository

import java.net.URLEncoder

import kotlinx.coroutines.withTimeoutOrNull

internal class GeckoSearchFetcher(
    private val cleanQuery: String,
    private val repository: MarketRepository,
) {
    // Any failure or timeout yields an empty list.
    suspend operator fun invoke(): List<String> =
        withTimeoutOrNull(3200L) {
            try {
                // Encoding keeps spaces and symbols from breaking the URL, so "sol usd" becomes
                // "sol+usd".
                val enc = URLEncoder.encode(cleanQuery, "UTF-8")
                val raw = repository.venueApi.fetchRawJson(
                    "https://api.geckoterminal.com/api/v2/search/pools?query=$enc&page=1",
                ).string()
                // take(12) caps the list, and a shorter list passes through unchanged.
                repository.parseGeckoSearchBaseAddresses(raw).take(12)
            } catch (e: Throwable) {
                emptyList()
            }
        } ?: emptyList()
}
