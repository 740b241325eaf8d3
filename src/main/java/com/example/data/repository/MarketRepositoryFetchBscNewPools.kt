/*
 * Requests "bsc" new pools and parses the body; an error or a three-second timeout gives an empty
 * list.
 */
package com.example.data.repository

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun MarketRepository.fetchBscNewPools(): List<String> =
    withTimeoutOrNull(3_000) {
        runCatching {
            parseGeckoBaseTokenAddresses(geckoApi.getNewPools("bsc").string(), "bsc")
        }.getOrNull()
    } ?: emptyList()
