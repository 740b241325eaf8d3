/*
 * Searches Google News RSS for perpetual-exchange DeFi coverage, labelled DeFi Perps, under a time
 * limit.
 */
package com.example.data.repository

import com.example.data.model.CtRegion
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Going past 3400 ms returns an empty list rather than throwing.
 */
suspend fun MarketRepository.fetchReddit2Def() = withTimeoutOrNull(3400) {
    fetchGoogleNewsRss(
        "https://news.google.com/rss/search?q=(Hyperliquid+OR+Jupiter+perps+OR+DeFi+perpetuals+OR+Phantom+perps)&hl=en-US&gl=US&ceid=US:en",
        "DeFi Perps",
        CtRegion.GLOBAL
    )
} ?: emptyList()
