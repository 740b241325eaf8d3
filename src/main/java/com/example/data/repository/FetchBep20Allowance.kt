/*
 * Reads a token allowance for an owner and spender by sending eth_call with the encoded calldata
 * to the token contract, trying each chain endpoint in order. The first successful value is
 * returned as a BigInteger. Otherwise the last endpoint's error becomes the failure.
 */
package com.example.data.repository

import com.example.data.wallet.EvmBscCrypto
import java.math.BigInteger
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun fetchBep20Allowance(
    ownerAddressHex: String,
    spenderAddressHex: String,
    repository: BscRpcRepository,
    chainKey: String,
    tokenAddressHex: String
): Result<BigInteger> {
    val calldata = EvmBscCrypto.encodeErc20AllowanceCall(ownerAddressHex, spenderAddressHex)
    var lastError: Throwable? = null
    val rpcMethodList = repository.endpointsForChain(chainKey)
    for (endpoint in rpcMethodList) {
        val res = runCatching {
            val callObj = JSONObject().apply {
                put("to", tokenAddressHex.trim())
                put("data", calldata)
            }
            val reqBody = JSONObject().apply {
                put("jsonrpc", "2.0")
                put("id", 4)
                put("method", "eth_call")
                put("params", JSONArray().put(callObj).put("latest"))
            }
            val resp = repository.postRpc(endpoint, reqBody)
            val err = resp.optJSONObject("error")
            // Turning a JSON-RPC error object into an exception makes this endpoint count as
            // failed, so the next one is tried.
            if (err != null) error(err.optString("message", "Allowance RPC error"))
            // A missing result defaults to 0x0, which reads as a zero allowance.
            repository.hexQuantityToBigInteger(resp.optString("result", "0x0"))
        }
        if (res.isSuccess) return res
        lastError = res.exceptionOrNull()
    }
    // The fallback message is used only when the endpoint list is empty.
    return Result.failure(lastError ?: IllegalStateException("Unable to inspect token allowance."))
}
