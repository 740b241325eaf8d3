/*
 * Holds one pre-buy check across SOL, BNB and BASE: each chain's readiness, latency, top candidate
 * and score, plus the winning chain.
 */
package com.example.data.model

/**
 * The defaults describe a check in progress: every chain is ready, latencies are unknown and
 * scores are zero.
 */
data class DualChainPreBuyAudit(
    val checkedAtMs: Long = 0L,
    val solReady: Boolean = true,
    val solLatencyMs: Long? = null,
    val bscReady: Boolean = true,
    val bscLatencyMs: Long? = null,
    val baseReady: Boolean = true,
    val baseLatencyMs: Long? = null,
    val solTopCandidateSummary: String = "Scanning SOL pools...",
    val solTopScore: Int = 0,
    val bnbTopCandidateSummary: String = "Scanning BNB pools...",
    val bnbTopScore: Int = 0,
    val baseTopCandidateSummary: String = "Scanning BASE pools...",
    val baseTopScore: Int = 0,
    val winnerChain: String = "checking",
    val decisionSummary: String = "Checking SOL vs BNB Chain vs Base before every buy..."
)
