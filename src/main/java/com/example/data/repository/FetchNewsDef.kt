/*
 * Wraps one Google News RSS search for Solana memecoin terms in a time limit.
 */
package com.example.data.repository

import com.example.data.model.CtRegion
import kotlinx.coroutines.withTimeoutOrNull

/**
 * When 3200 ms pass first, withTimeoutOrNull yields null, which the elvis turns into an empty
 * list.
 */
suspend fun MarketRepository.fetchNewsDef() = withTimeoutOrNull(3200) {
    fetchGoogleNewsRss(
        "https://news.google.com/rss/search?q=(Solana+memecoin+OR+pump.fun+OR+Raydium+OR+WIF+OR+BONK)&hl=en-US&gl=US&ceid=US:en",
        "Solana Memes",
        CtRegion.GLOBAL
    )
} ?: emptyList()
