/*
 * Reads an address's native coin balance over JSON-RPC, trying each endpoint for the chain in turn
 * and returning the first success as a Double. The address is checked before any request is made.
 * Each failed endpoint's error is kept, so if every endpoint fails the result carries the last
 * error seen.
 */
package com.example.data.repository

import com.example.data.wallet.EvmBscCrypto
import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

suspend fun BscRpcRepository.fetchNativeEvmBalance(
    addressHex: String,
    chainKey: String
): Result<Double> = withContext(Dispatchers.IO) {
    val clean = addressHex.trim()
    val cName = chainLabel(chainKey)
    // Rejecting the address here means no endpoint is contacted for malformed input.
    if (!EvmBscCrypto.isValidEvmAddress(clean)) {
        return@withContext Result.failure(IllegalArgumentException("Invalid $cName 0x address."))
    }

    var lastError: Throwable? = null
    for (url in endpointsForChain(chainKey)) {
        val result = runCatching {
            val body = JSONObject().apply {
                put("jsonrpc", "2.0")
                put("id", 1)
                put("method", "eth_getBalance")
                put("params", JSONArray().apply {
                    put(clean)
                    put("latest")
                })
            }

            val res = postRpc(url, body)
            // An RPC error object is turned into an exception so runCatching marks this endpoint
            // as failed and the loop moves on to the next one.
            res.optJSONObject("error")?.let { e ->
                error(e.optString("message", "$cName balance RPC error"))
            }

            val hexBal = res.optString("result", "0x0")
            val weiBI = hexQuantityToBigInteger(hexBal)
            // The division is done in BigDecimal, and the conversion to Double happens only at the
            // end.
            val bnbValue = BigDecimal(weiBI).divide(BscRpcRepository.WEI_DIVISOR_18).toDouble()
            bnbValue
        }

        if (result.isSuccess) return@withContext result
        lastError = result.exceptionOrNull()
    }

    // lastError is null only when the chain has no endpoints.
    Result.failure(lastError ?: IllegalStateException("Unable to fetch $cName native balance."))
}
