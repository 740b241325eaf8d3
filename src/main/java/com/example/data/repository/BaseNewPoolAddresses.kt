/*
 * Fetches new Base pools through the gecko API and parses their token addresses, falling back to
 * an empty list.
 */
package com.example.data.repository

import kotlinx.coroutines.withTimeoutOrNull

/**
 * A thrown error becomes null through runCatching, and so does a timeout after 3 seconds; both end
 * as emptyList().
 */
private suspend fun baseNewPoolAddresses(repository: MarketRepository): List<String> { return withTimeoutOrNull(3_000) { runCatching { repository.parseGeckoBaseTokenAddresses(repository.geckoApi.getNewPools("base").string(), "base") }.getOrNull() } ?: emptyList() }
