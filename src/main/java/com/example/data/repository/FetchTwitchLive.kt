package com.example.data.repository

import com.example.data.model.CtRegion
import com.example.data.model.SocialPulseItem

/**
 * Searches Google News RSS for Twitch/Kick livestream coverage of memecoins,
 * Solana or token launches.
 */
suspend fun MarketRepository.fetchTwitchLive(): List<SocialPulseItem> {
    // Unlike the other fetchers, this one has no timeout, so it waits as long as
    // fetchGoogleNewsRss does. %22 encodes a double quote, so the search treats those words as
    // quoted phrases.
    return fetchGoogleNewsRss(
        "https://news.google.com/rss/search?q=(%22Twitch%22+OR+site:twitch.tv+OR+%22Kick+streamer%22+OR+%22pump.fun+livestream%22)+(memecoin+OR+solana+OR+token+OR+coin+launch)&hl=en-US&gl=US&ceid=US:en",
        "Twitch Live",
        CtRegion.GLOBAL
    )
}
