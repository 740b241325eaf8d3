/*
 * Holds a fast audit verdict; a default instance means safe, not blacklisted, risk score zero,
 * summary "Clean" and no reason.
 */
package com.example.data.repository

data class RugCheckFastAudit(
    val isSafe: Boolean = true,
    val shouldBlacklist: Boolean = false,
    val riskScore: Int = 0,
    val unsafeReason: String? = null,
    val riskSummary: String = "Clean"
)
