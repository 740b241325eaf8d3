/*
 * Pairs a MemecoinMarketItem with a pre-run score, narrative tags, explanation text and volume,
 * order-flow and liquidity ratios.
 */
package com.example.data.model

data class PreRunTokenPrediction(
    val token: MemecoinMarketItem,
    val preRunScore: Int,
    val catalystTag: String,
    val narrativeCategory: String,
    val whyItCouldRun: String,
    val volumeAccelMultiple: Double,
    val buySellRatio5m: Double,
    val liquidityToMcPct: Double,
    val hasDiscordOrTwitchBuzz: Boolean
)
