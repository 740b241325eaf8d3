/*
 * Formats the first four market items into one compact line and passes it, with the sentiment
 * inputs, to queryExternalLlmPeer.
 */
package com.example.data.repository

import com.example.data.model.DayTraderStats
import com.example.data.model.MemecoinMarketItem
import java.util.Locale

fun AiRepository.buildPeerSummary(
    fngResult: Pair<Int, String>?,
    globalPct: Double?,
    stats: DayTraderStats,
    marketItems: List<MemecoinMarketItem>
): String? {
    // For example, priceChange5m 3.27 and liquidityUsd 45900 give "ABC(+3.3% 5m, LP $45K)", since
    // liquidity is truncated to whole thousands; an empty list becomes "SOL memecoins".
    val topMemeLines = marketItems.take(4).joinToString(", ") { coin ->
        "${coin.symbol}(${String.format(Locale.US, "%+.1f%%", coin.priceChange5m)} 5m, LP $${(coin.liquidityUsd / 1000.0).toInt()}K)"
    }.ifBlank { "SOL memecoins" }
    return queryExternalLlmPeer(
        fngResult,
        globalPct,
        stats,
        topMemeLines
    )
}
