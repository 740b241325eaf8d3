/*
 * Holds the outcome of one council vote on a candidate token: whether it is approved for buy, how
 * the approvals compare with the required minimum out of all bots, profit scores, timing, ticket
 * and bankroll amounts, each bot's vote and any blocking vetoes.
 */
package com.example.data.model

/**
 * With the defaults, no candidate is chosen: the tier is STANDBY and approval is false, with 0 of
 * 6 approvals against 4 required.
 */
data class UnifiedBotConsensusDecision(
    val decidedAtMs: Long = 0L,
    val candidateSymbol: String = "STANDBY",
    val candidateName: String = "",
    val candidateAddress: String = "",
    val candidateChain: String = "solana",
    val approvedForBuy: Boolean = false,
    val unifiedProfitScorePct: Int = 0,
    val approvalsCount: Int = 0,
    val totalBotsCount: Int = 6,
    val requiredMinVotes: Int = 4,                 // Minimum approvals required for BUY
    val decisionTierLabel: String = "STANDBY",
    val expectedProfitEdgePct: Double = 0.0,
    val decisionLatencyMs: Long = 0L,
    val ticketUsd: Double = 5.0,
    val startingBankrollUsd: Double = 31.0,
    val remainingBankrollUsd: Double = 29.50,
    val botVotes: List<BotCouncilVote> = emptyList(),
    val blockingVetoes: List<String> = emptyList(),
    val consensusSummary: String = "All 6 Bots + External AI + AI Evolve + $5 Cohort ready (6/6 top priority, 5/6 or 4/6 fast breakout)."
)
