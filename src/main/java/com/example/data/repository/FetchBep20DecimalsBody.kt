/*
 * Reads a token's decimals through eth_call over the chain's endpoints, and falls back to 18 when
 * the address is invalid or no endpoint answers.
 */
package com.example.data.repository

import com.example.data.wallet.EvmBscCrypto
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun BscRpcRepository.fetchBep20DecimalsBody(tokenAddressHex: String, chainKey: String): Int {
    val token = tokenAddressHex.trim()
    if (!EvmBscCrypto.isValidEvmAddress(token)) return 18

    val decimalsSelector = "0x313ce567"
    endpointsForChain(chainKey).forEach { rpcEndpoint ->
        val decimals = runCatching {
            val payload = JSONObject().apply {
                put("to", token)
                put("data", decimalsSelector)
            }
            val rpcRequest = JSONObject().apply {
                put("jsonrpc", "2.0")
                put("id", 3)
                put("method", "eth_call")
                put("params", JSONArray().put(payload).put("latest"))
            }
            val response = postRpc(rpcEndpoint, rpcRequest)
            // A missing or null result, as with an RPC error, counts as a failure so the next
            // endpoint is tried.
            if (response.isNull("result")) error("eth_call returned no result")
            // An out-of-range reply still ends the loop. "0x6" gives 6, but "0x64" gives 100,
            // which lies outside 0..36, so 18 is returned without asking another endpoint.
            hexQuantityToBigInteger(response.optString("result")).toInt().let { value ->
                if (value in 0..36) value else null
            } ?: 18
        }.getOrNull()

        // Null here means the call threw, so the next endpoint is tried.
        if (decimals != null) return decimals
    }

    return 18
}
