/*
 * Bounds raydiumQuoteCall to 1800 ms. A timeout returns null, the same as a rejected or failed
 * quote, so callers cannot tell them apart.
 */
package com.example.data.repository

import kotlinx.coroutines.withTimeoutOrNull

/** Cada sub-llamada a Raydium con timeout acotado. */
internal suspend fun PumpPortalRepository.raydiumQuoteWithTimeout(
    cleanMint: String,
    buyLamports: Long,
    slipBps: Int,
    clampedMaxImpact: Double
): Pair<String, String>? =
    withTimeoutOrNull(1_800L) {
        raydiumQuoteCall(cleanMint, buyLamports, slipBps, clampedMaxImpact)
    }
