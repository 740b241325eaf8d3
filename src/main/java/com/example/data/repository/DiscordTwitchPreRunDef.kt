/*
 * Looks for early Solana memecoin chatter, such as Discord calls, streamer coins and early
 * tickers, through one Google News RSS search, labelled Discord/Twitch Pre-Run in GLOBAL.
 */
package com.example.data.repository

import com.example.data.model.CtRegion
import com.example.data.model.SocialPulseItem
import kotlinx.coroutines.withTimeoutOrNull

/** Discord/Twitch Pre-Run 그룹 RSS — Google News 쿼리 타임아웃 3.6s 적용 */
suspend fun MarketRepository.discordTwitchPreRunDef(): List<SocialPulseItem> = withTimeoutOrNull(3_600L) {
    // A hit needs one quoted pre-run phrase plus Solana, pump.fun or Raydium; past 3.6 s the
    // result is an empty list.
    fetchGoogleNewsRss(
        url = "https://news.google.com/rss/search?q=(%22new+Solana+memecoin%22+OR+%22early+ticker%22+OR+%22Discord+call%22+OR+%22streamer+coin%22)+(Solana+OR+pump.fun+OR+Raydium)&hl=en-US&gl=US&ceid=US:en",
        sourceLabel = "Discord/Twitch Pre-Run",
        region = CtRegion.GLOBAL
    )
} ?: emptyList()
