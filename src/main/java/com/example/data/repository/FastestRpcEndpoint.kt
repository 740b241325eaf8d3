package com.example.data.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Races every configured Solana RPC concurrently and picks the fastest responder
 * (endpoint base URL and round-trip latency in ms). Slow or failing hosts are ignored.
 * Uses a lightweight `getSlot` probe and returns the best latency in ms, or null if no endpoint answered.
 */
suspend fun SolanaRpcRepository.checkRpcReadinessLatencyMs(): Long? = withContext(Dispatchers.IO) {
    // All probes run at once and this scope waits for each, so the call lasts about as long as the
    // slowest probe.
    val best = coroutineScope {
        SolanaRpcRepository.RPC_ENDPOINTS.map { endpoint ->
            async {
                // A host slower than 2.8 s yields null and drops out instead of holding up the
                // result.
                withTimeoutOrNull(2800L) {
                    val t0 = System.nanoTime()
                    runCatching {
                        val body = JSONObject().apply {
                            put("jsonrpc", "2.0")
                            put("id", 9)
                            put("method", "getSlot")
                        }
                        val root = postRpc(endpoint, body)
                        root.optJSONObject("error")?.let { err ->
                            error(err.optString("message", "RPC error"))
                        }
                        val slot = if (root.has("result") && !root.isNull("result")) {
                            root.optLong("result", -1L)
                        } else {
                            -1L
                        }
                        // A missing, null or non-positive slot counts as failure. Latency is
                        // floored at 1 ms, so a reply never reports 0.
                        if (slot <= 0L) error("Solana RPC returned invalid slot")
                        (endpoint to ((System.nanoTime() - t0) / 1_000_000L).coerceAtLeast(1L))
                    }.getOrNull()
                }
            }
        }.mapNotNull { it.await() }.minByOrNull { it.second }
    }
    best?.second
}
