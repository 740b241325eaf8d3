/*
 * Carries a holder concentration verdict with two percentages and an optional reason for an unsafe
 * result.
 */
package com.example.data.repository

data class HolderConcentrationSafety(
    val isSafe: Boolean,
    val topHolderPct: Double,
    val topFiveNonLpPct: Double,
    val unsafeReason: String? = null
)
