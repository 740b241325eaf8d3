/*
 * Connects a Solana wallet to the BSC and Base chains. It reads balances and allowances from EVM
 * JSON-RPC endpoints, reports bridge order status, and buys, sells and bridges through LI.FI,
 * deBridge DLN, Mayan, Relay and KyberSwap HTTP APIs. All network traffic goes through one lazily
 * built OkHttp client via getUrl, postJson or postRpc. Chain choice comes from a free-form
 * chainKey that isBaseChain maps to Base, or to BSC for anything else. Trading flows fetch a
 * quote, make sure allowance and gas are in place, have the wallet manager sign, then broadcast.
 * They try routes in a fixed order and return the first success or the last error in a Result.
 */
package com.example.data.repository

import com.example.data.wallet.EvmBscCrypto
import com.example.data.wallet.SolanaDevWalletManager
import java.math.BigDecimal
import java.math.BigInteger
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The only instance state is the lazy HTTP client. Public suspend entry points do their network
 * work on Dispatchers.IO, either directly or through the method they delegate to.
 */
class BscRpcRepository {

    /**
     * Asks LI.FI, Mayan, Relay and deBridge in that order and returns the first answer that
     * recognises the hash. A network or parse error from one provider just moves on to the next.
     * toChainId only feeds the first LI.FI URL. When no provider answers, a CHECK_EXPLORER
     * placeholder is returned rather than an error.
     */
    suspend fun queryBridgeOrderStatus(txHash: String, toChainId: String = "56"): BridgeOrderStatus = withContext(Dispatchers.IO) {
        val sig = txHash.trim()
        // A blank hash, or an id starting with bsc_zero, onchain_ or sim_, is answered without any
        // network call. It is reported as not a bridge transaction, with isCompleted false.
        if (sig.isBlank() || sig.startsWith("bsc_zero") || sig.startsWith("onchain_") || sig.startsWith("sim_")) {
            return@withContext BridgeOrderStatus(sig, "Unknown", "N/A", "Not a bridge transaction", false)
        }

        // 1. LI.FI status
        val lifiUrls = listOf(
            "https://li.quest/v1/status?txHash=${enc(sig)}&fromChain=SOL&toChain=${enc(toChainId)}",
            "https://li.quest/v1/status?txHash=${enc(sig)}"
        )
        // The first URL scopes the lookup to SOL as source and toChainId as destination. If that
        // gives nothing usable, the same hash is retried without chain hints.
        for (lifiUrl in lifiUrls) {
            // A failed request or a non-JSON body skips to the next URL instead of aborting the
            // whole lookup.
            val lifiJs = runCatching { JSONObject(getUrl(lifiUrl)) }.getOrNull() ?: continue
            val status = lifiJs.optString("status").trim()
            // A blank status or NOT_FOUND, in any case, means LI.FI does not know the hash, so the
            // loop continues. Any other status is taken as the answer.
            if (status.isNotBlank() && !status.equals("NOT_FOUND", ignoreCase = true)) {
                val subStatus = lifiJs.optString("substatus").trim()
                val msg = lifiJs.optString("substatusMessage").trim()
                val tool = lifiJs.optString("tool").trim().ifBlank { "LI.FI" }
                val explorer = lifiJs.optString("lifiExplorerLink").trim().ifBlank {
                    "https://scan.li.fi/tx/$sig"
                }
                val receiving = lifiJs.optJSONObject("receiving")
                val recvToken = receiving?.optJSONObject("token")
                val recvTokenAddr = (recvToken?.optString("address") ?: "").trim()
                val recvSym = (recvToken?.optString("symbol") ?: "").trim()
                val recvDec = recvToken?.optInt("decimals", 18) ?: 18
                val amountStr = receiving?.optString("amount")?.toDoubleOrNull()
                // The raw integer amount is divided by ten to the token decimals, clamped to
                // 0..18. For example, amount 2500000 with decimals 6 gives 2.5. A zero, negative
                // or unparsable amount leaves recvAmt null, and the details text then omits the
                // number.
                val recvAmt = amountStr?.let { a -> if (a > 0) a / (10.0.pow(recvDec.coerceIn(0, 18))) else null }
                val recvUsd = (receiving?.optString("amountUSD") ?: "").trim()
                val recvUsdNum = recvUsd.toDoubleOrNull()
                val recvChainId = (receiving?.optString("chainId") ?: "").trim()
                val recvTxHash = (receiving?.optString("txHash") ?: "").trim()
                // Only DONE, in any case, marks the order as completed; every other LI.FI status
                // reports isCompleted false.
                val isDone = status.equals("DONE", ignoreCase = true)
                // Each part is appended only when its source field is non-blank. The USD part
                // renders as a literal dollar sign before the value, such as ($2.50). Only the
                // first 14 characters of the destination hash are shown, followed by an ellipsis.
                val details = buildString {
                    append("Bridge: $tool • Status: $status")
                    if (subStatus.isNotBlank()) append(" ($subStatus)")
                    if (msg.isNotBlank()) append(" — $msg")
                    if (recvSym.isNotBlank()) {
                        append(" | Received: ")
                        if (recvAmt != null) append("${String.format(Locale.US, "%.4f", recvAmt)} ")
                        append(recvSym)
                        if (recvUsd.isNotBlank()) append(" ($$recvUsd)")
                        if (recvChainId.isNotBlank()) append(" on chain $recvChainId")
                    }
                    if (recvTxHash.isNotBlank()) append(" | DestTx: ${recvTxHash.take(14)}...")
                }
                // status becomes status/substatus when a substatus exists. The received token
                // address is kept only if it passes the EVM address check. A blank symbol or
                // destination hash becomes null.
                return@withContext BridgeOrderStatus(
                    txHash = sig,
                    protocol = "LI.FI ($tool)",
                    status = if (subStatus.isNotBlank()) "$status/$subStatus" else status,
                    details = details,
                    isCompleted = isDone,
                    explorerUrl = explorer,
                    receivedTokenAddress = recvTokenAddr.takeIf { EvmBscCrypto.isValidEvmAddress(it) },
                    receivedTokenSymbol = recvSym.takeIf { it.isNotBlank() },
                    receivedAmountDecimal = recvAmt,
                    receivedUsd = recvUsdNum,
                    destTxHash = recvTxHash.takeIf { it.isNotBlank() }
                )
            }
        }

        // 2. Mayan Explorer
        runCatching {
            val url = "https://explorer-api.mayan.finance/v3/swap/trx/${enc(sig)}"
            val js = JSONObject(getUrl(url))
            // Mayan's clientStatus wins over its raw status. The raw value is appended in
            // parentheses only when it differs from the chosen one.
            val clientStatus = js.optString("clientStatus").trim()
            val rawStatus = js.optString("status").trim()
            // If both status fields are blank, the response counts as unknown and the next
            // provider is tried.
            if (clientStatus.isNotBlank() || rawStatus.isNotBlank()) {
                val status = if (clientStatus.isNotBlank()) clientStatus else rawStatus
                val toSym = js.optString("toTokenSymbol").trim()
                val toAddr = js.optString("toTokenAddress").trim()
                // toAmount is used as returned, with no decimal scaling in this branch.
                val toAmt = js.optString("toAmount").toDoubleOrNull()
                val fromAmt = js.optString("fromAmount").trim()
                val refundHash = js.optString("refundTxHash").trim()
                val destHash = js.optString("destTxHash").trim()
                // Only COMPLETED, in any case, marks the swap as finished.
                val completed = status.equals("COMPLETED", ignoreCase = true)
                val details = buildString {
                    append("Mayan Status: $status")
                    if (rawStatus.isNotBlank() && rawStatus != status) append(" ($rawStatus)")
                    if (fromAmt.isNotBlank()) append(" • Sent $fromAmt SOL")
                    if (toSym.isNotBlank()) {
                        append(" → ")
                        append(toSym)
                    }
                    if (refundHash.isNotBlank()) append(" • Refunded Tx: ${refundHash.take(14)}...")
                    if (destHash.isNotBlank()) append(" • Dest Tx: ${destHash.take(14)}...")
                    // Statuses containing INPROGRESS, REFUND or FAIL, in any case, add a hint
                    // telling the user to check the explorer for a refund.
                    if (status.contains("INPROGRESS", ignoreCase = true) || status.contains("REFUND", ignoreCase = true) || status.contains("FAIL", ignoreCase = true)) {
                        append(" • Open Mayan Explorer to claim/verify refund.")
                    }
                }
                return@withContext BridgeOrderStatus(
                    txHash = sig,
                    protocol = "Mayan Bridge",
                    status = status,
                    details = details,
                    isCompleted = completed,
                    explorerUrl = "https://explorer.mayan.finance/swap/$sig",
                    receivedTokenAddress = toAddr.takeIf { EvmBscCrypto.isValidEvmAddress(it) },
                    receivedTokenSymbol = toSym.takeIf { it.isNotBlank() },
                    receivedAmountDecimal = toAmt,
                    destTxHash = destHash.takeIf { it.isNotBlank() }
                )
            }
        }

        // 3. Relay
        runCatching {
            val url = "https://api.relay.link/requests/v2?hash=${enc(sig)}"
            val js = JSONObject(getUrl(url))
            val requests = js.optJSONArray("requests")
            // Only the first entry of the requests array is read. An empty or missing array falls
            // through to deBridge.
            if (requests != null && requests.length() > 0) {
                val reqObj = requests.optJSONObject(0)
                val status = (reqObj?.optString("status") ?: "").trim()
                val requestId = (reqObj?.optString("id") ?: "").trim()
                if (status.isNotBlank() && status.isNotBlank()) {
                    // The status is reported in uppercase, but completion compares the original
                    // text with success, ignoring case. refund and failure add a note that funds
                    // went back to the Solana wallet. The explorer link uses the request id when
                    // present, otherwise the transaction hash.
                    val statusUpper = status.uppercase()
                    return@withContext BridgeOrderStatus(
                        txHash = sig,
                        protocol = "Relay Bridge",
                        status = statusUpper,
                        details = "Relay Bridge Status: $status${if (status.equals("refund", true) || status.equals("failure", true)) " — Refund routed back to your Solana wallet (check SOL/WSOL/USDC)." else ""}",
                        isCompleted = status.equals("success", ignoreCase = true),
                        explorerUrl = if (requestId.isNotBlank()) "https://relay.link/transaction/$requestId" else "https://relay.link/transaction/$sig"
                    )
                }
            }
        }

        // 4. deBridge
        runCatching {
            val url = "https://dln.debridge.finance/v1.0/dln/tx/${enc(sig)}/order-ids"
            val js = JSONObject(getUrl(url))
            val orderIds = js.optJSONArray("orderIds")
            // Only the first order id created by the transaction is checked.
            if (orderIds != null && orderIds.length() > 0) {
                val orderId = orderIds.optString(0)
                // check order status
                val statusUrl = "https://dln.debridge.finance/v1.0/dln/order/$orderId/status"
                // A failed status request does not fail this branch. The status defaults to
                // Created, which reports as not completed.
                val statusJs = runCatching { JSONObject(getUrl(statusUrl)) }.getOrNull()
                val status = statusJs?.optString("status") ?: "Created"
                // Fulfilled and ClaimedUnlock, in any case, are the only states treated as
                // completed.
                return@withContext BridgeOrderStatus(
                    txHash = sig,
                    protocol = "deBridge DLN",
                    status = status,
                    details = "deBridge Order #$orderId: $status",
                    isCompleted = status.equals("Fulfilled", ignoreCase = true) || status.equals("ClaimedUnlock", ignoreCase = true),
                    explorerUrl = "https://app.debridge.finance/order?orderId=$orderId"
                )
            }
        }

        // Returned when no provider recognised the hash. isCompleted stays false, so the order
        // still reads as open.
        BridgeOrderStatus(
            txHash = sig,
            protocol = "LI.FI / Solscan",
            status = "CHECK_EXPLORER",
            details = "Tap Open Tracker to inspect full tx $sig on LI.FI Scan & Solscan (check if refunded as SOL/WSOL/USDC or pending claim).",
            isCompleted = false,
            explorerUrl = "https://scan.li.fi/tx/$sig"
        )
    }

