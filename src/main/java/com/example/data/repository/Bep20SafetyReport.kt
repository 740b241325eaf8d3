package com.example.data.repository

/**
 * BEP-20 (BSC Chain) contract safety report.
 */
data class Bep20SafetyReport(
    val isSafe: Boolean,
    val isHoneypot: Boolean = false,
    val isOpenSource: Boolean = true,
    val buyTaxPct: Double = 0.0,
    val sellTaxPct: Double = 0.0,
    val isMintable: Boolean = false,
    val hasBlacklist: Boolean = false,
    val isContractDeployed: Boolean = true,
    val unsafeReason: String? = null
)
