/*
 * Searches Jupiter's token API for the cleaned query and returns up to 14 mint addresses. The raw
 * JSON response is handed to the repository for parsing.
 */
package com.example.data.repository

import java.net.URLEncoder

import kotlinx.coroutines.withTimeoutOrNull

internal class JupMintsFetcher(
    private val cleanQuery: String,
    private val repository: MarketRepository,
) {
    // Any failure or timeout yields an empty list.
    suspend operator fun invoke(): List<String> =
        withTimeoutOrNull(3200L) {
            try {
                // The query is form-encoded before it goes into the URL, so "sol usd" becomes
                // "sol+usd".
                val enc = URLEncoder.encode(cleanQuery, "UTF-8")
                val raw = repository.venueApi.fetchRawJson(
                    "https://lite-api.jup.ag/tokens/v2/search?query=$enc",
                ).string()
                // Only the first 14 parsed mints are kept, and a shorter list passes through
                // unchanged.
                repository.parseJupiterV2RunnerMints(raw).take(14)
            } catch (e: Throwable) {
                emptyList()
            }
        } ?: emptyList()
}
