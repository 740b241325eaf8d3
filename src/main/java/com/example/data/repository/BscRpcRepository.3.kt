package com.example.data.repository

import java.math.BigDecimal
import java.math.BigInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Balance, allowance, decimals and nonce/gas lookups for BSC and Base chains, each run on the IO dispatcher.
// Used here, declared elsewhere in the class:
//   suspend fun broadcastRawTransaction(signedRawTxHex: String, waitForConfirmation: Boolean = true, chainKey: String = "bsc"): Result<String>
class BscRpcRepository {
    suspend fun fetchBnbBalance(addressHex: String): Result<Double> = fetchNativeEvmBalance(addressHex, "bsc")
    suspend fun fetchBaseEthBalance(addressHex: String): Result<Double> = fetchNativeEvmBalance(addressHex, "base")

    suspend fun fetchNativeEvmBalance(addressHex: String, chainKey: String = "bsc"): Result<Double> = withContext(Dispatchers.IO) {
        val r = jsonRpc("eth_getBalance", JSONArray().apply { put(addressHex); put("latest") }, chainKey)
        // isFailure guarantees exceptionOrNull is non-null here.
        if (r.isFailure) return@withContext Result.failure(r.exceptionOrNull()!!)
        Result.success(BscTxBuilder.fromHex(r.getOrThrow().getString("result")).toBigDecimal().divide(BigDecimal("1000000000000000000")).toDouble())
    }

    suspend fun fetchBep20BalanceAtomic(ownerAddressHex: String, tokenAddressHex: String, chainKey: String = "bsc"): Result<BigInteger> = withContext(Dispatchers.IO) {
        val params = JSONArray().apply {
            put(JSONObject().apply { put("to", tokenAddressHex); put("data", BscTxBuilder.balanceOfCalldata(BscTxBuilder.addressHexToBytes(ownerAddressHex))) })
            put("latest")
        }
        // getOrNull drops the underlying RPC exception, so callers only see "RPC unreachable".
        val r = jsonRpc("eth_call", params, chainKey).getOrNull() ?: return@withContext Result.failure(Exception("RPC unreachable"))
        Result.success(BscTxBuilder.fromHex(r.getString("result")))
    }

    suspend fun fetchBep20Decimals(tokenAddressHex: String, chainKey: String = "bsc"): Int = withContext(Dispatchers.IO) {
        try {
            val params = JSONArray().apply {
                put(JSONObject().apply { put("to", tokenAddressHex); put("data", BscTxBuilder.decimalsCalldata()) })
                put("latest")
            }
            // Any failure, whether an unreachable RPC or an unparsable reply, yields 18, so
            // callers cannot tell a real 18 from the fallback.
            val r = jsonRpc("eth_call", params, chainKey).getOrNull() ?: return@withContext 18
            BscTxBuilder.fromHex(r.getString("result")).toInt()
        } catch (e: Exception) { 18 }
    }

    suspend fun fetchBep20Allowance(ownerAddressHex: String, tokenAddressHex: String, spenderAddressHex: String, chainKey: String = "bsc"): Result<BigInteger> = withContext(Dispatchers.IO) {
        try {
            val r = jsonRpc("eth_call", JSONArray().apply {
                put(JSONObject().apply { put("to", tokenAddressHex); put("data", BscTxBuilder.allowanceCalldata(BscTxBuilder.addressHexToBytes(ownerAddressHex), BscTxBuilder.addressHexToBytes(spenderAddressHex))) })
                put("latest")
            }, chainKey).getOrNull() ?: return@withContext Result.failure(Exception("RPC unreachable"))
            Result.success(BscTxBuilder.fromHex(r.getString("result")))
        } catch (e: Exception) { Result.failure(e) }
    }

    suspend fun fetchNonceAndGasPrice(addressHex: String, chainKey: String = "bsc"): Result<Pair<BigInteger, BigInteger>> = withContext(Dispatchers.IO) {
        // "pending" counts transactions still in the mempool, so back-to-back sends get increasing
        // nonces instead of reusing the mined count.
        val nR = jsonRpc("eth_getTransactionCount", JSONArray().apply { put(addressHex); put("pending") }, chainKey)
        if (nR.isFailure) return@withContext Result.failure(nR.exceptionOrNull()!!)
        val nonce = BscTxBuilder.fromHex(nR.getOrThrow().getString("result"))
        // Gas price is queried only after the nonce lookup succeeds; the first failure is returned
        // as is.
        val gR = jsonRpc("eth_gasPrice", JSONArray(), chainKey)
        if (gR.isFailure) return@withContext Result.failure(gR.exceptionOrNull()!!)
        Result.success(Pair(nonce, BscTxBuilder.fromHex(gR.getOrThrow().getString("result"))))
    }

}
