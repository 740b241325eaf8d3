/*
 * Gets an account's pending nonce and a gas price for the chain, trying each endpoint until one
 * answers both calls. Both requests go to the same endpoint, and an error in either one fails that
 * endpoint as a whole. The gas price is raised to a per-chain floor and then increased by 15
 * percent before it is returned with the nonce.
 */
package com.example.data.repository

import java.math.BigInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

suspend fun BscRpcRepository.fetchNonceAndGasPrice(addressHex: String, chainKey: String): Result<Pair<BigInteger, BigInteger>> = withContext(Dispatchers.IO) {
    val clean = addressHex.trim()
    val isBase = isBaseChain(chainKey)
    var lastError: Throwable? = null
    for (url in endpointsForChain(chainKey)) {
        val result = runCatching {
            val bodyNonce = JSONObject().apply {
                put("jsonrpc", "2.0")
                put("id", 5)
                put("method", "eth_getTransactionCount")
                put("params", JSONArray().apply {
                    put(clean)
                    // "pending" makes the count include transactions still waiting in the pool,
                    // not just mined ones.
                    put("pending")
                })
            }

            val bodyGas = JSONObject().apply {
                put("jsonrpc", "2.0")
                put("id", 6)
                put("method", "eth_gasPrice")
                put("params", JSONArray())
            }

            val nonceRes = postRpc(url, bodyNonce)
            val gasRes = postRpc(url, bodyGas)

            // Errors are checked only after both calls have returned; an exception thrown by
            // postRpc on either call also fails this endpoint.
            nonceRes.optJSONObject("error")?.let { e ->
                error(e.optString("message", "Nonce lookup error"))
            }
            gasRes.optJSONObject("error")?.let { e ->
                error(e.optString("message", "GasPrice lookup error"))
            }

            val hexNonce = nonceRes.optString("result", "0x0")
            val nonceBig = hexQuantityToBigInteger(hexNonce)

            // Base chains use a floor of 15,000,000 and all other chains use 1,000,000,000, in the
            // same units as the RPC gas price.
            val floorPrice = if (isBase) BigInteger.valueOf(15_000_000L) else BigInteger.valueOf(1_000_000_000L)
            val hexGasPrice = gasRes.optString("result", "0x5f5e100")
            val gasPriceBig = hexQuantityToBigInteger(hexGasPrice).coerceAtLeast(floorPrice)
            // Integer division truncates. A reply of 500,000,000 on a non-Base chain is lifted to
            // 1,000,000,000, and then 1,000,000,000 × 115 / 100 = 1,150,000,000.
            val boostedGasPrice = gasPriceBig.multiply(BigInteger.valueOf(115)).divide(BigInteger.valueOf(100))

            Pair(nonceBig, boostedGasPrice)
        }

        if (result.isSuccess) return@withContext result
        lastError = result.exceptionOrNull()
    }

    Result.failure(lastError ?: IllegalStateException("Unable to query ${chainLabel(chainKey)} nonce & gasPrice."))
}
