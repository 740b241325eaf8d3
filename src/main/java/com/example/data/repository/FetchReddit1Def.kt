/*
 * Repeats the Solana memecoin Google News search, with a 3400 ms limit instead of 3200.
 */
package com.example.data.repository

import com.example.data.model.CtRegion
import kotlinx.coroutines.withTimeoutOrNull

/**
 * A timeout yields null, so callers still get an empty list.
 */
suspend fun MarketRepository.fetchReddit1Def() = withTimeoutOrNull(3400) { 
    fetchGoogleNewsRss(
        "https://news.google.com/rss/search?q=(Solana+memecoin+OR+pump.fun+OR+Raydium+OR+WIF+OR+BONK)&hl=en-US&gl=US&ceid=US:en",
        "Solana Memes",
        CtRegion.GLOBAL
    )
} ?: emptyList()
