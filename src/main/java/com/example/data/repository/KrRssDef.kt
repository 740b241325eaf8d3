/*
 * Pulls Korea-related crypto headlines from a Google News RSS search into KOREAN_CT items,
 * returning an empty list after 3.8 s.
 */
package com.example.data.repository

import com.example.data.model.CtRegion
import com.example.data.model.SocialPulseItem
import kotlinx.coroutines.withTimeoutOrNull

/** 한국권 RSS — 3.8s 타임아웃, 초과 시 빈 결과 */
suspend fun MarketRepository.krRssDef(): List<SocialPulseItem> = withTimeoutOrNull(3_800L) {
    // hl, gl and ceid request US English results, which matches the EN in the label.
    fetchGoogleNewsRss(
        url = "https://news.google.com/rss/search?q=(Korea+crypto+OR+Upbit+OR+Bithumb+OR+%22South+Korea%22)+(memecoin+OR+altcoin+OR+Solana)&hl=en-US&gl=US&ceid=US:en",
        sourceLabel = "KR CT (EN)",
        region = CtRegion.KOREAN_CT
    )
} ?: emptyList()
