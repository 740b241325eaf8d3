/*
 * Holds one platform's buy-side reading for a symbol; timestampMs defaults to construction time in
 * epoch milliseconds.
 */
package com.example.data.model

data class PlatformBuyerSignal(
    val platformName: String,
    val symbol: String,
    val netBuyerInflowUsd: Double,
    val whaleCount: Int,
    val confidencePct: Int,
    val summary: String,
    val timestampMs: Long = System.currentTimeMillis(),
    val ticketBandLabel: String = "Same-Size Winners"
)
