/*
 * Searches Google News RSS for Discord-linked memecoin and Solana alpha posts, labelled Discord
 * Alpha in GLOBAL, and returns an empty list after 3.6 s.
 */
package com.example.data.repository

import com.example.data.model.CtRegion
import com.example.data.model.SocialPulseItem
import kotlinx.coroutines.withTimeoutOrNull

/** Discord/Alpha 그룹 RSS — Google News 쿼리 타임아웃 3.6s 적용 */
suspend fun MarketRepository.discordAlphaDef(): List<SocialPulseItem> = withTimeoutOrNull(3_600L) {
    // The query needs a Discord mention or discord.gg link and one coin term; the elvis maps a
    // timeout's null to an empty list.
    fetchGoogleNewsRss(
        url = "https://news.google.com/rss/search?q=(%22Discord%22+OR+site:discord.gg)+(memecoin+OR+solana+OR+pump.fun+OR+%22crypto+alpha%22+OR+%22token+launch%22)&hl=en-US&gl=US&ceid=US:en",
        sourceLabel = "Discord Alpha",
        region = CtRegion.GLOBAL
    )
} ?: emptyList()
