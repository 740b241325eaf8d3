/*
 * Immutable value bundling a token's narrative text, matched social headlines and short-term
 * trading metrics with a pre-run flag and score.
 */
package com.example.data.model

data class TokenNarrativeBrief(
    val narrativeCategory: String,
    val aboutSummary: String,
    val communityBuzzSummary: String,
    val catalystSources: List<String>,
    val matchedHeadlines: List<SocialPulseItem>,
    val volumeAccelMultiple: Double,
    val buySellRatio5m: Double,
    val liquidityToMcPct: Double,
    val isPreRunSignal: Boolean,
    val preRunScore: Int
)
