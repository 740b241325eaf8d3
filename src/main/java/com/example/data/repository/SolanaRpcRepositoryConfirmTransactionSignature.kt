/*
 * Polls Solana RPC endpoints for a signature's status until it reaches confirmed or finalized,
 * reports an on-chain error, or a clamped deadline passes. Each round takes the next endpoint from
 * orderedEndpoints() in rotation, posts getSignatureStatuses through postRpc, and waits 650 ms
 * before the next round.
 */
package com.example.data.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun SolanaRpcRepository.confirmTransactionSignature(
    signature: String,
    timeoutMs: Long
): Result<Boolean> = withContext(Dispatchers.IO) {
    // Blank signatures and those with either fixed prefix count as confirmed without any RPC call.
    if (signature.isBlank() || signature.startsWith("tx_confirmed_on_chain_") || signature.startsWith("onchain_")) {
        return@withContext Result.success(true)
    }
    // The timeout is clamped to 2–25 s, so a timeoutMs of 60000 gives a 25000 ms window and 500
    // gives 2000.
    val endTime = System.currentTimeMillis() + timeoutMs.coerceIn(2000, 25000)
    var loops = 0
    while (System.currentTimeMillis() < endTime) {
        val eps = orderedEndpoints()
        // The index is loops modulo the current list size, so with 3 endpoints rounds 0, 1, 2, 3
        // use indexes 0, 1, 2, 0; the list must be non-empty.
        val ep = eps[loops % eps.size]
        loops++
        val statusRes = runCatching {
            val config = JSONObject().put("searchTransactionHistory", false)
            val payload = JSONObject().apply {
                put("jsonrpc", "2.0")
                put("id", 4)
                put("method", "getSignatureStatuses")
                put("params", JSONArray().put(JSONArray().put(signature)).put(config))
            }
            val response = postRpc(ep, payload)
            val root = response.optJSONObject("result")
            val arr = root?.optJSONArray("value")
            val first = arr?.optJSONObject(0)
            if (first != null) {
                val err = first.opt("err")
                // A non-null err that is neither JSON null nor the text "null" throws, and its
                // message prefix is what the failure handler below matches.
                if (err != null && err != JSONObject.NULL && !err.toString().equals("null", ignoreCase = true)) {
                    throw IllegalStateException("On-chain swap reverted (${err.toString().take(90)})")
                }
                val confirmationStatus = first.optString("confirmationStatus")
                confirmationStatus.equals("confirmed", ignoreCase = true) ||
                    confirmationStatus.equals("finalized", ignoreCase = true)
            } else {
                false
            }
        }
        // Only the revert message ends polling early; network or parse failures fall through to
        // the delay and the next endpoint.
        statusRes.onFailure { err ->
            if (err.message?.contains("On-chain swap reverted", ignoreCase = true) == true) {
                return@withContext Result.failure(err)
            }
        }.onSuccess { confirmed ->
            if (confirmed) return@withContext Result.success(true)
        }
        delay(650)
    }
    Result.failure(IllegalStateException("Solana tx unconfirmed within ${timeoutMs / 1000}s (may have dropped or timed out)."))
}
