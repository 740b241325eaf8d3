/*
 * Fetches one transaction with getTransaction and returns the owner's net SOL change from it, or
 * null. There are up to three rounds, which wait 0, 650 and then 1100 ms. Each round tries at most
 * the first three endpoints in order, and the first non-null delta wins. An RPC error, a null
 * result or an unparsable transaction falls through to the next endpoint.
 */
package com.example.data.repository

import org.json.JSONArray
import org.json.JSONObject

import kotlinx.coroutines.delay

internal suspend fun SolanaRpcRepository.fetchTxSolNetDeltaWithRetries(
    cleanOwner: String,
    cleanSig: String
): Double? {
    // Together the rounds add 1750 ms of waiting on top of the request time.
    val delaysMs = listOf(0L, 650L, 1100L)
    for (delayMs in delaysMs) {
        if (delayMs > 0) delay(delayMs)
        for (rpc in orderedEndpoints().take(3)) {
            val v =
                runCatching {
                    val tx = JSONObject().apply {
                        put("encoding", "jsonParsed")
                        put("maxSupportedTransactionVersion", 0)
                        put("commitment", "confirmed")
                    }
                    val body = JSONObject().apply {
                        put("jsonrpc", "2.0")
                        put("id", 15)
                        put("method", "getTransaction")
                        put("params", JSONArray().put(cleanSig).put(tx))
                    }
                    val json = postRpc(rpc, body)
                    val result = json.optJSONObject("result") ?: return@runCatching null
                    parseTxNetSolDeltaAndMintSold(result, cleanOwner, null)?.netSolDelta
                }
                    .getOrNull()
            if (v != null) return v
        }
    }
    return null
}
