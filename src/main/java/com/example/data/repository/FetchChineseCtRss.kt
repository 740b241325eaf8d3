/*
 * Fetches English-language Google News RSS results on Chinese and Hong Kong crypto, labelled "CN
 * CT (EN)" and tagged with the Chinese CT region.
 */
package com.example.data.repository

import com.example.data.model.CtRegion
import com.example.data.model.SocialPulseItem

internal suspend fun MarketRepository.fetchChineseCtRss(): List<SocialPulseItem> {
    return fetchGoogleNewsRss("https://news.google.com/rss/search?q=(China+crypto+OR+%22Chinese+CT%22+OR+%22Hong+Kong%22+Web3)+(memecoin+OR+Solana+OR+BNB+OR+crypto)&hl=en-US&gl=US&ceid=US:en", "CN CT (EN)", CtRegion.CHINESE_CT)
}