    /**
     * Holds contract addresses, RPC endpoint lists, gas reserves and numeric constants shared by
     * all instances.
     */
    companion object {
        private const val BSC_WBNB = "0xbb4CdB9CBd36B01bD1cBaEBF2De08d9173bc095c"
        private const val BSC_USDT = "0x55d398326f99059fF775485246999027B3197955"
        private const val BSC_USDC = "0x8AC76a51cc950d9822D68b83fE1Ad97B32Cd580d"
        private const val BSC_BUSD = "0xe9e7CEA3DedcA5984780Bafc599bD69ADd087D56"
        private const val BASE_USDC = "0x833589fCD6eDb6E08f4c7C32D4f71b54bdA02913"
        private const val BASE_WETH = "0x4200000000000000000000000000000000000006"

        /**
         * On BSC, pollBep20ArrivalAtomic probes these tokens after a timeout and logs any balance
         * the owner holds of them. The token being polled is skipped.
         */
        val BSC_FALLBACK_RECOVERY_TOKENS = listOf(
            "0x0E09FaBB73Bd3Ade0a17ECC321fD13a19e81cE82" to "CAKE",
            "0x1CE0c2827e2eF14D5C4f29a091d735A204794041" to "AVAX",
            "0xCC42724C6683B7E57334c4E856f4C9965ED682bD" to "MATIC",
            "0x2170Ed0880ac9A755fd29B2688956BD959F933F8" to "ETH",
            "0xBf5140A22578168FD562DCcF235E5D43A02ce9B1" to "UNI",
            "0xC762043E211571eB34f1ef377542864443A3D227" to "ZEC",
            "0x55d398326f99059fF775485246999027B3197955" to "USDT",
            "0x8AC76a51cc950d9822D68b83fE1Ad97B32Cd580d" to "USDC"
        )

        /**
         * The Base counterpart of the fallback list, probed the same way by
         * pollBep20ArrivalAtomic.
         */
        val BASE_FALLBACK_RECOVERY_TOKENS = listOf(
            "0x4200000000000000000000000000000000000006" to "WETH",
            "0x532f27101965dd16442E59d40670FaF5eBB142E4" to "BRETT",
            "0x833589fCD6eDb6E08f4c7C32D4f71b54bdA02913" to "USDC",
            "0x50c5725949A6F0c72E6C4a641F24049A917DB0Cb" to "BUILD",
            "0xAC1Bd2486Aaf3B5C0fc3Fd868558B082a531B2B4" to "TOSHI",
            "0x940181a94A35A4569E4529A3CDfB74e38FD98631" to "AERO"
        )

        // Minimum native balance kept back for gas.
        const val BSC_MIN_GAS_RESERVE_BNB = 0.002

        /**
         * The Base gas reserve. minGasReserveNative returns this value and the BSC one above as
         * literals.
         */
        const val BASE_MIN_GAS_RESERVE_ETH = 0.00025

        private const val BSC_PANCAKE_V2_ROUTER = "0x10ED43C718714eb63d5aA57B78B54704E256024E"
        private const val BASE_UNISWAP_V2_ROUTER = "0x4752ba5DBc23f44D87826276BF6Fd6b1C372aD24"
        private const val BASE_BASESWAP_V2_ROUTER = "0x327Df1E6de05895d2ab08513aaDD9313Fe505d86"
        /**
         * Equals 2^256 - 1, the largest unsigned 256-bit value, written as 64 hex f digits.
         */
        internal val MAX_UINT256: BigInteger = BigInteger(
            "ffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffff",
            16,
        )

        /** Scale factor between one native coin and its 18-decimal wei amount. */
        internal val WEI_DIVISOR_18 = BigDecimal("1000000000000000000")

        /**
         * The body media type for every JSON POST sent by postRpc and postJson.
         */
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

        private const val EVM_NATIVE_TOKEN = "0xEeeeeEeeeEeEeeEeEeEeeEEEeeeeEeeeeeeeEEeE"

        /**
         * checkEvmReadinessLatencyMs tries these in list order. endpointsForChain picks between
         * this list and the Base list.
         */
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
     * Built on first use and reused for every request. Connect, read and write timeouts bound each
     * phase on its own. callTimeout caps a whole call, including reading the body, at 18 seconds.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .writeTimeout(12, TimeUnit.SECONDS)
            .callTimeout(18, TimeUnit.SECONDS)
            .build()
    }
    /**
     * Every chain helper decides through isBaseChain, so any key that is not Base, including a
     * typo, falls back to BSC values.
     */
    internal fun endpointsForChain(chainKey: String): List<String> =
        if (isBaseChain(chainKey)) BASE_RPC_ENDPOINTS else BSC_RPC_ENDPOINTS

    /**
     * 8453 and 56 are the numeric chain ids written into the LI.FI and deBridge requests.
     */
    internal fun chainNumericIdStr(chainKey: String): String =
        if (isBaseChain(chainKey)) "8453" else "56"

    internal fun chainLabel(chainKey: String): String =
        if (isBaseChain(chainKey)) "BASE" else "BSC"

    /**
     * The chain segment inserted into KyberSwap aggregator URLs.
     */
    internal fun kyberChainSlug(chainKey: String): String =
        if (isBaseChain(chainKey)) "base" else "bsc"

    /**
     * Trims the key, then accepts base in any case or the exact string 8453. For example, ' Base '
     * resolves to Base, while 'base-mainnet' or '84531' resolve to BSC.
     */
    internal fun isBaseChain(chainKey: String): Boolean =
        chainKey.trim().equals("base", ignoreCase = true) ||
            chainKey.trim() == "8453"

    /**
     * Wrappers that fix chainKey for the generic latency check.
     */
    suspend fun checkBscReadinessLatencyMs(): Result<Long> =
        checkEvmReadinessLatencyMs(chainKey = "bsc")

    suspend fun checkBaseReadinessLatencyMs(): Result<Long> =
        checkEvmReadinessLatencyMs(chainKey = "base")

