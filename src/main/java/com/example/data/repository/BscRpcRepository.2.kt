package com.example.data.repository

import java.math.BigDecimal
import java.math.BigInteger
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

class BscRpcRepository {
    companion object {
        private const val BSC_WBNB = "0xbb4CdB9CBd36B01bD1cBaEBF2De08d9173bc095c"
        private const val BSC_USDT = "0x55d398326f99059fF775485246999027B3197955"
        private const val BSC_USDC = "0x8AC76a51cc950d9822D68b83fE1Ad97B32Cd580d"
        private const val BSC_BUSD = "0xe9e7CEA3DedcA5984780Bafc599bD69ADd087D56"
        private const val BASE_USDC = "0x833589fCD6eDb6E08f4c7C32D4f71b54bdA02913"
        private const val BASE_WETH = "0x4200000000000000000000000000000000000006"

        /** Fallback (label, contract address) tokens for recovery on BSC. */
        val BSC_FALLBACK_RECOVERY_TOKENS: List<Pair<String, String>> = listOf(
            "USDT (BSC)" to BSC_USDT,
            "USDC (BSC)" to BSC_USDC,
            "WBNB" to BSC_WBNB,
            "BUSD" to BSC_BUSD,
        )

        val BASE_FALLBACK_RECOVERY_TOKENS: List<Pair<String, String>> = listOf(
            "USDC (Base)" to BASE_USDC,
            "WETH (Base)" to BASE_WETH,
        )

        // Minimum native balance kept back for gas.
        const val BSC_MIN_GAS_RESERVE_BNB = 0.002

        const val BASE_MIN_GAS_RESERVE_ETH = 0.00025

        private const val BSC_PANCAKE_V2_ROUTER = "0x10ED43C718714eb63d5aA57B78B54704E256024E"
        private const val BASE_UNISWAP_V2_ROUTER = "0x4752ba5DBc23f44D87826276BF6Fd6b1C372aD24"
        private const val BASE_BASESWAP_V2_ROUTER = "0x327Df1E6de05895d2ab08513aaDD9313Fe505d86"
        private val MAX_UINT256: BigInteger = BigInteger(
            "ffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffff",
            16,
        )

        private val WEI_DIVISOR_18: BigDecimal = BigDecimal("1000000000000000000")

        private val JSON_MEDIA: MediaType = "application/json".toMediaType()

        private const val EVM_NATIVE_TOKEN = "0xEeeeeEeeeEeEeeEeEeEeeEEEeeeeEeeeeeeeEEeE"

        private val BSC_RPC_ENDPOINTS = listOf(
            "https://bsc-rpc.publicnode.com",
            "https://bsc-dataseed.binance.org",
            "https://bsc-dataseed1.ninicoin.io",
            "https://1rpc.io/bnb",
        )

        private val BASE_RPC_ENDPOINTS = listOf(
            "https://mainnet.base.org",
            "https://base-rpc.publicnode.com",
            "https://base.llamarpc.com",
            "https://1rpc.io/base",
        )

        private const val SOL_NATIVE_MINT_DEBRIDGE = "11111111111111111111111111111111"
        private const val SOL_NATIVE_MINT_LIFI = "11111111111111111111111111111111"
    }

    /**
     * Built on first use. The 18 s call timeout caps each whole call, including connect, read and
     * write.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .writeTimeout(12, TimeUnit.SECONDS)
            .callTimeout(18, TimeUnit.SECONDS)
            .build()
    }
    internal fun endpointsForChain(chainKey: String): List<String> =
        if (isBaseChain(chainKey)) BASE_RPC_ENDPOINTS else BSC_RPC_ENDPOINTS

    internal fun chainNumericIdStr(chainKey: String): String =
        if (isBaseChain(chainKey)) "8453" else "56"

    internal fun chainLabel(chainKey: String): String =
        if (isBaseChain(chainKey)) "BASE" else "BSC"

    internal fun kyberChainSlug(chainKey: String): String =
        if (isBaseChain(chainKey)) "base" else "bsc"

    /**
     * Any key other than "base" or "8453", after trimming and ignoring case, counts as BSC. That
     * includes empty or mistyped keys.
     */
    internal fun isBaseChain(chainKey: String): Boolean =
        chainKey.trim().equals("base", ignoreCase = true) ||
            chainKey.trim() == "8453"

    suspend fun checkBscReadinessLatencyMs(): Result<Long> =
        checkEvmReadinessLatencyMs(chainKey = "bsc")

    suspend fun checkBaseReadinessLatencyMs(): Result<Long> =
        checkEvmReadinessLatencyMs(chainKey = "base")

    suspend fun checkEvmReadinessLatencyMs(chainKey: String = "bsc"): Result<Long> = withContext(Dispatchers.IO) {
        val endpoints = endpointsForChain(chainKey)
        // eth_chainId answers in hex. 0x2105 is 8453 and 0x38 is 56, matching chainNumericIdStr,
        // so a node serving another chain is rejected.
        val expectedHex = if (isBaseChain(chainKey)) "0x2105" else "0x38"
        val label = chainLabel(chainKey)
        var lastError: Throwable? = null
        // Endpoints are tried in list order, so earlier entries are preferred.
        for (endpoint in endpoints) {
            val t0 = System.nanoTime()
            val attempt = runCatching {
                val res = postRpc(
                    url = endpoint,
                    bodyJson = JSONObject().apply {
                        put("jsonrpc", "2.0")
                        put("id", if (isBaseChain(chainKey)) 8453 else 56)
                        put("method", "eth_chainId")
                        put("params", JSONArray())
                    },
                )
                // A JSON-RPC error object is thrown so this endpoint fails and the loop moves on
                // to the next one.
                res.optJSONObject("error")?.let { err ->
                    error(err.optString("message", "$label RPC error"))
                }
                // A missing result becomes an empty string, which fails the comparison, so that
                // endpoint counts as failed.
                val chainHex = res.optString("result").trim().lowercase()
                if (chainHex != expectedHex) {
                    error("Unexpected $label chainId $chainHex")
                }
                val elapsedMs = (System.nanoTime() - t0) / 1_000_000L
                // A sub-millisecond round trip would truncate to 0. The floor of 1 keeps every
                // reported success positive.
                elapsedMs.coerceAtLeast(1L)
            }
            // The first endpoint that returns the expected chain wins and later ones are not
            // tried. Its latency excludes time spent on earlier failed endpoints.
            attempt.onSuccess { return@withContext Result.success(it) }
            lastError = attempt.exceptionOrNull()
        }
        // Only the last endpoint's error is kept. The fallback message applies only when the
        // endpoint list is empty.
        Result.failure(lastError ?: IllegalStateException("$label RPC unreachable"))
    }

}
