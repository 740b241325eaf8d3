/*
 * Returns the top pool address parsed from a token's pools response, or null if fetching or
 * parsing throws.
 */
package com.example.data.repository

import com.example.data.model.MemecoinMarketItem

suspend fun findFallbackPool(repository: MarketRepository, network: String, token: MemecoinMarketItem): String? =
    runCatching { repository.parseTopPoolAddress(repository.geckoApi.getTokenPools(network, token.tokenAddress).string()) }
        .getOrNull()
