/*
 * Searches Google News RSS for Asian crypto coverage and tags results with the CHINESE_CT region.
 */
package com.example.data.repository

import com.example.data.model.CtRegion
import kotlinx.coroutines.withTimeoutOrNull

suspend fun MarketRepository.fetchTwRssDef() = withTimeoutOrNull(3800) {
    // The query asks for English results (hl=en-US) even though they are tagged CHINESE_CT.
    fetchGoogleNewsRss(
        "https://news.google.com/rss/search?q=(Asia+crypto+OR+Taiwan+crypto+OR+Singapore+Web3)+(memecoin+OR+Solana+OR+altcoin)&hl=en-US&gl=US&ceid=US:en",
        "Asia CT (EN)",
        CtRegion.CHINESE_CT
    )
} ?: emptyList()
