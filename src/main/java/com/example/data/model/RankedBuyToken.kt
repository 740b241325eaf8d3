/*
 * Pairs a market token with its rank, integer buy score, grade label, category, summary text and
 * two ratios.
 */
package com.example.data.model

data class RankedBuyToken(
    val rank: Int,
    val token: MemecoinMarketItem,
    val buyScore: Int,
    val gradeLabel: String,
    val narrativeCategory: String,
    val whyBuySummary: String,
    val volumeAccelMultiple: Double,
    val liquidityToMcPct: Double
)
