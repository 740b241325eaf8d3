/*
 * Lists the owner's recent transaction signatures via getSignaturesForAddress, trying each
 * endpoint in order until one succeeds. A response with no result array counts as a failure.
 * Entries without a non-blank signature are dropped, so the list can be shorter than the limit.
 */
package com.example.data.repository

import com.example.data.wallet.SolanaCrypto

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun SolanaRpcRepository.fetchRecentSignatures(
    ownerAddressBase58: String,
    limit: Int
): Result<List<String>> = withContext(Dispatchers.IO) {
    val cleanOwner = ownerAddressBase58.trim()
    // An invalid address gives a success with an empty list, not a failure.
    if (!SolanaCrypto.isValidSolanaAddress(cleanOwner)) return@withContext Result.success(emptyList())
    var lastFailure: Throwable? = null
    for (endpoint in orderedEndpoints()) {
        val attempt = runCatching {
            val params = JSONArray()
                .put(cleanOwner)
                .put(JSONObject().put("limit", limit.coerceIn(1, 100)))
            val body = JSONObject().apply {
                put("jsonrpc", "2.0")
                put("id", 14)
                put("method", "getSignaturesForAddress")
                put("params", params)
            }
            val json = postRpc(endpoint, body)
            val result = json.optJSONArray("result") ?: error("Missing signatures array")
            buildList {
                for (index in 0 until result.length()) {
                    result.optJSONObject(index)?.optString("signature")?.trim()?.takeIf { it.isNotBlank() }?.let { add(it) }
                }
            }
        }
        if (attempt.isSuccess) return@withContext attempt
        lastFailure = attempt.exceptionOrNull()
    }
    // Only the last endpoint's error is kept. With no endpoints at all, a generic
    // IllegalStateException is returned.
    Result.failure(lastFailure ?: IllegalStateException("Unable to fetch recent Solana signatures."))
}
