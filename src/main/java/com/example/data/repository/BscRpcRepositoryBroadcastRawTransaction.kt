/*
 * Sends a signed transaction to the chain's RPC endpoints one after another until one returns a
 * transaction hash, then optionally polls for its receipt for up to 20 seconds. Broadcasting stops
 * at the first endpoint that accepts, and if none does the failure carries the last endpoint's
 * error. Polling succeeds on receipt status 1 and fails on status 0. It keeps retrying when the
 * receipt is missing or a request fails.
 */
package com.example.data.repository

import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun BscRpcRepository.broadcastRawTransactionAndConfirm(
    signedRawTxHex: String,
    chainKey: String,
    waitForConfirmation: Boolean
): Result<String> {
    // Adds the 0x prefix that JSON-RPC expects, so "abcd" becomes "0xabcd"; input that already
    // starts with 0x or 0X is passed through unchanged.
    val normalizedHex = if (signedRawTxHex.startsWith("0x", ignoreCase = true)) {
        signedRawTxHex
    } else {
        "0x$signedRawTxHex"
    }

    val endpoints = endpointsForChain(chainKey)
    val label = chainLabel(chainKey)

    var lastError: Throwable? = null
    var txHash: String? = null
    for (endpoint in endpoints) {
        val result = runCatching {
            val body = JSONObject()
                .put("jsonrpc", "2.0")
                .put("id", 7)
                .put("method", "eth_sendRawTransaction")
                .put("params", JSONArray().put(normalizedHex))
            val response = postRpc(endpoint, body)
            val hash = response.optString("result").trim()
            // A valid hash is 0x plus 64 hex digits, 66 characters in all. A shorter result counts
            // as a rejection, and the node's error message, if there is one, becomes the thrown
            // error.
            if (hash.startsWith("0x") && hash.length >= 66) {
                hash
            } else {
                error(
                    response.optJSONObject("error")?.optString("message", "$label broadcast failed")
                        ?: "Empty $label tx hash"
                )
            }
        }
        if (result.isSuccess) {
            txHash = result.getOrThrow()
            break
        } else {
            lastError = result.exceptionOrNull()
        }
    }

    // With an empty endpoint list both values stay null, so the generic failure is returned.
    val finalHash = txHash ?: return Result.failure(
        lastError ?: IllegalStateException("Failed to broadcast $label transaction.")
    )
    if (!waitForConfirmation) return Result.success(finalHash)
    // Poll the receipt, rotating endpoints, until it is confirmed, reverted or the deadline passes.
    val deadlineMs = System.currentTimeMillis() + 20_000L
    var endpointIndex = 0
    while (System.currentTimeMillis() < deadlineMs) {
        val endpoint = endpoints[endpointIndex % endpoints.size]
        endpointIndex++
        val checkResult = runCatching {
            val receiptBody = JSONObject()
                .put("jsonrpc", "2.0")
                .put("id", 8)
                .put("method", "eth_getTransactionReceipt")
                .put("params", JSONArray().put(finalHash))
            val receiptResponse = postRpc(endpoint, receiptBody)
            val receipt = receiptResponse.optJSONObject("result")
            // A null result, or one without a status, means the transaction is not yet mined, so
            // polling continues.
            if (receipt != null && receipt.has("status")) {
                when (receipt.optString("status").trim().lowercase()) {
                    "0x1", "1" -> true
                    "0x0", "0" -> error("$label tx $finalHash reverted on-chain.")
                    else -> false
                }
            } else {
                false
            }
        }
        if (checkResult.isFailure) {
            val failure = checkResult.exceptionOrNull()
            // Only the revert error ends polling early. Network and parse failures move on to the
            // next endpoint after the delay.
            if ((failure?.message ?: "").contains("reverted on-chain", ignoreCase = true)) {
                return Result.failure(failure!!)
            }
        } else if (checkResult.getOrNull() == true) {
            return Result.success(finalHash)
        }
        delay(750)
    }

    return Result.failure(
        IllegalStateException("$label tx ${finalHash.take(12)}... unconfirmed within 20s.")
    )
}
