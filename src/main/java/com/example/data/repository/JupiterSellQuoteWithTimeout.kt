/*
 * Asks Jupiter how much SOL a raw token amount sells for. It gives null on any thrown error, on a
 * missing or non-integer output, or when no answer arrives within 1150 ms.
 */
package com.example.data.repository

import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/** Quote SOL for selling [tokenAmountAtomic] raw token units; null on failure or timeout. */
suspend fun jupiterSellQuoteWithTimeout(
    repository: PumpPortalRepository,
    quoteUrl: String,
    cleanMint: String,
    tokenAmountAtomic: String,
    slipBps: Int,
): Double? = withTimeoutOrNull(1150) {
    runCatching {
        val raw = repository.jupiterApi.getQuote(
            quoteUrl = quoteUrl,
            inputMint = cleanMint,
            outputMint = "So11111111111111111111111111111111111111112",
            amountLamportsOrUnits = tokenAmountAtomic,
            slippageBps = slipBps,
        ).string()
        val json = JSONObject(raw)
        val out = json.optString("outAmount")
        // The output is in lamports, and dividing by 1e9 gives SOL, so 250000000 becomes 0.25.
        out.toLongOrNull()?.let { it / 1e9 }
    }.getOrNull()
}
