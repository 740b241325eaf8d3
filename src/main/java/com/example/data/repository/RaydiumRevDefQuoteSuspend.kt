/*
 * Requests a Raydium swap-base-in quote for selling buyOutAtomic units of cleanMint into wrapped
 * SOL and pairs the output with the fixed label "Raydium"; thrown exceptions become null.
 */
package com.example.data.repository

import org.json.JSONObject

internal class RaydiumRevDefQuoteSuspend(
    private val repository: PumpPortalRepository,
    private val cleanMint: String,
    private val buyOutAtomic: String,
    private val slipBps: Int,
) {
    // Quotes selling the token back into wrapped SOL via Raydium; null on failure or empty output.
    suspend fun fetch(): Pair<String, Long>? = runCatching {
        // Slippage is floored at 1200 bps, as in the Jupiter quote.
        val resp = repository.raydiumApi.computeSwapBaseIn(
            cleanMint,
            "So11111111111111111111111111111111111111112",
            buyOutAtomic,
            maxOf(slipBps, 1200),
            "V0",
        ).string()
        val rj = JSONObject(resp)
        if (rj.optBoolean("success", false)) {
            // A missing data object or outputAmount gives 0, which returns null.
            val out = rj.optJSONObject("data")?.optString("outputAmount")?.toLongOrNull() ?: 0L
            if (out > 0L) "Raydium" to out else null
        } else {
            null
        }
    }.getOrNull()
}
