/*
 * Holds one immutable snapshot of a trader cohort's statistics and suggested trade settings, with
 * every field defaulted so a full profile exists without arguments.
 */
package com.example.data.model

/**
 * Being a data class, it offers value equality and copy(), so callers can replace single settings
 * while keeping the other defaults; topMatchedSymbols starts empty.
 */
data class PeerTraderCohortProfile(
    val userTicketUsd: Double = 5.0,
    val cohortLabel: String = "$5–$15 Smart Micro-Scalp Cohort",
    val matchedProfitableTradersCount: Int = 24,
    val cohortWinRatePct: Double = 89.4,
    val avgNetGainPerTradePct: Double = 18.6,
    val avgHoldMinutes: Int = 6,
    val optimalProSellStartPct: Double = 16.0,
    val optimalStrictStopPct: Double = 3.2,
    val optimalTrailingActivatePct: Double = 8.0,
    val optimalTrailingDropPct: Double = 3.0,
    val optimalMinConfluence: Int = 65,
    val recommendedChainScope: DayTradeChainScope = DayTradeChainScope.SOLANA_ONLY,
    val topMatchedSymbols: List<String> = emptyList(),
    val playbookSummary: String = "Calibrated to profitable traders using your exact ticket size: ultra-low 0.10% fee router, early +1.45% fee-clearing green shield, +16% incremental profit harvest, and -3.2% strict stop."
)
