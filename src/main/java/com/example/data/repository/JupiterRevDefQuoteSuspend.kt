/*
 * Requests a Jupiter quote for selling buyOutAtomic units of cleanMint into wrapped SOL and pairs
 * the quoted output with the given label; runCatching turns any thrown exception into null.
 */
package com.example.data.repository

import org.json.JSONObject

internal class JupiterRevDefQuoteSuspend(
    private val repository: PumpPortalRepository,
    private val quoteUrl: String,
    private val cleanMint: String,
    private val buyOutAtomic: String,
    private val slipBps: Int,
    private val label: String,
) {
    // Quotes selling the token back into wrapped SOL; null on error, high price impact or empty output.
    suspend fun fetch(): Pair<String, Long>? = runCatching {
        // Slippage is floored at 1200 bps, so a slipBps of 500 is sent as 1200.
        val resp = repository.jupiterApi.getQuote(
            quoteUrl,
            cleanMint,
            "So11111111111111111111111111111111111111112",
            buyOutAtomic,
            maxOf(slipBps, 1200),
        ).string()
        val qj = JSONObject(resp)
        // A missing or non-numeric impact reads as 0.0 and so passes the check below.
        val q = qj.optString("priceImpactPct").toDoubleOrNull() ?: 0.0
        if (!qj.has("error") && qj.has("routePlan") && q <= 0.035) {
            val out = qj.optString("outAmount").toLongOrNull() ?: 0L
            if (out > 0L) label to out else null
        } else {
            null
        }
    }.getOrNull()
}
