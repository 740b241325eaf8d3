/*
 * Fetches Chinese-crypto news items from a Google News RSS search, tagged CHINESE_CT; cnRssDef
 * caps cnRssDefInner at 3.8 s and turns a timeout into an empty list.
 */
package com.example.data.repository

import com.example.data.model.CtRegion
import com.example.data.model.SocialPulseItem
import kotlinx.coroutines.withTimeoutOrNull

/** 중화권 RSS — 3.8s 타임아웃, 초과 시 빈 결과 */
suspend fun MarketRepository.cnRssDef(): List<SocialPulseItem> = withTimeoutOrNull(3_800L) {
    cnRssDefInner()
} ?: emptyList()

/**
 * Has no timeout of its own, so calling it directly skips the 3.8 s cap and its empty-list
 * fallback.
 */
suspend fun MarketRepository.cnRssDefInner(): List<SocialPulseItem> =
    fetchGoogleNewsRss(
        url = "https://news.google.com/rss/search?q=(Solana+OR+memecoin)+(China+OR+Chinese+OR+%E4%B8%AD%E6%96%87)+(PANews+OR+Blockbeats+OR+金十+OR+%E8%BF%80%E5%8C%BA+OR+%E6%97%B6%E8%A7%84+OR+%E7%A6%81%E6%A0%87+OR+CEX+OR+listing+OR+甲板+OR+孙哥+OR+Twitter+KOL)&hl=en-US&gl=US&ceid=US:en",
        sourceLabel = "Chinese CT",
        region = CtRegion.CHINESE_CT
    )
