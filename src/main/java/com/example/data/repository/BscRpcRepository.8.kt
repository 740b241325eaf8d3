package com.example.data.repository

import com.example.data.wallet.SolanaDevWalletManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class BscRpcRepository {

    companion object {
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
    }

    private fun postRpc(url: String, bodyJson: JSONObject): JSONObject {
        val body = bodyJson.toString().toRequestBody(JSON_MEDIA)
        val req  = Request.Builder()
            .url(url)
            .post(body)
            .header("Content-Type", "application/json")
            .build()
        // use closes the response even when error() throws inside the block.
        client.newCall(req).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            // A non-2xx reply with a body is not treated as a failure: the body is parsed and
            // returned, so JSON-RPC error objects reach the caller. It throws here only when the
            // body is also blank. A non-JSON body makes JSONObject throw instead.
            if (!resp.isSuccessful && raw.isBlank()) error("EVM RPC HTTP ${resp.code}")
            return JSONObject(raw)
        }
    }

    private fun getUrl(url: String): String {
        val req = Request.Builder()
            .url(url)
            .get()
            .header("Accept", "application/json")
            .build()
        client.newCall(req).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                // runCatching covers error bodies that are not JSON. A blank or absent "message"
                // falls back to the generic text below.
                val snip = runCatching { JSONObject(raw).optString("message") }.getOrNull().orEmpty()
                val host = url.substringAfter("://").substringBefore("/")
                error(if (snip.isNotBlank()) snip else "HTTP ${resp.code} from $host")
            }
            // On success the body is returned as-is and may be empty. Callers parse it themselves.
            return raw
        }
    }

    private fun postJson(url: String, bodyJson: JSONObject): String {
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
    suspend fun bridgeSolToNativeBnbGas_hUnOzRk(
        walletManager: SolanaDevWalletManager,
        fromSolAddress: String,
        toBscAddress: String,
        solAmount: Double,
        solanaRpcRepo: SolanaRpcRepository
    ): Result<BscBuyExecutionResult> {
        val gasStubNative = "0x0000000000000000000000000000000000000000"
        // Slippage is fixed at 5 for gas top-ups. This and the Base variant differ only in
        // chainKey.
        return buyBscTokenWithSol_tZkwj4A(
            walletManager = walletManager,
            fromSolAddress = fromSolAddress,
            toBscAddress = toBscAddress,
            tokenAddress = gasStubNative,
            solAmount = solAmount,
            slippage = 5,
            solanaRpcRepo = solanaRpcRepo,
            chainKey = "bsc"
        )
    }

    suspend fun bridgeSolToNativeBaseEthGas_hUnOzRk(
        walletManager: SolanaDevWalletManager,
        fromSolAddress: String,
        toBaseAddress: String,
        solAmount: Double,
        solanaRpcRepo: SolanaRpcRepository
    ): Result<BscBuyExecutionResult> {
        val gasStubNative = "0x0000000000000000000000000000000000000000"
        return buyBscTokenWithSol_tZkwj4A(
            walletManager = walletManager,
            fromSolAddress = fromSolAddress,
            toBscAddress = toBaseAddress,
            tokenAddress = gasStubNative,
            solAmount = solAmount,
            slippage = 5,
            solanaRpcRepo = solanaRpcRepo,
            chainKey = "base"
        )
    }

    /**
     * @param toChainId destination EVM chain id string (`"56"` for BSC)
     */
    suspend fun queryBridgeOrderStatus(txHash: String, toChainId: String = "56"): BridgeOrderStatus =
        withContext(Dispatchers.IO) { queryBridgeOrderStatusIn(txHash, this@BscRpcRepository, toChainId) }

    /** Parse ERC-20 `Transfer` entrata per [recipientAddress] da un tx già confermato (es. bridge destinazione). */
    suspend fun fetchErc20TransfersFromTxReceipt(
        destTxHash: String,
        recipientAddress: String,
        chainKey: String = "bsc"
    ): List<String> = withContext(Dispatchers.IO) {
        fetchErc20TransfersIn(destTxHash, recipientAddress, this@BscRpcRepository, chainKey)
    }

    /**
     * The blocking OkHttp execute calls stay on Dispatchers.IO, off the caller's thread.
     */
    suspend fun discoverWalletBep20TokenAddresses(bscAddress: String, chainKey: String = "bsc"): List<String> =
        withContext(Dispatchers.IO) { discoverBep20TokenAddressesIn(bscAddress, this@BscRpcRepository, chainKey) }

    suspend fun fetchEvmTokenLiveQuotes(tokenAddresses: List<String>): Map<String, Pair<String, Double>> =
        withContext(Dispatchers.IO) { fetchEvmTokenLiveQuotesIn(tokenAddresses, this@BscRpcRepository) }

    /**
     * Any key for which isBaseChain is false, including an unknown one, gets the 0.002 reserve.
     */
    fun minGasReserveNative(chainKey: String): Double =
        if (isBaseChain(chainKey)) 0.00025 else 0.002

}
