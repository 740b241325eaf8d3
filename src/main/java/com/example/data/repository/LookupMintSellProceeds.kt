/*
 * Looks through the owner's recent signatures, in the order they are returned, for a transaction
 * that sold the given mint for SOL. It returns the first match's signature together with its net
 * SOL gain. Each signature is fetched via getTransaction from at most two endpoints. A failure, a
 * null result or a block time before the cutoff moves on to the next endpoint.
 */
package com.example.data.repository

import java.math.BigInteger

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun SolanaRpcRepository.lookupMintSellProceeds(
    cleanOwner: String,
    limit: Int,
    minBlockTimeSec: Long,
    cleanMint: String
): Pair<String, Double>? {
    // If the signature lookup fails, the list is empty and the function returns null. The limit is
    // clamped to 1..15.
    val signatures = fetchRecentSignatures(cleanOwner, limit.coerceIn(1, 15)).getOrNull() ?: emptyList()
    val endpoints = orderedEndpoints().take(2)
    for (sig in signatures) {
        for (rpc in endpoints) {
            val parsedDeltas = runCatching {
                val tx = JSONObject().apply {
                    put("encoding", "jsonParsed")
                    put("maxSupportedTransactionVersion", 0)
                    put("commitment", "confirmed")
                }
                val body = JSONObject().apply {
                    put("jsonrpc", "2.0")
                    put("id", 16)
                    put("method", "getTransaction")
                    put("params", JSONArray().put(sig).put(tx))
                }
                val json = postRpc(rpc, body)
                val result = json.optJSONObject("result") ?: return@runCatching null
                // Skip transactions older than the cutoff; a missing block time (0) is still checked.
                val txBlockTime = result.optLong("blockTime", 0L)
                // For example, with a cutoff of 1000, a blockTime of 999 is skipped and 1000
                // passes. A cutoff of 0 turns the filter off.
                if (minBlockTimeSec > 0L && txBlockTime in 1 until minBlockTimeSec) {
                    return@runCatching null
                }
                parseTxNetSolDeltaAndMintSold(result, cleanOwner, cleanMint)
            }
                .getOrNull() ?: continue
            // A transaction that parses but fails either check still gets tried on the remaining
            // endpoint.
            if (parsedDeltas.soldMintAtomicDelta > BigInteger.ZERO && parsedDeltas.netSolDelta > 0.0) {
                return sig to parsedDeltas.netSolDelta
            }
        }
    }
    return null
}
