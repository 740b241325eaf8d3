/*
 * Immutable value holding one fused verdict, its display texts, the sources used and risk alerts;
 * the defaults describe a standby state with nothing consulted live.
 */
package com.example.data.model

/**
 * updatedAtMs reads the clock at construction, so each default instance gets its own time; the
 * three recommended numbers stay null unless a caller sets them.
 */
data class ExternalAiCouncilInsight(
    val updatedAtMs: Long = System.currentTimeMillis(),
    val isConsultedLive: Boolean = false,
    val regimeVerdict: String = "Standby — Tap Consult External AI",
    val externalAiThesis: String = "Connects to independent external LLM agents, Fear & Greed Index, CoinGecko Global macro, and RugCheck.xyz security oracles, then fuses insights with Gemini 3.8 Flash.",
    val fusedActionDirective: String = "Prioritize genuine-photo breakouts with strong buyer imbalance & tight profit ratchets.",
    val fearGreedBadge: String = "Macro: Pending",
    val externalSourcesUsed: List<String> = emptyList(),
    val riskAlerts: List<String> = emptyList(),
    val recommendedMinConfluence: Int? = null,
    val recommendedStrictStopPct: Double? = null,
    val recommendedTakeProfitPct: Double? = null
)
