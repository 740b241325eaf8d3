package com.example.data.model

/**
 * Real-time velocity snapshot for a single mint. Counters cover a 60-second window.
 */
data class WsMintVelocitySnapshot(
    val mint: String,
    val symbol: String = "",
    val isMigrated: Boolean = false,
    val buys60s: Int = 0,
    val sells60s: Int = 0,
    val buySol60s: Double = 0.0,
    val sellSol60s: Double = 0.0,
    val netSol60s: Double = 0.0,
    val uniqueBuyers60s: Int = 0,
    /** Implied price in USD. Null when unknown. */
    val impliedPriceUsd: Double? = null,
    val updatedAtMs: Long = 0L,
)
