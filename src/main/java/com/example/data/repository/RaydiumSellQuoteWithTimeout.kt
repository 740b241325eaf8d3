/*
 * Asks Raydium's swap compute endpoint, with the V0 transaction version, how much SOL a raw token
 * amount sells for, and converts the lamport output to SOL.
 */
package com.example.data.repository

import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/** Raydium quote in SOL for selling [tokenAmountAtomic] raw token units; null on failure, non-positive output or timeout. */
suspend fun raydiumSellQuoteWithTimeout(
    repository: PumpPortalRepository,
    cleanMint: String,
    tokenAmountAtomic: String,
    slipBps: Int,
): Double? = withTimeoutOrNull(1150) {
    runCatching {
        val raw = repository.raydiumApi.computeSwapBaseIn(
            inputMint = cleanMint,
            outputMint = "So11111111111111111111111111111111111111112",
            amount = tokenAmountAtomic,
            slippageBps = slipBps,
            txVersion = "V0",
        ).string()
        val root = JSONObject(raw)
        // The response must be flagged success and carry a data object with an integer
        // outputAmount; anything else returns null.
        if (!root.optBoolean("success", false)) return@runCatching null
        val dataObj = root.optJSONObject("data") ?: return@runCatching null
        val outLamports = dataObj.optString("outputAmount").toLongOrNull() ?: return@runCatching null
        // For example, 1500000000 lamports gives 1.5.
        if (outLamports <= 0L) null else outLamports / 1e9
    }.getOrNull()
}
