/*
 * Bounds the Gecko address fetch to 3,500 ms, so a timeout or a null result becomes an empty list.
 */
package com.example.data.repository

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun MarketRepository.fetchGeckoFeed(): List<String> =
    withTimeoutOrNull(3_500) { fetchGeckoTokens() }.orEmpty()