    /**
     * Times an eth_chainId round trip, trying each endpoint in order until one answers with the
     * expected chain id. The first success returns at once. Otherwise the error from the last
     * endpoint tried is returned.
     */
    suspend fun checkEvmReadinessLatencyMs(chainKey: String = "bsc"): Result<Long> = withContext(Dispatchers.IO) {
        val endpoints = endpointsForChain(chainKey)
        // 0x38 and 0x2105 are the hex forms of 56 and 8453. The same number is sent as the
        // JSON-RPC request id.
        val expectedHex = if (isBaseChain(chainKey)) "0x2105" else "0x38"
        val label = chainLabel(chainKey)
        var lastError: Throwable? = null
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
                // A JSON-RPC error object is thrown as an exception, so the loop moves to the next
                // endpoint.
                res.optJSONObject("error")?.let { err ->
                    error(err.optString("message", "$label RPC error"))
                }
                // The reply is lowercased, so 0X38 or uppercase hex digits still match the
                // expected value.
                val chainHex = res.optString("result").trim().lowercase()
                if (chainHex != expectedHex) {
                    error("Unexpected $label chainId $chainHex")
                }
                val elapsedMs = (System.nanoTime() - t0) / 1_000_000L
                // Clamped to at least 1 ms, so a very fast reply still reports a positive latency.
                elapsedMs.coerceAtLeast(1L)
            }
            attempt.onSuccess { return@withContext Result.success(it) }
            lastError = attempt.exceptionOrNull()
        }
        // Reached only when all endpoints failed. The fallback message applies only if no attempt
        // recorded an error.
        Result.failure(lastError ?: IllegalStateException("$label RPC unreachable"))
    }


    // Balance, allowance, decimals and nonce/gas lookups for BSC and Base chains, each run on the IO dispatcher.
    suspend fun fetchBnbBalance(addressHex: String): Result<Double> = fetchNativeEvmBalance(addressHex, "bsc")
    suspend fun fetchBaseEthBalance(addressHex: String): Result<Double> = fetchNativeEvmBalance(addressHex, "base")

    suspend fun fetchNativeEvmBalance(addressHex: String, chainKey: String = "bsc"): Result<Double> = withContext(Dispatchers.IO) {
        val r = jsonRpc("eth_getBalance", JSONArray().apply { put(addressHex); put("latest") }, chainKey)
        // An RPC failure is passed through unchanged.
        if (r.isFailure) return@withContext Result.failure(r.exceptionOrNull()!!)
        Result.success(BscTxBuilder.fromHex(r.getOrThrow().getString("result")).toBigDecimal().divide(BigDecimal("1000000000000000000")).toDouble())
    }

    /**
     * Reads the raw token balance with an eth_call to the token contract at the latest block, in
     * the token's smallest unit with no decimal scaling. Any RPC failure becomes a generic RPC
     * unreachable error. A reply with no result field makes getString throw out of this method.
     */
    suspend fun fetchBep20BalanceAtomic(ownerAddressHex: String, tokenAddressHex: String, chainKey: String = "bsc"): Result<BigInteger> = withContext(Dispatchers.IO) {
        val params = JSONArray().apply {
            put(JSONObject().apply { put("to", tokenAddressHex); put("data", BscTxBuilder.balanceOfCalldata(BscTxBuilder.addressHexToBytes(ownerAddressHex))) })
            put("latest")
        }
        val r = jsonRpc("eth_call", params, chainKey).getOrNull() ?: return@withContext Result.failure(Exception("RPC unreachable"))
        Result.success(BscTxBuilder.fromHex(r.getString("result")))
    }

    suspend fun fetchBep20Decimals(tokenAddressHex: String, chainKey: String = "bsc"): Int = withContext(Dispatchers.IO) {
        try {
            val params = JSONArray().apply {
                put(JSONObject().apply { put("to", tokenAddressHex); put("data", BscTxBuilder.decimalsCalldata()) })
                put("latest")
            }
            // A failed RPC call is tried once more. Any remaining failure, whether an unreachable
            // RPC or an unparsable reply, yields 18, so callers cannot tell a real 18 from the fallback.
            val r = jsonRpc("eth_call", params, chainKey).getOrNull()
                ?: jsonRpc("eth_call", params, chainKey).getOrNull()
                ?: return@withContext 18
            BscTxBuilder.fromHex(r.getString("result")).toInt()
        } catch (e: Exception) { 18 }
    }

    /**
     * Reads how many raw token units the spender may move for the owner. Unlike
     * fetchBep20BalanceAtomic, exceptions raised while building the call or parsing the reply are
     * caught and returned as failures.
     */
    suspend fun fetchBep20Allowance(ownerAddressHex: String, tokenAddressHex: String, spenderAddressHex: String, chainKey: String = "bsc"): Result<BigInteger> = withContext(Dispatchers.IO) {
        try {
            val r = jsonRpc("eth_call", JSONArray().apply {
                put(JSONObject().apply { put("to", tokenAddressHex); put("data", BscTxBuilder.allowanceCalldata(BscTxBuilder.addressHexToBytes(ownerAddressHex), BscTxBuilder.addressHexToBytes(spenderAddressHex))) })
                put("latest")
            }, chainKey).getOrNull() ?: return@withContext Result.failure(Exception("RPC unreachable"))
            Result.success(BscTxBuilder.fromHex(r.getString("result")))
        } catch (e: Exception) { Result.failure(e) }
    }

    /**
     * The nonce uses the pending block tag, so transactions already sent but not yet mined are
     * counted. The two calls run in sequence, and the first failure is returned. The gas price is
     * the node's eth_gasPrice value in wei.
     */
    suspend fun fetchNonceAndGasPrice(addressHex: String, chainKey: String = "bsc"): Result<Pair<BigInteger, BigInteger>> = withContext(Dispatchers.IO) {
        val nR = jsonRpc("eth_getTransactionCount", JSONArray().apply { put(addressHex); put("pending") }, chainKey)
        if (nR.isFailure) return@withContext Result.failure(nR.exceptionOrNull()!!)
        val nonce = BscTxBuilder.fromHex(nR.getOrThrow().getString("result"))
        val gR = jsonRpc("eth_gasPrice", JSONArray(), chainKey)
        if (gR.isFailure) return@withContext Result.failure(gR.exceptionOrNull()!!)
        Result.success(Pair(nonce, BscTxBuilder.fromHex(gR.getOrThrow().getString("result"))))
    }



    // Broadcasts a signed raw transaction on the IO dispatcher
    suspend fun broadcastRawTransaction(signedRawTxHex: String, waitForConfirmation: Boolean, chainKey: String): Result<String> = withContext(Dispatchers.IO) {
        // Parameter order differs here: the callee takes chainKey before waitForConfirmation.
        broadcastRawTransactionAndConfirm(signedRawTxHex, chainKey, waitForConfirmation)
    }

    // Checks a BEP-20 token for safety on the IO dispatcher
    suspend fun checkBep20TokenSafety(tokenAddressHex: String, chainKey: String = "bsc"): Result<Bep20SafetyReport> = withContext(Dispatchers.IO) {
        // Passes this repository as the second argument to the three-argument
        // checkBep20TokenSafety. That is a different overload, not a recursive call.
        checkBep20TokenSafety(tokenAddressHex, this@BscRpcRepository, chainKey)
    }

    // Probes a quote for a SOL-to-BSC route on the IO dispatcher
    suspend fun probeSolToBscRouteQuote(fromSolAddress: String, toBscAddress: String, toBscTokenAddress: String, solAmount: Double, slippagePct: Int = 5, chainKey: String = "bsc"): Result<SolToBscQuoteInfo> = withContext(Dispatchers.IO) {
        // Reorders the arguments for the overload that takes amount, slippage and chain first.
        probeSolToBscRouteQuote(solAmount, slippagePct, chainKey, toBscTokenAddress, fromSolAddress, toBscAddress)
    }

    // Verifies that a token can be sold and withdrawn to a Solana address
    suspend fun verifyEvmTokenSellableAndWithdrawable(
        tokenAddressHex: String,
        estimatedTokensOutDecimal: Double,
        fromBscAddress: String,
        toSolAddress: String,
        chainKey: String = "bsc"
    ): Result<SolToBscQuoteInfo> = withContext(Dispatchers.IO) {
        // Builds a VerifyEvmTokenSellableAndWithdrawable bound to this repository and invokes it
        // with the arguments reordered.
        VerifyEvmTokenSellableAndWithdrawable(this@BscRpcRepository)(tokenAddressHex, chainKey, estimatedTokensOutDecimal, fromBscAddress, toSolAddress)
    }


    /**
     * Buys a token on the given EVM chain with SOL:
     * 1) LI.FI first
     * 2) deBridge DLN fallback
     */
    suspend fun buyBscTokenWithSol(
        walletManager: SolanaDevWalletManager?,
        fromSolAddress: String,
        toBscAddress: String,
        toBscTokenAddress: String,
        solAmount: Double,
        slippagePct: Int,
        solanaRpcRepo: SolanaRpcRepository,
        chainKey: String
    ): Result<BscBuyExecutionResult> = withContext(Dispatchers.IO) {
        val displayName = chainLabel(chainKey)
        val numericChainId = chainNumericIdStr(chainKey)
        // A signer, a non-blank Solana source and a valid EVM destination are all required. If any
        // is missing, a failure is returned before any quote is fetched.
        if (walletManager == null || fromSolAddress.isBlank() || !EvmBscCrypto.isValidEvmAddress(toBscAddress)) {
            return@withContext Result.failure(IllegalStateException("Phantom-compatible SOL + $displayName wallet is required to buy $displayName tokens with SOL."))
        }
        val toToken = toBscTokenAddress.trim()
        if (!EvmBscCrypto.isValidEvmAddress(toToken)) {
            return@withContext Result.failure(IllegalArgumentException("Invalid $displayName token address."))
        }
        // Converts SOL to lamports at 10^9 per SOL, rounding, with a floor of 1,000,000 lamports.
        // For example, 0.0004 SOL becomes 400,000 and is raised to 1,000,000, while 0.25 SOL stays
        // 250,000,000.
        val solLamports = (solAmount * 1_000_000_000.0).roundToLong().coerceAtLeast(1_000_000L)
        // The percent is clamped to 2..25, then turned into a fraction. So 1 becomes 0.02, 10
        // becomes 0.10, and 40 becomes 0.25.
        val slippage = slippagePct.coerceIn(2, 25) / 100.0
        val lifiResult = runCatching {
            // The source token is the same fixed Solana string used by every SOL-side request in
            // this class. The amount is lamports as a decimal string.
            val quoteUrl = buildLifiQuoteUrl(
                fromChain = "SOL",
                toChain = numericChainId,
                fromToken = "11111111111111111111111111111111",
                toToken = toToken,
                fromAmount = solLamports.toString(),
                fromAddress = fromSolAddress.trim(),
                toAddress = toBscAddress.trim(),
                slippageDecimal = slippage
            )
            // The quote must carry transactionRequest.data, the Solana transaction text that gets
            // signed. If it is missing or blank, the LI.FI attempt fails and deBridge is tried.
            val j = JSONObject(getUrl(quoteUrl))
            val txReq = j.optJSONObject("transactionRequest")
                ?: throw IllegalStateException("LI.FI SOL→$displayName route did not include a Solana transaction payload.")
            val txBase64 = txReq.optString("data").trim()
            if (txBase64.isBlank()) throw IllegalStateException("Empty LI.FI Solana transaction bytes.")
            // toAmountMin is the minimum output after slippage, so the reported amount is
            // conservative. For example, 1500000000000000000 at 18 decimals is 1.5 tokens. Missing
            // values give 0.0.
            val toEstimate = j.optJSONObject("estimate")
                ?.optString("toAmountMin")
                ?.toDoubleOrNull()
                ?: 0.0
            val toDecimals = j.optJSONObject("action")
                ?.optJSONObject("toToken")
                ?.optInt("decimals", 18) ?: 18
            val outAmount = toEstimate / 10.0.pow(toDecimals.coerceIn(0, 18))
            // Adds the amountUSD of every fee-cost and gas-cost entry. Entries without a numeric
            // amount count as 0.
            var totalFee = 0.0
            j.optJSONObject("estimate")?.optJSONArray("feeCosts")?.let { arr ->
                for (i in 0 until arr.length()) totalFee += arr.optJSONObject(i)?.optString("amountUSD")?.toDoubleOrNull() ?: 0.0
            }
            j.optJSONObject("estimate")?.optJSONArray("gasCosts")?.let { arr ->
                for (i in 0 until arr.length()) totalFee += arr.optJSONObject(i)?.optString("amountUSD")?.toDoubleOrNull() ?: 0.0
            }
            // Signing starts only after the whole quote parsed. A signing or broadcast error
            // throws inside runCatching and sends control to the deBridge route.
            val signedTx = walletManager.signSerializedTransactionBase64(txBase64).getOrThrow()
            val signature = solanaRpcRepo.broadcastSignedTransactionBase64(
                signedTx,
                false,
                true
            ).getOrThrow()
            // The reported fee is at least 0.30 USD on Base or 0.40 on BSC, even when the quote
            // lists less.
            BscBuyExecutionResult(
                signature,
                "LI.FI SOL→$displayName Bridge",
                outAmount,
                totalFee.coerceAtLeast(if (isBaseChain(chainKey)) 0.30 else 0.40)
            )
        }
        // Any exception in the LI.FI block, from quoting through broadcast, falls through to
        // deBridge. The LI.FI error is kept only for the final message.
        if (lifiResult.isSuccess) return@withContext lifiResult
        val lifiError = lifiResult.exceptionOrNull()

        val deBridgeResult = runCatching {
            // The source chain id is a fixed string. The EVM address serves as both recipient and
            // destination authority, and the Solana address as source authority.
            val createUrl = buildDeBridgeCreateTxUrl(
                srcChainId = "7565164",
                dstChainId = numericChainId,
                srcTokenIn = "11111111111111111111111111111111",
                dstTokenOut = toToken,
                amountIn = solLamports.toString(),
                recipient = toBscAddress.trim(),
                srcAuthority = fromSolAddress.trim(),
                dstAuthority = toBscAddress.trim()
            )
            val createRaw = getUrl(createUrl)
            val createJson = JSONObject(createRaw)
            val tx = createJson.optJSONObject("tx")
            val dataField = tx?.optString("data").orEmpty().trim()
            if (dataField.isBlank()) throw IllegalStateException("deBridge DLN did not return SOL transaction bytes.")
            // deBridge may return the Solana transaction as 0x hex or as base64. Both forms are
            // decoded to bytes before signing.
            val signedBytes = if (dataField.startsWith("0x", ignoreCase = true)) {
                EvmBscCrypto.hexToBytes(dataField)
            } else {
                android.util.Base64.decode(dataField, android.util.Base64.DEFAULT)
            }
            val estimatedOut = createJson.optJSONObject("estimation")
                ?.optJSONObject("dstChainTokenOut")
                ?.optString("amount")
                .orEmpty()
            val dstDecimals = createJson.optJSONObject("estimation")
                ?.optJSONObject("dstChainTokenOut")
                ?.optInt("decimals", 18) ?: 18
            // The estimated output is scaled by its decimals, clamped to 0..18. It is 0 when
            // absent.
            val outputAmount = (estimatedOut.toDoubleOrNull() ?: 0.0) / 10.0.pow(dstDecimals.coerceIn(0, 18))
            val signedTx = walletManager.signSerializedTransactionBytes(signedBytes).getOrThrow()
            val signature = solanaRpcRepo.broadcastSignedTransactionBase64(
                signedTx,
                false,
                true
            ).getOrThrow()
            // The fee reported for this route is a fixed 0.50 USD on Base or 0.65 on BSC.
            BscBuyExecutionResult(
                signature,
                "deBridge DLN SOL→$displayName",
                outputAmount,
                if (isBaseChain(chainKey)) 0.50 else 0.65
            )
        }
        if (deBridgeResult.isSuccess) return@withContext deBridgeResult

        val deBridgeError = deBridgeResult.exceptionOrNull()
        // When both routes fail, the deBridge message is preferred over LI.FI's, and No route is
        // used when neither has one.
        Result.failure(IllegalStateException("Pay-with-SOL -> $displayName swap failed: ${deBridgeError?.localizedMessage ?: lifiError?.localizedMessage ?: "No route"}"))
    }


    // Sells a BSC/Base token: bridges to SOL (LI.FI, then deBridge), then tries KyberSwap to the native
    // coin and to stablecoins, then direct Uniswap V2 style router exits.
    suspend fun sellBscTokenToSolOrBnb(
        walletManager: SolanaDevWalletManager?,
        bscAddress: String,
        solAddress: String,
        bscTokenAddress: String,
        percentToSell: Int,
        slippagePct: Int,
        bnbPriceUsd: Double,
        chainKey: String,
        isForceSell: Boolean
    ): Result<BscSellExecutionResult> = withContext(Dispatchers.IO) {
        val chainLabel = chainLabel(chainKey)
        val chainNumericId = chainNumericIdStr(chainKey)
        val evmChainId = EvmBscCrypto.resolveEvmChainId(chainKey)
        val isBase = isBaseChain(chainKey)
        val kyberSlug = kyberChainSlug(chainKey)
        val nativeSymbol = if (isBase) "ETH" else "BNB"
        // Sets the native price used for native-out USD estimates. Base always uses 2650. BSC uses
        // bnbPriceUsd when it is above 10, otherwise 610, so a bnbPriceUsd of 0 gives 610.
        val chainNativePriceUsd = if (isBase) 2650.0 else if (bnbPriceUsd > 10.0) bnbPriceUsd else 610.0
        val bscUsdtAddress = "0x55d398326f99059fF775485246999027B3197955"
        val usdcAddress = if (isBase) "0x833589fCD6eDb6E08f4c7C32D4f71b54bdA02913" else "0x8AC76a51cc950d9822D68b83fE1Ad97B32Cd580d"
        val nativeOut = "0xEeeeeEeeeEeEeeEeEeEeeEEEeeeeEeeeeeeeEEeE"
        val cleanTokenAddress = bscTokenAddress.trim()

        // Only the EVM side is required here. A blank solAddress just skips the SOL bridge.
        if (walletManager == null || !EvmBscCrypto.isValidEvmAddress(bscAddress)) {
            return@withContext Result.failure(IllegalStateException("$chainLabel signing wallet unavailable."))
        }

        // A failed first read aborts the sell. A zero balance gets one more read after 450 ms, and
        // a failed second read counts as zero.
        var atomicTotal = fetchBep20BalanceAtomic(bscAddress, cleanTokenAddress, chainKey).getOrElse { return@withContext Result.failure(it) }
        if (atomicTotal <= BigInteger.ZERO) {
            delay(450)
            atomicTotal = fetchBep20BalanceAtomic(bscAddress, cleanTokenAddress, chainKey).getOrDefault(BigInteger.ZERO)
        }
        if (atomicTotal <= BigInteger.ZERO) {
            return@withContext Result.failure(IllegalStateException("$chainLabel token balance is 0 (cross-chain bridge settlement is still arriving at $bscAddress)."))
        }

        val cleanPct = percentToSell.coerceIn(1, 100)
        // Partial sells use integer math that truncates: 37% of 1000 is 370, and 1% of 50 is 0.
        // The max(ONE) below lifts 0 to 1, so the sent amount is always positive.
        val atomicAmount = if (cleanPct >= 100) atomicTotal else atomicTotal.multiply(BigInteger.valueOf(cleanPct.toLong())).divide(BigInteger.valueOf(100))
        val safeAtomicAmount = atomicAmount.max(BigInteger.ONE)

        // Force sells escalate to at least 35, then 65, then 90 percent. Normal sells try the
        // requested value clamped to 5..35, then 45. distinct drops repeats: a force sell at 65
        // tries [65, 90], and a normal sell at 50 tries [35, 45].
        val slippageAttempts = if (isForceSell) {
            listOf(maxOf(slippagePct, 35), 65, 90).distinct()
        } else {
            listOf(slippagePct.coerceIn(5, 35), 45).distinct()
        }

        // Holds the latest route failure, so the final error message reflects the last attempt.
        var lastError: Throwable? = null

        suspend fun checkBalanceClearedOnChain(): Boolean {
            val postBal = fetchBep20BalanceAtomic(bscAddress, cleanTokenAddress, chainKey).getOrNull() ?: return false
            val clearThreshold = atomicTotal.divide(BigInteger.valueOf(20)).max(BigInteger.ONE)
            return postBal < clearThreshold
        }

        // Returns a successful result, or null after recording the last failure.
        suspend fun tryBridgeToSol(): Result<BscSellExecutionResult>? {
            // A blank Solana address skips both bridges without touching lastError.
            if (solAddress.isBlank()) return null
            // Bridge slippage as a fraction: 0.45 on force sells, otherwise the percent clamped to
            // 5..35, so 12 becomes 0.12.
            val bridgeSlipPct = if (isForceSell) 0.45 else slippagePct.coerceIn(5, 35).toDouble() / 100.0
            val lifiResult = runCatching {
                // The source is this EVM chain and the destination is SOL. The amount is the raw
                // token amount. The EVM address sends and the Solana address receives.
                val url = buildLifiQuoteUrl(chainNumericId, "SOL", cleanTokenAddress, "11111111111111111111111111111111", safeAtomicAmount.toString(), bscAddress.trim(), solAddress.trim(), bridgeSlipPct)
                val root = JSONObject(getUrl(url))
                val estimate = root.optJSONObject("estimate")
                val spender = estimate?.optString("approvalAddress")?.trim().orEmpty()
                // Approval is requested only when LI.FI names a valid approvalAddress. If that
                // approval fails, the transfer is never signed and the attempt fails.
                if (EvmBscCrypto.isValidEvmAddress(spender)) ensureBep20Allowance(walletManager, bscAddress, cleanTokenAddress, spender, safeAtomicAmount, chainKey).getOrThrow()
                val txReq = root.optJSONObject("transactionRequest") ?: throw IllegalStateException("LI.FI $chainLabel→SOL route missing transactionRequest")
                val txHash = signAndSendBscTxRequest(walletManager, bscAddress, txReq, chainKey).getOrThrow()
                // The USD value comes from the quote estimate, not from what actually arrives.
                val solOutUsd = estimate?.optString("toAmountUSD")?.toDoubleOrNull() ?: 0.0
                BscSellExecutionResult(txHash, "LI.FI $chainLabel→SOL Exit", solOutUsd)
            }
            if (lifiResult.isSuccess) return lifiResult
            lastError = lifiResult.exceptionOrNull()

            val dlnResult = runCatching {
                val url = buildDeBridgeCreateTxUrl(chainNumericId, "7565164", cleanTokenAddress, "11111111111111111111111111111111", safeAtomicAmount.toString(), solAddress.trim(), bscAddress.trim(), solAddress.trim())
                val root = JSONObject(getUrl(url))
                val tx = root.optJSONObject("tx") ?: throw IllegalStateException("deBridge $chainLabel→SOL missing tx")
                // deBridge names the contract to approve in tx.allowanceTarget. The same
                // approve-only-if-valid rule applies as for LI.FI.
                val spender = tx.optString("allowanceTarget").trim()
                if (EvmBscCrypto.isValidEvmAddress(spender)) ensureBep20Allowance(walletManager, bscAddress, cleanTokenAddress, spender, safeAtomicAmount, chainKey).getOrThrow()
                val txHash = signAndSendBscTxRequest(walletManager, bscAddress, tx, chainKey).getOrThrow()
                val estimation = root.optJSONObject("estimation")
                val toAmountRaw = estimation?.optJSONObject("dstChainTokenOut")?.optString("amount")?.toDoubleOrNull() ?: 0.0
                BscSellExecutionResult(txHash, "deBridge DLN $chainLabel→SOL", (toAmountRaw / 1e9) * 185.0)
            }
            if (dlnResult.isSuccess) return dlnResult
            lastError = dlnResult.exceptionOrNull()
            return null
        }

        // Sells amountIn of tokenIn for tokenOut: fetch a route, approve the router, have the
        // aggregator build calldata, then sign and broadcast with confirmation. Its inputs mirror
        // outer values but are passed explicitly. Any exception ends up as a failed Result.
        suspend fun executeKyberSwapPair(
            slug: String,
            label: String,
            manager: SolanaDevWalletManager,
            ownerAddress: String,
            chain: String,
            forceSell: Boolean,
            chainId: Long,
            nativePriceUsd: Double,
            tokenIn: String,
            tokenOut: String,
            amountIn: BigInteger,
            slipPct: Int,
            routeLabel: String
        ): Result<BscSellExecutionResult> = runCatching {
            val encodedIn = URLEncoder.encode(tokenIn, "UTF-8")
            val encodedOut = URLEncoder.encode(tokenOut, "UTF-8")
            // amountIn is in raw token units and goes into the URL as a decimal string.
            val routesUrl = "https://aggregator-api.kyberswap.com/$slug/api/v1/routes?tokenIn=$encodedIn&tokenOut=$encodedOut&amountIn=$amountIn"
            val routesRoot = JSONObject(getUrl(routesUrl))
            val data = routesRoot.optJSONObject("data") ?: throw IllegalStateException("KyberSwap $label route unavailable")
            val routeSummary = data.optJSONObject("routeSummary") ?: throw IllegalStateException("KyberSwap missing routeSummary")
            val routerAddress = data.optString("routerAddress").trim()
            // Allowance is ensured only when the route names a valid router. Otherwise the build
            // step still runs, and the router it returns is checked below.
            if (EvmBscCrypto.isValidEvmAddress(routerAddress)) ensureBep20Allowance(manager, ownerAddress, tokenIn, routerAddress, amountIn, chain).getOrThrow()

            val buildBody = JSONObject()
            buildBody.put("routeSummary", routeSummary)
            buildBody.put("sender", ownerAddress.trim())
            buildBody.put("recipient", ownerAddress.trim())
            // Slippage is sent in basis points: the percent clamped to 3..95, times 100, so 35
            // becomes 3500.
            buildBody.put("slippageTolerance", slipPct.coerceIn(3, 95) * 100)
            val buildRoot = JSONObject(postJson("https://aggregator-api.kyberswap.com/$slug/api/v1/route/build", buildBody))
            val buildData = buildRoot.optJSONObject("data") ?: throw IllegalStateException("KyberSwap build failed")
            val calldata = buildData.optString("data").trim()
            // The router from the build step takes precedence over the one from the route. The
            // transaction is refused without calldata or a valid target.
            val txRouter = buildData.optString("routerAddress").ifBlank { routerAddress }.trim()
            if (calldata.isBlank() || !EvmBscCrypto.isValidEvmAddress(txRouter)) {
                throw IllegalStateException("Invalid KyberSwap $label build calldata")
            }

            val (nonce, baseGas) = fetchNonceAndGasPrice(ownerAddress, chain).getOrThrow()
            // Force sells pay 20% above the node gas price, so 3 gwei becomes 3.6 gwei. Integer
            // division drops any wei remainder.
            val adjustedGas = if (forceSell) baseGas.multiply(BigInteger.valueOf(120)).divide(BigInteger.valueOf(100)) else baseGas
            // Quoted gas plus 30%, bounded to a sane range
            val gasLimit = (buildData.optString("gas").toBigIntegerOrNull()?.multiply(BigInteger.valueOf(130))?.divide(BigInteger.valueOf(100)) ?: BigInteger.valueOf(360000))
                .coerceIn(BigInteger.valueOf(130000), BigInteger.valueOf(1050000))
            // Gas limit examples: a quoted 200000 becomes 260000; a quoted 50000 becomes 65000 and
            // is raised to 130000; a missing quote uses 360000. The transaction sends zero native
            // value because the tokens move through the allowance.
            val rawHex = manager.signBscTransactionHex(nonce, adjustedGas, gasLimit, txRouter, BigInteger.ZERO, calldata, chainId).getOrThrow()
            // Waits for confirmation before reporting success.
            val txHash = broadcastRawTransaction(rawHex, true, chain).getOrThrow()

            // For native-coin exits, USD is amountOut in wei divided by 10^18, times the native
            // price; 5×10^17 wei at 610 gives 305. Other outputs use the route's own amountOutUsd.
            val amountOut = routeSummary.optString("amountOut").toDoubleOrNull() ?: 0.0
            val outUsd = if (tokenOut.equals(nativeOut, ignoreCase = true)) {
                amountOut / 1e18 * nativePriceUsd
            } else {
                routeSummary.optString("amountOutUsd").toDoubleOrNull() ?: 0.0
            }
            BscSellExecutionResult(txHash, routeLabel, outUsd)
        }

        // Swaps through a router directly, without an aggregator. It encodes the sell amount, a
        // second amount of 1, the path, the wallet as recipient and a deadline 600 seconds from
        // now. The gas limit is a fixed 420000, force sells pay 25% above the node gas price, and
        // the reported USD is 0.0 because no quote is fetched.
        suspend fun tryDirectExit(routerAddr: String, routerName: String, path: List<String>): Result<BscSellExecutionResult> = runCatching {
            val (nonce, baseGas) = fetchNonceAndGasPrice(bscAddress, chainKey).getOrThrow()
            val adjustedGas = if (isForceSell) baseGas.multiply(BigInteger.valueOf(125)).divide(BigInteger.valueOf(100)) else baseGas
            val deadline = (System.currentTimeMillis() / 1000) + 600L
            val calldata = EvmBscCrypto.encodeUniswapV2SwapExactTokensForEthSupportingFeeData(safeAtomicAmount, BigInteger.ONE, path, bscAddress.trim(), deadline)
            val rawHex = walletManager.signBscTransactionHex(nonce, adjustedGas, BigInteger.valueOf(420000), routerAddr, BigInteger.ZERO, calldata, evmChainId).getOrThrow()
            val txHash = broadcastRawTransaction(rawHex, true, chainKey).getOrThrow()
            // The hop count is path size minus one, so a three-address path is labelled 2-Hop.
            BscSellExecutionResult(txHash, "$routerName (${path.size - 1}-Hop Tax-Safe Exit→$nativeSymbol)", 0.0)
        }

        // 1. Cross-Chain Bridge to SOL
        if (!isForceSell) {
            // Normal sells try the SOL bridge first. Force sells skip it here and reach it only
            // after every DEX route has failed.
            tryBridgeToSol()?.let { return@withContext it }
        }

        // 2. Tiered DEX Fanout
        for (tierSlip in slippageAttempts) {
            // Each slippage tier tries an exit to the native coin. A success returns from the
            // whole sell; a failure records lastError and moves to the next tier.
            kyberSwapResult@ run {
                val routeLabel = "KyberSwap $chainLabel→$nativeSymbol ($tierSlip%)"
                val kyberResult = executeKyberSwapPair(kyberSlug, chainLabel, walletManager, bscAddress, chainKey, isForceSell, evmChainId, chainNativePriceUsd, cleanTokenAddress, nativeOut, safeAtomicAmount, tierSlip, routeLabel)
                if (kyberResult.isSuccess) return@withContext kyberResult
                lastError = kyberResult.exceptionOrNull()
            }
        }

        // 3. Stablecoin pivot via KyberSwap
        val stableCoins = if (isBase) {
            listOf(usdcAddress to "USDC")
        } else {
            listOf(
                "0x55d398326f99059fF775485246999027B3197955" to "USDT",
                "0xe9e7CEA3DedcA5984780Bafc599bD69ADd087D56" to "BUSD",
                usdcAddress to "USDC"
            )
        }
        // Stablecoins are tried in list order. If the token being sold is itself one of them, that
        // pair is skipped.
        for ((stableAddress, stableSymbol) in stableCoins) {
            if (cleanTokenAddress.equals(stableAddress, ignoreCase = true)) continue
            // Stablecoin pivots use a fixed slippage: 85% when forced, 35% otherwise.
            val pivotSlip = if (isForceSell) 85 else 35
            val routeLabel = "KyberSwap Force $chainLabel→$stableSymbol"
            val stableResult = executeKyberSwapPair(kyberSlug, chainLabel, walletManager, bscAddress, chainKey, isForceSell, evmChainId, chainNativePriceUsd, cleanTokenAddress, stableAddress, safeAtomicAmount, pivotSlip, routeLabel)
            if (stableResult.isSuccess) return@withContext stableResult
            lastError = stableResult.exceptionOrNull()
        }

        // 4. Pure Uniswap V2 Simple-Hop Exit Routes
        val directRouters = if (isBase) {
            listOf(
                Triple("0x4752ba5DBc23f44D87826276BF6Fd6b1C372aD24", "UniswapV2 Base", listOf(
                    listOf(cleanTokenAddress, "0x4200000000000000000000000000000000000006"),
                    listOf(cleanTokenAddress, usdcAddress, "0x4200000000000000000000000000000000000006")
                )),
                Triple("0x327Df1E6de05895d2ab08513aaDD9313Fe505d86", "BaseSwapV2", listOf(
                    listOf(cleanTokenAddress, "0x4200000000000000000000000000000000000006"),
                    listOf(cleanTokenAddress, usdcAddress, "0x4200000000000000000000000000000000000006")
                ))
            )
        } else {
            listOf(
                Triple("0x10ED43C718714eb63d5aA57B78B54704E256024E", "PancakeSwapV2 Force", listOf(
                    listOf(cleanTokenAddress, "0xbb4CdB9CBd36B01bD1cBaEBF2De08d9173bc095c"), // Token -> WBNB
                    listOf(cleanTokenAddress, bscUsdtAddress, "0xbb4CdB9CBd36B01bD1cBaEBF2De08d9173bc095c"), // Token -> USDT -> WBNB
                    listOf(cleanTokenAddress, usdcAddress, "0xbb4CdB9CBd36B01bD1cBaEBF2De08d9173bc095c") // Token -> USDC -> WBNB
                ))
            )
        }

        // Each router needs its own allowance. If approval fails, the whole router is skipped and
        // its error kept. Paths run from the direct pair to the two-hop routes.
        for ((routerAddr, routerName, paths) in directRouters) {
            val allowanceResult = ensureBep20Allowance(walletManager, bscAddress, cleanTokenAddress, routerAddr, safeAtomicAmount, chainKey)
            if (allowanceResult.isFailure) {
                lastError = allowanceResult.exceptionOrNull()
                continue
            }
            for (path in paths) {
                val directResult = tryDirectExit(routerAddr, routerName, path)
                if (directResult.isSuccess) return@withContext directResult
                lastError = directResult.exceptionOrNull()
            }
        }

        // 5. Forced sells try the SOL bridge as the last resort
        if (isForceSell) {
            // The only point where a force sell tries the bridge.
            tryBridgeToSol()?.let { return@withContext it }
        }

        // Reached only when every route failed. lastError is whichever attempt ran last.
        Result.failure(IllegalStateException("$chainLabel force-sell failed across all routes: ${lastError?.localizedMessage ?: "No exit route"}"))
    }


    // Signs an EVM tx request after checking that the native balance covers value plus gas, then broadcasts it.
    private suspend fun signAndSendBscTxRequest(
        walletManager: SolanaDevWalletManager,
        fromBscAddress: String,
        txObj: JSONObject,
        chainKey: String = "bsc"
    ): Result<String> {
        val chain = chainLabel(chainKey)
        val nativeSym = if (isBaseChain(chainKey)) "Base ETH" else "BNB"
        val evmChainId = EvmBscCrypto.resolveEvmChainId(chainKey)
        // The fields come from a LI.FI transactionRequest or a deBridge tx object. Blank data
        // becomes 0x, and a missing value becomes 0.
        val toAddr = txObj.optString("to").trim()
        val data = txObj.optString("data").ifBlank { "0x" }
        val valHex = txObj.optString("value", "0")
        val valueWei = parseFlexibleBigInteger(valHex)
        // The gas limit prefers gasLimit, then gas, then 350000, in hex or decimal, clamped to
        // 100000..1200000. For example, 0x30d40 is 200000 and stays, while 0 or an unparsable
        // value becomes 100000.
        val gasLimit = parseFlexibleBigInteger(txObj.optString("gasLimit", txObj.optString("gas", "350000")))
            .coerceIn(BigInteger.valueOf(100_000), BigInteger.valueOf(1_200_000))
        val suggestedGasPrice = parseFlexibleBigInteger(txObj.optString("gasPrice", "0"))

        val noncePairRes = fetchNonceAndGasPrice(fromBscAddress, chainKey)
        noncePairRes.onFailure { return Result.failure(it) }
        val (nonce, rpcGasPrice) = noncePairRes.getOrThrow()

        // Uses the higher of the quoted and node gas prices, so a low quote never pushes the price
        // under the node's suggestion.
        val gasPrice = if (suggestedGasPrice > rpcGasPrice) suggestedGasPrice else rpcGasPrice
        // Example: 3 gwei × 350000 = 1.05×10^15 wei, or 0.00105 coin, plus any value sent. A
        // failed balance read counts as 0.0, so the check fails whenever anything is needed.
        val neededWei = gasPrice.multiply(gasLimit).add(valueWei)
        val neededEth = BigDecimal(neededWei).divide(WEI_DIVISOR_18).toDouble()
        val balanceEth = fetchNativeEvmBalance(fromBscAddress, chainKey).getOrDefault(0.0)
        if (balanceEth < neededEth) {
            return Result.failure(
                IllegalStateException(
                    "Need ~${String.format(Locale.US, "%.5f", neededEth)} $nativeSym on $chain for exit swap + gas " +
                        "(wallet has ${String.format(Locale.US, "%.5f", balanceEth)} $nativeSym)."
                )
            )
        }

        val signedHexRes = walletManager.signBscTransactionHex(
            nonce,
            gasPrice,
            gasLimit,
            toAddr,
            valueWei,
            data,
            evmChainId
        )
        // Signing and broadcast errors come back as failed Results rather than exceptions. The
        // broadcast waits for confirmation.
        val signedHex = signedHexRes.getOrElse { return Result.failure(it) }
        return broadcastRawTransaction(signedHex, waitForConfirmation = true, chainKey = chainKey)
    }
    /**
     * Builds a LI.FI quote URL. Every field except slippage is URL-encoded; slippage is written as
     * Kotlin prints the Double, such as 0.05.
     */
    internal fun buildLifiQuoteUrl(
        fromChain: String,
        toChain: String,
        fromToken: String,
        toToken: String,
        fromAmount: String,
        fromAddress: String,
        toAddress: String,
        slippageDecimal: Double
    ): String {
        return "https://li.quest/v1/quote?" +
            "fromChain=${enc(fromChain)}" +
            "&toChain=${enc(toChain)}" +
            "&fromToken=${enc(fromToken)}" +
            "&toToken=${enc(toToken)}" +
            "&fromAmount=${enc(fromAmount)}" +
            "&fromAddress=${enc(fromAddress)}" +
            "&toAddress=${enc(toAddress)}" +
            "&slippage=$slippageDecimal"
    }

    /**
     * Builds a deBridge DLN create-tx URL. The output amount is always auto and operating expenses
     * are always prepended; the other fields come from the caller, URL-encoded.
     */
    internal fun buildDeBridgeCreateTxUrl(
        srcChainId: String,
        dstChainId: String,
        srcTokenIn: String,
        dstTokenOut: String,
        amountIn: String,
        recipient: String,
        srcAuthority: String,
        dstAuthority: String
    ): String {
        return "https://dln.debridge.finance/v1.0/dln/order/create-tx?" +
            "srcChainId=${enc(srcChainId)}" +
            "&srcChainTokenIn=${enc(srcTokenIn)}" +
            "&srcChainTokenInAmount=${enc(amountIn)}" +
            "&dstChainId=${enc(dstChainId)}" +
            "&dstChainTokenOut=${enc(dstTokenOut)}" +
            "&dstChainTokenOutAmount=auto" +
            "&dstChainTokenOutRecipient=${enc(recipient)}" +
            "&srcChainOrderAuthorityAddress=${enc(srcAuthority)}" +
            "&dstChainOrderAuthorityAddress=${enc(dstAuthority)}" +
            "&prependOperatingExpenses=true"
    }

    /**
     * Uses HTML form encoding, so a space becomes + rather than %20.
     */
    internal fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")

    /**
     * Parses a 0x hex quantity. Empty or invalid text gives 0 instead of throwing: 0x1a gives 26,
     * and 0xzz gives 0.
     */
    internal fun hexQuantityToBigInteger(hex: String): BigInteger {
        val cleaned = hex.trim().removePrefix("0x").removePrefix("0X")
        if (cleaned.isBlank()) return BigInteger.ZERO
        return cleaned.toBigIntegerOrNull(16) ?: BigInteger.ZERO
    }

    /**
     * Accepts hex with a 0x prefix or plain decimal. Anything else, blank included, becomes 0.
     */
    private fun parseFlexibleBigInteger(raw: String): BigInteger {
        val cleaned = raw.trim()
        if (cleaned.isBlank()) return BigInteger.ZERO
        return if (cleaned.startsWith("0x", ignoreCase = true)) {
            hexQuantityToBigInteger(cleaned)
        } else {
            cleaned.toBigIntegerOrNull() ?: BigInteger.ZERO
        }
    }

    /**
     * Sends a JSON-RPC POST and parses the body. An HTTP error with an empty body throws. An HTTP
     * error with a body is still parsed, so a JSON-RPC error object reaches the caller. A non-JSON
     * body throws JSONException.
     */
    internal fun postRpc(url: String, bodyJson: JSONObject): JSONObject {
        val body = bodyJson.toString().toRequestBody(JSON_MEDIA)
        val req  = Request.Builder()
            .url(url)
            .post(body)
            .header("Content-Type", "application/json")
            .build()
        // use closes the response even when parsing or the error check throws.
        client.newCall(req).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            if (!resp.isSuccessful && raw.isBlank()) error("EVM RPC HTTP ${resp.code}")
            return JSONObject(raw)
        }
    }

    /**
     * Sends a GET and returns the raw body. A non-2xx status throws with the body's message field
     * when it is JSON and has one, otherwise HTTP code plus host, such as HTTP 429 from li.quest.
     */
    internal fun getUrl(url: String): String {
        val req = Request.Builder()
            .url(url)
            .get()
            .header("Accept", "application/json")
            .build()
        client.newCall(req).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                val snip = runCatching { JSONObject(raw).optString("message") }.getOrNull().orEmpty()
                val host = url.substringAfter("://").substringBefore("/")
                error(if (snip.isNotBlank()) snip else "HTTP ${resp.code} from $host")
            }
            return raw
        }
    }

    /**
     * Handles errors the same way as getUrl, but for JSON POST requests.
     */
    internal fun postJson(url: String, bodyJson: JSONObject): String {
        val body = bodyJson.toString().toRequestBody(JSON_MEDIA)
        val req  = Request.Builder()
            .url(url)
            .post(body)
            .header("Content-Type", "application/json")
            .build()
        client.newCall(req).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                val snip = runCatching { JSONObject(raw).optString("message") }.getOrNull().orEmpty()
                val host = url.substringAfter("://").substringBefore("/")
                error(if (snip.isNotBlank()) snip else "HTTP ${resp.code} from $host")
            }
            return raw
        }
    }

    // The zero address as token stands for the chain's native gas coin.
    suspend fun bridgeSolToNativeBnbGas(
        walletManager: SolanaDevWalletManager,
        fromSolAddress: String,
        toBscAddress: String,
        solAmount: Double,
        solanaRpcRepo: SolanaRpcRepository
    ): Result<BscBuyExecutionResult> {
        val gasStubNative = "0x0000000000000000000000000000000000000000"
        // Calls buyBscTokenWithSol on BSC with 5% slippage, so it inherits the LI.FI-then-deBridge
        // order and the lamport floor.
        return buyBscTokenWithSol(
            walletManager = walletManager,
            fromSolAddress = fromSolAddress,
            toBscAddress = toBscAddress,
            toBscTokenAddress = gasStubNative,
            solAmount = solAmount,
            slippagePct = 5,
            solanaRpcRepo = solanaRpcRepo,
            chainKey = "bsc"
        )
    }

    /**
     * The Base twin of the method above, with the same fixed 5% slippage.
     */
    suspend fun bridgeSolToNativeBaseEthGas(
        walletManager: SolanaDevWalletManager,
        fromSolAddress: String,
        toBaseAddress: String,
        solAmount: Double,
        solanaRpcRepo: SolanaRpcRepository
    ): Result<BscBuyExecutionResult> {
        val gasStubNative = "0x0000000000000000000000000000000000000000"
        return buyBscTokenWithSol(
            walletManager = walletManager,
            fromSolAddress = fromSolAddress,
            toBscAddress = toBaseAddress,
            toBscTokenAddress = gasStubNative,
            solAmount = solAmount,
            slippagePct = 5,
            solanaRpcRepo = solanaRpcRepo,
            chainKey = "base"
        )
    }

    /** Parse ERC-20 `Transfer` entrata per [recipientAddress] da un tx già confermato (es. bridge destinazione). */
    suspend fun fetchErc20TransfersFromTxReceipt(
        destTxHash: String,
        recipientAddress: String,
        chainKey: String = "bsc"
    ): List<String> = withContext(Dispatchers.IO) {
        // Delegates to fetchErc20TransfersFromTxReceiptBody on the IO dispatcher.
        fetchErc20TransfersFromTxReceiptBody(destTxHash, recipientAddress, chainKey)
    }

    /**
     * Runs discoverBep20TokenAddresses on IO, passing this repository along.
     */
    suspend fun discoverWalletBep20TokenAddresses(bscAddress: String, chainKey: String = "bsc"): List<String> =
        withContext(Dispatchers.IO) { discoverBep20TokenAddresses(bscAddress, this@BscRpcRepository, chainKey) }

    /**
     * Runs fetchEvmTokenLiveQuotesBody on IO with the given addresses.
     */
    suspend fun fetchEvmTokenLiveQuotes(tokenAddresses: List<String>): Map<String, Pair<String, Double>> =
        withContext(Dispatchers.IO) { fetchEvmTokenLiveQuotesBody(tokenAddresses) }

    /**
     * The native coin kept aside for gas: 0.00025 on Base and 0.002 on BSC, the same values as the
     * companion constants.
     */
    fun minGasReserveNative(chainKey: String): Double =
        if (isBaseChain(chainKey)) 0.00025 else 0.002


    // Makes sure the EVM wallet holds enough native gas on the destination chain. If it doesn't,
    // SOL is bridged into native gas and the balance is polled until it arrives.
    suspend fun ensureDestinationGasReady(
        walletManager: SolanaDevWalletManager,
        fromSolAddress: String,
        evmAddress: String,
        chainKey: String,
        solPriceUsd: Double,
        availableSolForRefuel: Double,
        solanaRpcRepo: SolanaRpcRepository
    ): Result<Double> = withContext(Dispatchers.IO) {
        // Returns the gas balance on success. A balance read failure is an error rather than zero,
        // so no refuel starts on an unknown balance.
        val label = chainLabel(chainKey)
        val minGas = minGasReserveNative(chainKey)

        val balanceResult = fetchNativeEvmBalance(evmAddress, chainKey)
        val balanceError = balanceResult.exceptionOrNull()
        if (balanceError != null) {
            return@withContext Result.failure(
                IllegalStateException("Unable to verify $label native gas balance: ${balanceError.localizedMessage}")
            )
        }
        val currentGas = balanceResult.getOrThrow()
        // Already at or above the reserve, so nothing is bridged.
        if (currentGas >= minGas) {
            return@withContext Result.success(currentGas)
        }

        // Converts a USD refuel budget to SOL and clamps it to 0.012..0.06. At 200 USD per SOL,
        // BSC needs 0.0125 SOL, and Base gets 0.009 raised to 0.012. A SOL price of 10 or less is
        // replaced by 150.
        val refuelUsd = if (isBaseChain(chainKey)) 1.8 else 2.5
        val safeSolPrice = if (solPriceUsd > 10.0) solPriceUsd else 150.0
        val refuelSol = (refuelUsd / safeSolPrice).coerceIn(0.012, 0.06)
        // The refuel is refused when the caller's spare SOL is below the computed amount.
        if (availableSolForRefuel < refuelSol) {
            val gasText = String.format(Locale.US, "%.5f", currentGas)
            val reserveText = String.format(Locale.US, "%.4f", availableSolForRefuel)
            val refuelText = String.format(Locale.US, "%.4f", refuelSol)
            return@withContext Result.failure(
                IllegalStateException(
                    "$label Gas Guard: Wallet has $gasText native gas (< required $minGas) and SOL reserve " +
                        "($reserveText SOL) is too low to auto-refuel $refuelText SOL gas."
                )
            )
        }

        val bridgeRes = if (isBaseChain(chainKey)) {
            bridgeSolToNativeBaseEthGas(walletManager, fromSolAddress, evmAddress, refuelSol, solanaRpcRepo)
        } else {
            bridgeSolToNativeBnbGas(walletManager, fromSolAddress, evmAddress, refuelSol, solanaRpcRepo)
        }
        // A bridge failure is wrapped with the chain label and its reason.
        if (bridgeRes.isFailure) {
            val reason = bridgeRes.exceptionOrNull()?.localizedMessage ?: "No route"
            return@withContext Result.failure(
                IllegalStateException("$label Auto-Gas Refuel bridge failed: $reason")
            )
        }

        // Poll every 3 s for up to 65 s until the bridged gas shows up on-chain.
        val deadline = System.currentTimeMillis() + 65000L
        while (System.currentTimeMillis() < deadline) {
            delay(3000L)
            // A failed read while polling counts as no gas yet.
            val arrivedGas = fetchNativeEvmBalance(evmAddress, chainKey).getOrNull() ?: 0.0
            if (arrivedGas >= minGas) {
                return@withContext Result.success(arrivedGas)
            }
        }

        // Timing out is a failure even though the bridge transaction was sent. The message
        // includes the first 10 characters of its signature.
        val txPrefix = bridgeRes.getOrNull()?.txSignature?.take(10)
        Result.failure(
            IllegalStateException(
                "$label Auto-Gas Refuel tx $txPrefix... sent, waiting for on-chain arrival before buying."
            )
        )
    }

    // The swap flow that buys an EVM token with native gas: it checks inputs, reserves gas, builds
    // and signs a KyberSwap route, broadcasts it and reports the outcome.
    suspend fun buyEvmTokenWithNativeGas(
        walletManager: SolanaDevWalletManager?,
        evmAddress: String,
        tokenAddressHex: String,
        spendNativeAmount: Double,
        slippagePct: Int,
        chainKey: String
    ): Result<BscBuyExecutionResult> = withContext(Dispatchers.IO) {
        val label = chainLabel(chainKey)
        val slug = kyberChainSlug(chainKey)
        val evmChainId = EvmBscCrypto.resolveEvmChainId(chainKey)
        val nativeSym = if (isBaseChain(chainKey)) "ETH" else "BNB"
        val minReserve = minGasReserveNative(chainKey)

        // Invalid input fails before any RPC call.
        if (walletManager == null ||
            !EvmBscCrypto.isValidEvmAddress(evmAddress) ||
            !EvmBscCrypto.isValidEvmAddress(tokenAddressHex)
        ) {
            return@withContext Result.failure(
                IllegalArgumentException("Valid $label wallet and token contract required.")
            )
        }

        // The reserve is never spent. With a balance of 0.05 BNB and a 0.002 reserve, a request
        // for 0.1 spends 0.048, and a request for 0.01 spends 0.01.
        val balanceResult = fetchNativeEvmBalance(evmAddress, chainKey)
        balanceResult.exceptionOrNull()?.let { return@withContext Result.failure(it) }
        val nativeBal = balanceResult.getOrThrow()
        val maxSpendable = (nativeBal - minReserve).coerceAtLeast(0.0)
        val actualSpend = minOf(spendNativeAmount, maxSpendable)

        // Spends of 0.0001 native coin or less are refused.
        if (actualSpend <= 0.0001) {
            return@withContext Result.failure(
                IllegalStateException(
                    "Insufficient spendable $nativeSym on $label above locked $minReserve $nativeSym gas reserve."
                )
            )
        }

        // Converted to wei from the double's decimal text. toBigInteger drops any fractional wei.
        val spendWei = BigDecimal.valueOf(actualSpend).multiply(WEI_DIVISOR_18).toBigInteger()
        if (spendWei <= BigInteger.ZERO) {
            return@withContext Result.failure(IllegalArgumentException("Spend amount must be positive."))
        }

        // Any exception inside becomes a failed Result. The native coin goes to the router as the
        // transaction value, and no allowance step runs here.
        runCatching {
            val nativeIn = "0xEeeeeEeeeEeEeeEeEeEeeEEEeeeeEeeeeeeeEEeE"
            val encodedOut = URLEncoder.encode(tokenAddressHex.trim(), "UTF-8")
            val routesUrl =
                "https://aggregator-api.kyberswap.com/$slug/api/v1/routes" +
                    "?tokenIn=$nativeIn&tokenOut=$encodedOut&amountIn=$spendWei"
            val routeRoot = JSONObject(getUrl(routesUrl))
            val routeData = routeRoot.optJSONObject("data")
                ?: error("KyberSwap $label buy route unavailable")
            val routeSummary = routeData.optJSONObject("routeSummary")
                ?: error("KyberSwap missing routeSummary")
            val routerAddress = routeData.optString("routerAddress").trim()

            val buildBody = JSONObject().apply {
                put("routeSummary", routeSummary)
                put("sender", evmAddress.trim())
                put("recipient", evmAddress.trim())
                // Slippage is clamped to 2..25 percent and sent in basis points, so 10 becomes
                // 1000.
                put("slippageTolerance", slippagePct.coerceIn(2, 25) * 100)
            }
            val buildRoot = JSONObject(
                postJson("https://aggregator-api.kyberswap.com/$slug/api/v1/route/build", buildBody)
            )
            val buildData = buildRoot.optJSONObject("data") ?: error("KyberSwap native buy build failed")
            val calldata = buildData.optString("data").trim()
            // The router from the build step is preferred, else the one from the route. A blank or
            // invalid result aborts.
            val routerTarget = buildData.optString("routerAddress").ifBlank { routerAddress }.trim()
            if (calldata.isBlank() || !EvmBscCrypto.isValidEvmAddress(routerTarget)) {
                error("Invalid KyberSwap $label native buy calldata")
            }

            val (nonce, gasPrice) = fetchNonceAndGasPrice(evmAddress, chainKey).getOrThrow()
            val gasEstimate = buildData.optString("gas").toBigIntegerOrNull()
            // The gas limit is the quoted gas plus 30%, defaulting to 340000, clamped to
            // 140000..950000. For example, a quoted 400000 becomes 520000.
            val gasLimit = (gasEstimate?.multiply(BigInteger.valueOf(130))?.divide(BigInteger.valueOf(100))
                ?: BigInteger.valueOf(340_000L)).coerceIn(BigInteger.valueOf(140_000L), BigInteger.valueOf(950_000L))

            val signedHex = walletManager.signBscTransactionHex(
                nonce,
                gasPrice,
                gasLimit,
                routerTarget,
                spendWei,
                calldata,
                evmChainId
            ).getOrThrow()
            // Confirmation is awaited before decimals are read for the output amount.
            val txHash = broadcastRawTransaction(signedHex, true, chainKey).getOrThrow()
            // Decimals fall back to 18 on failure, then are clamped to 0..18. The output is the
            // route's quoted amountOut, not a measured balance.
            val decimals = fetchBep20Decimals(tokenAddressHex, chainKey).coerceIn(0, 18)
            val raw = routeSummary.optString("amountOut").toDoubleOrNull() ?: 0.0
            // The fee reported for this route is a fixed 0.04 USD on Base or 0.09 on BSC.
            BscBuyExecutionResult(
                txHash,
                "KyberSwap Native $nativeSym→${label} (Gas Reserve Locked)",
                raw / 10.0.pow(decimals),
                if (isBaseChain(chainKey)) 0.04 else 0.09
            )
        }
    }


    // The BSC and Base bridge calls and the BEP-20 arrival poll.
    /**
     * Polls the BEP-20 balance of [tokenAddressHex] (0x token contract) held by
     * [ownerAddressHex] until it exceeds [preBuyAtomic] or [timeoutMs] passes.
     * Returns the latest raw balance in atomic units. RPC errors are logged and
     * polling goes on.
     *
     * @param preBuyAtomic Balance taken before the buy transaction was sent.
     */
    suspend fun pollBep20ArrivalAtomic(
        ownerAddressHex: String,
        tokenAddressHex: String,
        preBuyAtomic: BigInteger,
        chainKey: String = "bsc",
        timeoutMs: Long = 55_000L,
    ): BigInteger = withContext(Dispatchers.IO) {
        val deadline = System.currentTimeMillis() + timeoutMs
        var lastBalance = BigInteger.ZERO
        // Both addresses must be exactly 40 hex characters after removing 0x. Otherwise 0 is
        // returned with no RPC call.
        val ownerHex40 = ownerAddressHex.removePrefix("0x").removePrefix("0X").lowercase()
        val tokenHex40 = tokenAddressHex.removePrefix("0x").removePrefix("0X").lowercase()
        if (ownerHex40.length != 40 || tokenHex40.length != 40) return@withContext BigInteger.ZERO

        val paddedOwner = ("0".repeat(24)) + ownerHex40
        // The call data is a fixed 8-hex-digit prefix followed by the owner address, left-padded
        // with 24 zeros to 64 hex digits.
        val data = "0x70a08231" + paddedOwner

        while (System.currentTimeMillis() < deadline) {
            try {
                val balanceHex = ethCall(tokenHex40, data, chainKey)
                // The hex result is parsed as unsigned. A non-hex reply throws and is handled like
                // an RPC error.
                val balance = balanceHex.removePrefix("0x").let { if (it.isBlank()) BigInteger.ZERO else BigInteger(it, 16) }
                // lastBalance only ever rises. If the owner already held preBuyAtomic, the first
                // read sets lastBalance without returning, so only a later rise ends the wait. For
                // example, with preBuy 500, reads of 500, 500 and 800 return 800.
                if (balance > lastBalance) {
                    lastBalance = balance
                    android.util.Log.i(
                        "BscRpcRepository",
                        "📊 BEP-20 arrival detected on ${chainLabel(chainKey)}: $ownerAddressHex held $balance atomic of $tokenAddressHex (prebuy=$preBuyAtomic)"
                    )
                    // Return as soon as the balance is above the pre-buy snapshot.
                    if (lastBalance > preBuyAtomic) return@withContext lastBalance
                }
            } catch (e: Exception) {
                android.util.Log.d("BscRpcRepository", "${chainLabel(chainKey)} balance poll transient error: ${e.message}")
            }
            // Polls roughly every 450 ms, plus the time each call takes.
            kotlinx.coroutines.delay(450L)
        }
        // Timed out: probe the chain's known fallback tokens and log any balance they hold.
        val fallbacks = if (isBaseChain(chainKey)) BASE_FALLBACK_RECOVERY_TOKENS else BSC_FALLBACK_RECOVERY_TOKENS
        // Fallback probes reuse the owner's call data against each listed token and only log. They
        // never change the return value.
        for ((fallbackAddr, fallbackName) in fallbacks) {
            try {
                val fbHex40 = fallbackAddr.removePrefix("0x").removePrefix("0X").lowercase()
                if (fbHex40.length != 40 || fbHex40 == tokenHex40) continue
                val fbRaw = ethCall(fbHex40, data, chainKey)
                val fbBal = fbRaw.removePrefix("0x").let { if (it.isBlank()) BigInteger.ZERO else BigInteger(it, 16) }
                if (fbBal > BigInteger.ZERO) {
                    android.util.Log.i(
                        "BscRpcRepository",
                        "🪂 Fallback recovery hit on ${chainLabel(chainKey)}: $ownerAddressHex holds $fbBal atomic of $fallbackName ($fallbackAddr)"
                    )
                }
            } catch (e: Exception) {
                android.util.Log.d("BscRpcRepository", "Fallback probe $fallbackName failed: ${e.message}")
            }
        }
        // On timeout, returns the highest balance seen. That may equal or fall below preBuyAtomic,
        // or be 0 if no read succeeded, so callers must compare against their snapshot.
        lastBalance
    }

    /**
     * Bridges the chain's native gas token (ETH on Base, BNB otherwise) to SOL via LI.FI.
     * `chainKey` selects the source chain.
     */
    suspend fun bridgeNativeEvmGasToSol(
        walletManager: SolanaDevWalletManager?,
        evmAddress: String,
        solAddress: String,
        nativeAmountWei: BigInteger,
        chainKey: String = "bsc",
    ): Result<BscSellExecutionResult> = withContext(Dispatchers.IO) {
        val chainName = chainLabel(chainKey)
        val fromChainIdStr = chainNumericIdStr(chainKey)
        val nativeSymbol = if (isBaseChain(chainKey)) "ETH" else "BNB"

        // Both wallets and a positive amount are required before any quote is fetched.
        if (walletManager == null || !EvmBscCrypto.isValidEvmAddress(evmAddress) || solAddress.isBlank()) {
            return@withContext Result.failure(IllegalStateException("Valid $chainName & Solana wallets required."))
        }
        if (nativeAmountWei <= BigInteger.ZERO) {
            return@withContext Result.failure(IllegalArgumentException("$nativeSymbol amount must be positive."))
        }
        // The native coin goes as the zero-address source token, with 5% slippage and no approval
        // step. signAndSendBscTxRequest checks that the balance covers value plus gas.
        try {
            val amountStr = nativeAmountWei.toString()
            val url = buildLifiQuoteUrl(
                fromChain = fromChainIdStr,
                toChain = "SOL",
                fromToken = "0x0000000000000000000000000000000000000000",
                toToken = "11111111111111111111111111111111",
                fromAmount = amountStr,
                fromAddress = evmAddress.trim(),
                toAddress = solAddress.trim(),
                slippageDecimal = 0.05
            )
            val responseStr = getUrl(url)
            val obj = JSONObject(responseStr)
            val txReq = obj.optJSONObject("transactionRequest")
                ?: return@withContext Result.failure(IllegalStateException("LI.FI $nativeSymbol→SOL quote missing transactionRequest"))
            val txHash = signAndSendBscTxRequest(walletManager, evmAddress, txReq, chainKey).getOrThrow()
            val estimate = obj.optJSONObject("estimate")
            val outUsd = estimate?.optString("toAmountUSD")?.toDoubleOrNull() ?: 0.0
            Result.success(BscSellExecutionResult(txHash, "LI.FI Native $nativeSymbol→SOL Bridge", outUsd))
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /** Bridges BNB on BSC to SOL. */
    suspend fun bridgeNativeBnbToSol(walletManager: SolanaDevWalletManager, bscAddress: String, solAddress: String, bnbAmountWei: BigInteger): Result<BscSellExecutionResult> =
        bridgeNativeEvmGasToSol(walletManager, bscAddress, solAddress, bnbAmountWei, "bsc")
}
