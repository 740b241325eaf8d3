/*
 * Queries a token contract's balanceOf for an owner through eth_call, trying each RPC endpoint of
 * the chain in turn and returning the first successful reading as a Result.
 */
package com.example.data.repository

import com.example.data.wallet.EvmBscCrypto
import java.math.BigInteger
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun BscRpcRepository.fetchBep20BalanceAtomicBody(ownerAddressHex: String, tokenAddressHex: String, chainKey: String): Result<BigInteger> {
    val owner = ownerAddressHex.trim()
    val token = tokenAddressHex.trim()
    val chain = chainLabel(chainKey)
    if (!EvmBscCrypto.isValidEvmAddress(owner) || !EvmBscCrypto.isValidEvmAddress(token)) {
        return Result.failure(IllegalArgumentException("Invalid $chain owner or token address."))
    }

    // The call data depends only on the owner, so it is built once and reused for every endpoint.
    val callData = EvmBscCrypto.encodeErc20BalanceOfCall(owner)
    var lastError: Throwable? = null

    // Endpoints are tried in order, and a success returns at once. A failure only replaces
    // lastError, so when all endpoints fail the result carries the last endpoint's error.
    endpointsForChain(chainKey).forEach { rpcEndpoint ->
        val attempt = runCatching {
            val payload = JSONObject().apply {
                put("to", token)
                put("data", callData)
            }
            val rpcRequest = JSONObject().apply {
                put("jsonrpc", "2.0")
                put("id", 2)
                put("method", "eth_call")
                put("params", JSONArray().put(payload).put("latest"))
            }
            val response = postRpc(rpcEndpoint, rpcRequest)
            val error = response.optJSONObject("error")
            if (error != null) {
                throw IllegalStateException(error.optString("message", "$chain balanceOf error"))
            }
            // A response with neither error nor result reads as "0x0", so it becomes a successful
            // zero balance instead of moving on to the next endpoint.
            val resultHex = response.optString("result", "0x0")
            hexQuantityToBigInteger(resultHex)
        }
        if (attempt.isSuccess) return attempt
        lastError = attempt.exceptionOrNull()
    }

    return Result.failure(lastError ?: IllegalStateException("Unable to query $chain token balance."))
}
