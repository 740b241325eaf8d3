/*
 * Gets X crypto chatter through a Google News RSS search; taking over 3600 ms yields an empty
 * list.
 */
package com.example.data.repository

import com.example.data.model.CtRegion
import com.example.data.model.SocialPulseItem
import kotlinx.coroutines.withTimeoutOrNull

class XTwitterDefFetch(
    private val repository: MarketRepository
) {
    suspend fun run(): List<SocialPulseItem> {
        return withTimeoutOrNull(3600L) {
            // Query pairs x.com or Crypto Twitter mentions with memecoin-related terms, labelled
            // with the global region.
            repository.fetchGoogleNewsRss("https://news.google.com/rss/search?q=(site:x.com+OR+%22Crypto+Twitter%22+OR+%22on+X%22)+(memecoin+OR+solana+OR+pump.fun+OR+pumpswap+OR+bonk)&hl=en-US&gl=US&ceid=US:en", "X (Twitter) CT", CtRegion.GLOBAL)
        } ?: emptyList()
    }
}
