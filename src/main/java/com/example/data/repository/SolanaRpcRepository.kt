/*
 * Talks to Solana mainnet over JSON-RPC. It reads SOL and SPL token balances, mint decimals,
 * signatures and per-transaction SOL changes, and it builds, signs and broadcasts simple transfer
 * and CloseAccount transactions. Every request goes through postRpc on one shared OkHttp client,
 * and most calls walk the list from orderedEndpoints, moving to the next endpoint when one fails.
 * Endpoint ranking is shared state: fastestEndpointUrl pins a preferred endpoint, and
 * slowEndpointPenalties pushes an endpoint to the back for 45 seconds. Balance reads and health
 * probes update both. Transactions are encoded by hand as message bytes, signed by
 * SolanaDevWalletManager, prefixed with one signature and sent as base64.
 */
package com.example.data.repository

import com.example.data.wallet.SolanaDevWalletManager
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no per-wallet state. Only the endpoint ranking and the mint-decimals cache live across
 * calls, kept in a volatile field and concurrent maps so coroutines on different IO threads can
 * share one instance.
 */
class SolanaRpcRepository {
    companion object {
        /**
         * Converts lamports to SOL by division, e.g. 2_500_000_000 lamports gives 2.5 SOL;
         * sendSolFromDevWallet multiplies by it to go the other way.
         */
        const val LAMPORTS_PER_SOL = 1_000_000_000L
        const val STANDARD_TX_FEE_LAMPORTS = 5_000L
        // Solana Mainnet RPC endpoints, tried in ranked order with failover
        val RPC_ENDPOINTS = listOf(
            "https://solana-rpc.publicnode.com",
            "https://api.mainnet-beta.solana.com",
            "https://solana.drpc.org"
        )
        /**
         * Media type attached to every request body built in postRpc.
         */
        private val JSON_MEDIA = "application/json".toMediaType()
        /**
         * Mint filter used by unwrapAllWrappedSol; parseTxNetSolDeltaAndMintSold compares against
         * its own copy of the same literal.
         */
        private const val WRAPPED_SOL_MINT = "So11111111111111111111111111111111111111112"

        /**
         * fetchAllSplTokenHoldings and reclaimEmptyTokenAccountRent query these one at a time with
         * a programId filter, so accounts under either program are found.
         */
        val TOKEN_PROGRAM_IDS = listOf(
            "TokenkegQfeZyiNwAJbNbGKPFXCWuBvf9Ss623VQ5DA", // Legacy SPL Token Program
            "TokenzQdBNbLqP5VEhdkAS6EPFLC1PHnBqCXEpPxuEb"  // SPL Token-2022 Program
        )
    }

    /**
     * Endpoint that orderedEndpoints puts first while it is not penalized. Null means no pin; it
     * is set by the first fast balance read or by checkRpcReadinessLatencyMs. Volatile so a write
     * from one IO thread is seen by the others.
     */
    @Volatile
    private var fastestEndpointUrl: String? = null
    /**
     * Maps an endpoint URL to the epoch-millis time until which it counts as slow. Entries are not
     * removed when they expire; they just stop applying once that time passes.
     * checkRpcReadinessLatencyMs removes the entry of the endpoint it picks.
     */
    private val slowEndpointPenalties = ConcurrentHashMap<String, Long>()

    // Cache of token mint decimals to skip repeated network lookups
    internal val mintDecimalsCache = ConcurrentHashMap<String, Int>()

    /**
     * Ranks endpoints by a key: 0 for pinned and not penalized, 1 for not penalized, 2 for
     * penalized. sortedWith is stable, so ties keep the RPC_ENDPOINTS order. Example: if the
     * second endpoint is pinned and the first is penalized for 30 more seconds, the order is
     * second, third, first.
     */
    internal fun orderedEndpoints(): List<String> {
        // Read once, so every comparison in the sort uses the same pin even if another coroutine
        // changes it mid-sort.
        val pinned = fastestEndpointUrl
        val now = System.currentTimeMillis()
        return RPC_ENDPOINTS.sortedWith(
            compareBy<String> { endpoint ->
                val penaltyUntil = slowEndpointPenalties[endpoint] ?: 0L
                when {
                    // A pinned endpoint that is also penalized falls to key 2, not 0.
                    endpoint == pinned && penaltyUntil <= now -> 0
                    penaltyUntil <= now -> 1
                    else -> 2
                }
            }
        )
    }

    /**
     * Penalizes the endpoint for 45 seconds from now and drops the pin if it pointed there, so the
     * next orderedEndpoints call stops putting it first. Calling it again restarts the window
     * rather than adding to it.
     */
    private fun markEndpointSlow(url: String) {
        slowEndpointPenalties[url] = System.currentTimeMillis() + 45_000L
        if (fastestEndpointUrl == url) {
            fastestEndpointUrl = null
        }
    }

    /**
     * Builds a one-line status such as Pinned=host | Penalized=a,b. The pin shows as auto when
     * null, and only penalties that are still in the future are listed.
     */
    fun getRpcDiagnosticsSummary(): String {
        val now = System.currentTimeMillis()
        // Strips the scheme and any path so only the host is shown.
        val pinnedHost = fastestEndpointUrl?.removePrefix("https://")?.substringBefore("/") ?: "auto"
        val penalizedHosts = slowEndpointPenalties
            .filterValues { it > now }
            .keys
            .map { it.removePrefix("https://").substringBefore("/") }
        val penText = if (penalizedHosts.isEmpty()) "none" else penalizedHosts.joinToString(",")
        return "Pinned=$pinnedHost | Penalized=$penText"
    }

    /**
     * Posts one JSON-RPC body to url and returns the parsed response. It blocks the calling
     * thread, and every caller in this class runs on Dispatchers.IO. A non-2xx status throws with
     * a message taken from the body, and a blank body throws. A JSON-RPC error inside a 200
     * response is returned as is, for the caller to check.
     */
    internal fun postRpc(url: String, bodyJson: JSONObject): JSONObject {
        val req = Request.Builder()
            .url(url)
            .post(bodyJson.toString().toRequestBody(JSON_MEDIA))
            .header("Content-Type", "application/json")
            .build()

        // use closes the response, which releases the connection even when one of the throws below
        // fires.
        return client.newCall(req).execute().use { resp ->
            val rawBody = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                // Prefers error.message, then a top-level message. If the body is not JSON or both
                // fields are blank, it falls back to the first 80 characters of the raw body.
                val detail = runCatching {
                    val json = JSONObject(rawBody)
                    json.optJSONObject("error")?.optString("message")?.takeIf { it.isNotBlank() }
                        ?: json.optString("message").takeIf { it.isNotBlank() }
                }.getOrNull() ?: rawBody.take(80)
                // Example: a 429 whose body has error.message "Too many requests" throws "Solana
                // RPC HTTP 429: Too many requests"; an empty detail leaves only the code.
                throw IllegalStateException("Solana RPC HTTP ${resp.code}${if (detail.isNotBlank()) ": $detail" else ""}")
            }
            if (rawBody.isBlank()) {
                throw IllegalStateException("Solana RPC returned empty response")
            }
            // A 200 body that is not JSON makes this constructor throw, and callers catch that
            // through runCatching like any other failure.
            JSONObject(rawBody)
        }
    }
    /**
     * Created on first use and then shared by every request. The short timeouts (3 s to connect, 6
     * s per read or write) bound how long one dead endpoint delays failover.
     */
    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(6, TimeUnit.SECONDS)
            .writeTimeout(6, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Reads the balance at confirmed commitment, trying endpoints in ranked order. A zero from the
     * first endpoint is held back and the next endpoint is asked, so a single node cannot make the
     * wallet look empty on its own. A later positive answer wins, and the endpoint that reported
     * zero is penalized. A failure penalizes that endpoint and the loop moves on. With no positive
     * answer, the held zero is returned; otherwise the last error is returned.
     */
    suspend fun fetchSolBalance(addressBase58: String): Result<Double> = withContext(Dispatchers.IO) {
        var lastError: Throwable? = null
        // URL and value of the first zero reading. It is only kept when there is more than one
        // endpoint to compare against.
        var firstZeroResult: Pair<String, Double>? = null
        val ordered = orderedEndpoints()
        for (url in ordered) {
            val start = System.nanoTime()
            // Any thrown error, including HTTP and JSON errors from postRpc, becomes a failed
            // result, so the loop can move on to the next endpoint.
            val result = runCatching {
                val params = JSONArray()
                    .put(addressBase58)
                    .put(JSONObject().put("commitment", "confirmed"))

                val body = JSONObject().apply {
                    put("jsonrpc", "2.0")
                    put("id", 1)
                    put("method", "getBalance")
                    put("params", params)
                }

                val json = postRpc(url, body)
                val error = json.optJSONObject("error")
                if (error != null) {
                    throw IllegalStateException(error.optString("message", "Solana RPC error"))
                }

                val result = json.optJSONObject("result")
                    ?: throw IllegalStateException("Solana RPC returned missing balance result")
                if (!result.has("value") || result.isNull("value")) {
                    throw IllegalStateException("Solana RPC returned missing balance value")
                }
                // The -1 default makes a non-numeric value fail the negative check below.
                val valueLamports = result.optLong("value", -1L)
                if (valueLamports < 0L) {
                    throw IllegalStateException("Solana RPC returned invalid balance value")
                }
                // Example: 1_500_000 lamports / 1e9 = 0.0015 SOL.
                valueLamports / LAMPORTS_PER_SOL.toDouble()
            }
            val latencyMs = (System.nanoTime() - start) / 1_000_000

            // return@onSuccess leaves only this lambda, while return@withContext ends the whole
            // function; that is how a returned balance stops the endpoint loop.
            result.onSuccess { sol ->
                if (sol <= 0.0) {
                    // The first zero is remembered, and the loop goes on while other endpoints
                    // remain. A second zero, or a zero when only one endpoint exists, falls
                    // through and is returned directly.
                    if (firstZeroResult == null && ordered.size > 1) {
                        firstZeroResult = url to sol
                        return@onSuccess
                    }

                    // An answer slower than 2 s penalizes the endpoint even though its value is
                    // used. A fast endpoint becomes the pin only if none is set.
                    if (latencyMs > 2_000L) {
                        markEndpointSlow(url)
                    } else if (fastestEndpointUrl == null) {
                        fastestEndpointUrl = url
                    }

                    return@withContext Result.success(sol)
                }

                if (latencyMs > 2_000L) {
                    markEndpointSlow(url)
                } else if (fastestEndpointUrl == null) {
                    fastestEndpointUrl = url
                }

                // A positive answer that follows a held zero marks the endpoint that reported zero
                // as slow.
                firstZeroResult?.let { (slowUrl, _) -> markEndpointSlow(slowUrl) }
                return@withContext Result.success(sol)
            }
            // Every failure penalizes the endpoint and keeps the error for the final result.
            result.onFailure {
                markEndpointSlow(url)
                lastError = it
            }
        }

        // Reached when a zero was held and no later endpoint gave a positive balance; the zero is
        // reported as a success.
        firstZeroResult?.let { (_, sol) -> return@withContext Result.success(sol) }

        // Only reached when no endpoint answered. With an empty endpoint list, lastError stays
        // null and the fallback message is used.
        return@withContext Result.failure(lastError ?: IllegalStateException("Unable to reach Solana Mainnet RPC."))
    }

    /**
     * Native SOL transfer: builds and signs a SystemProgram transfer transaction locally,
     * then broadcasts it to the RPC.
     */
    suspend fun sendSolFromDevWallet(
        walletManager: SolanaDevWalletManager,
        fromAddressBase58: String,
        toAddressBase58: String,
        amountSol: Double
    ): Result<String> = withContext(Dispatchers.IO) {
        // Any failing step, from a bad amount to a rejected broadcast, ends up as Result.failure.
        // The blockhash request and the broadcast each go only to the top-ranked endpoint, with no
        // failover.
        runCatching {
            // The cast truncates toward zero: 0.0000000015 SOL gives 1 lamport, and anything below
            // 1e-9 SOL gives 0, which is rejected below.
            val lamports = (amountSol * LAMPORTS_PER_SOL).toLong()
            if (lamports <= 0L) {
                throw IllegalArgumentException("Transfer amount must be greater than zero.")
            }

            // Fetch recent blockhash
            val blockhashRpc = JSONObject().apply {
                put("jsonrpc", "2.0")
                put("id", 3)
                put("method", "getLatestBlockhash")
                put("params", JSONArray().put(JSONObject().put("commitment", "confirmed")))
            }
            // Only the top-ranked endpoint is asked; if it fails, the transfer fails.
            val blockhashJson = postRpc(orderedEndpoints().first(), blockhashRpc)
            val recentBlockhash = blockhashJson.optJSONObject("result")
                ?.optJSONObject("value")
                ?.optString("blockhash")
                ?.takeIf { it.isNotBlank() }
                ?: throw IllegalStateException("Solana RPC returned blank blockhash.")

            // Transaction message layout
            val rawTxBytes = java.io.ByteArrayOutputStream()
            // Collects the final wire bytes: the signature count, the signature, then the message
            // bytes built in rawTxBytes.
            val aggregateSignatures = java.io.ByteArrayOutputStream()

            // 1 signature element
            aggregateSignatures.write(1)

            // Message Header (1 required signature, 0 readonly signed accounts, 1 readonly unsigned account [System Program])
            rawTxBytes.write(1)
            rawTxBytes.write(0)
            rawTxBytes.write(1)

            // 3 accounts: [From, To, System Program]
            rawTxBytes.write(3)
            // base58Decode must yield 32-byte keys. The message has no length prefixes for keys,
            // so any other size would shift every field after it.
            val fromBytes = walletManager.base58Decode(fromAddressBase58)
            val toBytes = walletManager.base58Decode(toAddressBase58)
            val systemBytes = ByteArray(32) // All zeros for System Program ID "11111111111111111111111111111111"
            
            rawTxBytes.write(fromBytes)
            rawTxBytes.write(toBytes)
            rawTxBytes.write(systemBytes)

            // Recent Blockhash
            rawTxBytes.write(walletManager.base58Decode(recentBlockhash))

            // 1 instruction
            rawTxBytes.write(1)
            rawTxBytes.write(2) // Program Id Index: System Program (index 2)

            // Instruction account indices: [0, 1] (From, To)
            rawTxBytes.write(2)
            rawTxBytes.write(0)
            rawTxBytes.write(1)

            // Instruction data: [Transfer discriminator (u32 LE) = 2] + [amount lamports (u64 LE)]
            val instructionData = ByteArray(12)
            // Bytes 0-3 hold the value 2 and bytes 4-11 the lamports, both little-endian. For
            // example, 1_000_000 lamports is written as 40 42 0F 00 00 00 00 00.
            val bbInfo = ByteBuffer.wrap(instructionData).apply { order(ByteOrder.LITTLE_ENDIAN) }
            bbInfo.putInt(2) // Transfer command
            bbInfo.putLong(lamports)

            rawTxBytes.write(12) // Data length: 12 bytes
            rawTxBytes.write(instructionData)

            // This exact buffer is what gets signed; nothing may be added to the message after
            // this point.
            val txDataBuffer = rawTxBytes.toByteArray()

            // Sign the message bytes locally
            val signatureBytes = walletManager.signTransaction(txDataBuffer)
            // A null from the signer stops the transfer before anything is sent.
            if (signatureBytes == null) {
                throw IllegalStateException("Cryptographic signer failed to derive valid transaction signature.")
            }

            // Wire order: count, signature, message.
            aggregateSignatures.write(signatureBytes)
            aggregateSignatures.write(txDataBuffer)

            val completeSignedTxBytes = aggregateSignatures.toByteArray()
            // NO_WRAP keeps the base64 text on a single line with no newline characters.
            val signedTxBase64 = android.util.Base64.encodeToString(completeSignedTxBytes, android.util.Base64.NO_WRAP)

            // Broadcast to chain
            val broadcastReq = JSONObject().apply {
                put("jsonrpc", "2.0")
                put("id", 4)
                put("method", "sendTransaction")
                put("params", JSONArray()
                    .put(signedTxBase64)
                    .put(JSONObject().put("encoding", "base64"))
                )
            }

            // No skipPreflight option is sent, so the node's default preflight applies. Only the
            // top-ranked endpoint is tried.
            val broadcastJson = postRpc(orderedEndpoints().first(), broadcastReq)
            val error = broadcastJson.optJSONObject("error")
            if (error != null) {
                val msg = error.optString("message", "Transaction rejected by Solana RPC")
                // An already-processed rejection is treated as success. It returns a marker that
                // starts with tx_confirmed_on_chain_ followed by the current millis, not a real
                // signature.
                if (msg.contains("AlreadyProcessed", ignoreCase = true) || msg.contains("already been processed", ignoreCase = true)) {
                    return@runCatching "tx_confirmed_on_chain_" + System.currentTimeMillis()
                }
                throw IllegalStateException(msg)
            }
            
            // On success, the JSON-RPC result is the transaction signature string.
            broadcastJson.optString("result").takeIf { it.isNotBlank() }
                ?: throw IllegalStateException("Solana RPC returned an empty transaction signature.")
        }
    }

    /**
     * Sends getHealth to every endpoint at once, each in its own async child, and keeps the one
     * with the lowest round trip. That endpoint becomes the pin, its penalty is cleared, and its
     * latency in milliseconds is returned. If every probe fails, the result is a failure and the
     * ranking is left as it was.
     */
    suspend fun checkRpcReadinessLatencyMs(): Result<Long> = withContext(Dispatchers.IO) {
        // Probe every endpoint in parallel and keep the fastest healthy one
        val best = coroutineScope {
            RPC_ENDPOINTS.map { url ->
                async {
                    val start = System.nanoTime()
                    // Failures map to null and are filtered out, so one dead endpoint does not
                    // cancel its siblings in the coroutineScope.
                    runCatching {
                        val body = JSONObject().apply {
                            put("jsonrpc", "2.0")
                            put("id", 5)
                            put("method", "getHealth")
                        }
                        val json = postRpc(url, body)
                        if (json.optJSONObject("error") != null) {
                            throw IllegalStateException("Solana RPC unhealthy")
                        }
                        // Latency runs from before the body is built to after it is parsed; e.g.
                        // 120_000_000 ns becomes 120 ms.
                        url to (System.nanoTime() - start) / 1_000_000L
                    }.getOrNull()
                }
            }.awaitAll().filterNotNull().minByOrNull { it.second }
        }
        if (best != null) {
            fastestEndpointUrl = best.first
            // Without this, orderedEndpoints would still rank the new pin last until its old
            // penalty ran out.
            slowEndpointPenalties.remove(best.first)
            return@withContext Result.success(best.second)
        }
        return@withContext Result.failure(IllegalStateException("Solana RPC unreachable"))
    }

    /**
     * Broadcasts an already-signed Solana transaction (base64-encoded wire bytes).
     */
    suspend fun broadcastSignedTransactionBase64(
        signedTxBase64: String,
        skipPreflight: Boolean = true,
        waitForConfirmation: Boolean = true
    ): Result<String> = withContext(Dispatchers.IO) {
        // Sends the signed bytes to each ranked endpoint until one accepts, then, by default,
        // polls for confirmation for up to 15 s. A rejection or error moves on to the next
        // endpoint. Unlike fetchSolBalance, failures here do not penalize endpoints.
        var lastError: Throwable? = null
        var broadcastSig: String? = null

        for (url in orderedEndpoints()) {
            val sendRes = runCatching {
                val params = JSONArray()
                    .put(signedTxBase64)
                    .put(
                        JSONObject().apply {
                            put("encoding", "base64")
                            put("skipPreflight", skipPreflight)
                            put("preflightCommitment", "confirmed")
                            // Asks the node itself to rebroadcast up to 5 times.
                            put("maxRetries", 5)
                        }
                    )

                val body = JSONObject().apply {
                    put("jsonrpc", "2.0")
                    put("id", 2)
                    put("method", "sendTransaction")
                    put("params", params)
                }

                val json = postRpc(url, body)
                val sig = json.optString("result").takeIf { it.isNotBlank() }
                // A blank result without an error object counts as a failure, just like an
                // explicit error.
                if (sig == null) {
                    val error = json.optJSONObject("error")
                    if (error == null) {
                        throw IllegalStateException("Solana RPC returned an empty transaction signature.")
                    }
                    val msg = error.optString("message", "Transaction rejected by Solana RPC")
                    // An already-processed error counts as success and yields the marker string
                    // instead of a signature.
                    if (msg.contains("AlreadyProcessed", ignoreCase = true) || msg.contains("already been processed", ignoreCase = true)) {
                        return@runCatching "tx_confirmed_on_chain_" + System.currentTimeMillis()
                    }
                    throw IllegalStateException(msg)
                }
                sig
            }
            // The first success wins; later endpoints are not contacted.
            if (sendRes.isSuccess) {
                broadcastSig = sendRes.getOrNull()
                break
            } else {
                lastError = sendRes.exceptionOrNull()
            }
        }

        val finalSig = broadcastSig ?: return@withContext Result.failure(
            lastError ?: IllegalStateException("Failed to broadcast Solana transaction.")
        )

        // The marker holds no real signature to poll, so confirmation is skipped for it.
        if (!waitForConfirmation || finalSig.startsWith("tx_confirmed_on_chain_")) {
            return@withContext Result.success(finalSig)
        }

        // The confirmation budget is a fixed 15 s. A failure here, including an on-chain execution
        // error, turns the whole result into a failure even though the transaction was sent.
        val confirmRes = confirmTransactionSignature(finalSig, 15_000L)
        if (confirmRes.isSuccess) {
            Result.success(finalSig)
        } else {
            Result.failure(confirmRes.exceptionOrNull() ?: IllegalStateException("Solana transaction $finalSig failed on-chain confirmation."))
        }
    }

    /**
     * Polls getSignatureStatuses on every ranked endpoint in each round, sleeping 1.1 s between
     * rounds, until one endpoint reports the signature as landed or timeoutMs passes. An on-chain
     * error returns a failure at once. An RPC error from one endpoint is ignored and the next
     * endpoint is asked. Thread.sleep blocks the IO thread rather than suspending.
     */
    suspend fun confirmTransactionSignature(signature: String, timeoutMs: Long = 15_000L): Result<Boolean> = withContext(Dispatchers.IO) {
        val start = System.currentTimeMillis()
        // The deadline is checked only before each round, so a round that starts just before it
        // still runs to the end.
        while (System.currentTimeMillis() - start < timeoutMs) {
            for (url in orderedEndpoints()) {
                val statusRes = runCatching {
                    // params is [[signature]]: the method takes a list of signatures, and only
                    // entry 0 of the answer is read.
                    val params = JSONArray().put(JSONArray().put(signature))
                    val body = JSONObject().apply {
                        put("jsonrpc", "2.0")
                        put("id", 4)
                        put("method", "getSignatureStatuses")
                        put("params", params)
                    }
                    val json = postRpc(url, body)
                    val entry = json.optJSONObject("result")?.optJSONArray("value")?.optJSONObject(0)
                    if (entry != null) {
                        val errVal = entry.opt("err")
                        // err is JSON null for a transaction that succeeded. Any other value, such
                        // as an instruction error object, ends the wait with a failure returned
                        // straight from withContext.
                        if (errVal != null && errVal != JSONObject.NULL && !errVal.toString().equals("null", true)) {
                            return@withContext Result.failure(IllegalStateException("Solana execution failed on-chain: $errVal"))
                        }
                        val confirmationStatus = entry.optString("confirmationStatus")
                        // A missing or null count maps to -1, so for such an entry only the status
                        // string can confirm it.
                        val confirmations = if (entry.has("confirmations") && !entry.isNull("confirmations")) {
                            entry.optLong("confirmations", -1L)
                        } else {
                            -1L
                        }
                        // Any non-null count, even 0, is enough, so an entry with status processed
                        // and 0 confirmations counts as confirmed.
                        confirmationStatus == "confirmed" || confirmationStatus == "finalized" || confirmations >= 0L
                    } else {
                        false
                    }
                }
                // A failed call or a false answer just moves on to the next endpoint.
                if (statusRes.isSuccess && statusRes.getOrThrow()) {
                    return@withContext Result.success(true)
                }
            }
            Thread.sleep(1_100)
        }
        Result.failure(IllegalStateException("Solana transaction not confirmed within timeout."))
    }

    /**
     * Returns the mint's decimals from the cache or from a jsonParsed getAccountInfo call, trying
     * endpoints in order and caching the first success. Unlike most methods here, it throws
     * instead of returning a Result when every endpoint fails. Concurrent misses for the same mint
     * may each go to the network, and the last write is kept.
     */
    suspend fun fetchMintDecimals(mintAddressBase58: String): Int = withContext(Dispatchers.IO) {
        mintDecimalsCache[mintAddressBase58]?.let { return@withContext it }
        var lastError: Throwable? = null
        for (url in orderedEndpoints()) {
            val res = runCatching {
                val body = JSONObject().apply {
                    put("jsonrpc", "2.0")
                    put("id", 6)
                    put("method", "getAccountInfo")
                    put("params", JSONArray().put(mintAddressBase58).put(JSONObject().apply {
                        put("encoding", "jsonParsed")
                        put("commitment", "confirmed")
                    }))
                }
                val json = postRpc(url, body)
                json.optJSONObject("error")?.let { err ->
                    throw IllegalStateException(err.optString("message", "Mint lookup error"))
                }
                // Any missing level of result.value.data.parsed.info yields -1 and a failure, e.g.
                // when the address has no account and value is null.
                val decimals = json.optJSONObject("result")
                    ?.optJSONObject("value")
                    ?.optJSONObject("data")
                    ?.optJSONObject("parsed")
                    ?.optJSONObject("info")
                    ?.optInt("decimals", -1) ?: -1
                if (decimals < 0) {
                    throw IllegalStateException("Mint account returned no decimals.")
                }
                decimals
            }
            if (res.isSuccess) {
                val decimals = res.getOrThrow()
                // Only successful lookups are cached, so a failure is retried on the next call.
                mintDecimalsCache[mintAddressBase58] = decimals
                return@withContext decimals
            }
            lastError = res.exceptionOrNull()
        }
        throw lastError ?: IllegalStateException("Unable to fetch mint decimals.")
    }

    /**
     * Sums every token account of the owner for one mint that has a positive balance, trying
     * endpoints in order. The first positive account supplies tokenAccount and programId. With no
     * positive account, the holding has blank strings and zero balances, but the call still
     * succeeds.
     */
    suspend fun fetchSplTokenHolding(ownerAddressBase58: String, mintAddressBase58: String): Result<SplTokenHolding> = withContext(Dispatchers.IO) {
        var lastError: Throwable? = null
        for (url in orderedEndpoints()) {
            val res = runCatching {
            val filters = JSONObject().put("mint", mintAddressBase58)
            val config = JSONObject().apply {
                put("encoding", "jsonParsed")
                put("commitment", "confirmed")
            }

            val body = JSONObject().apply {
                put("jsonrpc", "2.0")
                put("id", 7)
                put("method", "getTokenAccountsByOwner")
                put("params", JSONArray().put(ownerAddressBase58).put(filters).put(config))
            }

            val json = postRpc(url, body)
            
            // Check for RPC error
            json.optJSONObject("error")?.let { err ->
                throw IllegalStateException(err.optString("message", "SPL balance lookup error"))
            }

            val result = json.optJSONObject("result")
            val accounts = result?.optJSONArray("value") 
                ?: throw IllegalStateException("SPL balance RPC returned missing value array")
            
            // Stays blank until the first positive account is seen; after that, the check below
            // stops later accounts from overwriting it.
            var firstAccount: String = ""
            var firstOwner: String = ""
            var totalAmount: BigInteger = BigInteger.ZERO
            var totalUi: Double = 0.0

            // Sum every account with a positive balance
            for (i in 0 until accounts.length()) {
                val account = accounts.optJSONObject(i) ?: continue
                
                val accountPubkey = account.optString("pubkey")
                val accountData = account.optJSONObject("account")
                val owner = accountData?.optString("owner") ?: ""

                val tokenAmount = accountData
                    ?.optJSONObject("data")
                    ?.optJSONObject("parsed")
                    ?.optJSONObject("info")
                    ?.optJSONObject("tokenAmount")
                
                val amountStr = tokenAmount?.optString("amount") ?: ""
                val uiAmount = tokenAmount?.optDouble("uiAmount", 0.0) ?: 0.0
                
                // A missing or unparsable amount counts as zero, so that account is left out.
                val amount = amountStr.toBigIntegerOrNull() ?: BigInteger.ZERO

                if (amount > BigInteger.ZERO) {
                    if (firstAccount.isBlank()) {
                        firstAccount = accountPubkey
                        firstOwner = owner
                    }
                    // Raw amounts are added as BigInteger so large balances cannot overflow; the
                    // UI total is a Double. Example: accounts holding 1500 and 2500 at 3 decimals
                    // give atomicBalance 4000 and uiAmount 4.0.
                    totalAmount = totalAmount.add(amount)
                    totalUi += uiAmount
                }
            }

            SplTokenHolding(
                tokenAccount = firstAccount,
                atomicBalance = totalAmount,
                uiAmount = totalUi,
                programId = firstOwner
            )
            }
            // Returns as soon as an endpoint answers, even with no accounts; only errors move on
            // to the next endpoint.
            if (res.isSuccess) {
                return@withContext Result.success(res.getOrThrow())
            } else {
                lastError = res.exceptionOrNull()
            }
        }
        return@withContext Result.failure(lastError ?: IllegalStateException("Unable to inspect on-chain SPL balance."))
    }

    /**
     * Finds every SPL token mint the owner currently holds a non-zero balance of,
     * across all token programs.
     */
    suspend fun fetchAllSplTokenHoldings(ownerAddressBase58: String): Result<List<SplTokenHoldingWithMint>> = withContext(Dispatchers.IO) {
        // Lists accounts for each token program, each with its own endpoint failover. If every
        // endpoint fails for one program, the whole call fails even when the other program
        // succeeded. Mints come out in first-seen order because of the LinkedHashMap.
        runCatching {
            val holdings = LinkedHashMap<String, SplTokenHolding>()
            for (programId in TOKEN_PROGRAM_IDS) {
                var accounts: JSONArray? = null
                var lastError: Throwable? = null
                for (url in orderedEndpoints()) {
                    val res = runCatching {
                        val body = JSONObject().apply {
                            put("jsonrpc", "2.0")
                            put("id", 7)
                            put("method", "getTokenAccountsByOwner")
                            put("params", JSONArray()
                                .put(ownerAddressBase58)
                                .put(JSONObject().put("programId", programId))
                                .put(JSONObject().apply {
                                    put("encoding", "jsonParsed")
                                    put("commitment", "confirmed")
                                }))
                        }
                        val json = postRpc(url, body)
                        json.optJSONObject("error")?.let { err ->
                            throw IllegalStateException(err.optString("message", "SPL balance lookup error"))
                        }
                        json.optJSONObject("result")?.optJSONArray("value")
                            ?: throw IllegalStateException("SPL balance RPC returned missing value array")
                    }
                    if (res.isSuccess) {
                        accounts = res.getOrThrow()
                        break
                    }
                    lastError = res.exceptionOrNull()
                }
                // A failure for one program throws out of runCatching, and the holdings gathered
                // so far are dropped.
                val value = accounts ?: throw (lastError ?: IllegalStateException("Unable to list SPL token accounts."))

                for (i in 0 until value.length()) {
                    val account = value.optJSONObject(i) ?: continue
                    val accountData = account.optJSONObject("account")
                    val info = accountData
                        ?.optJSONObject("data")
                        ?.optJSONObject("parsed")
                        ?.optJSONObject("info") ?: continue
                    val mint = info.optString("mint").takeIf { it.isNotBlank() } ?: continue
                    val tokenAmount = info.optJSONObject("tokenAmount") ?: continue
                    val amount = tokenAmount.optString("amount").toBigIntegerOrNull() ?: continue
                    // Zero and negative amounts are skipped, so only non-zero holdings are
                    // returned.
                    if (amount <= BigInteger.ZERO) continue
                    val uiAmount = tokenAmount.optDouble("uiAmount", 0.0)

                    // Several accounts of one mint are merged into a single holding
                    val existing = holdings[mint]
                    // The first account seen for a mint keeps its pubkey and program; later
                    // accounts only add to the balances. E.g. two accounts of one mint holding 10
                    // and 5 atomic units merge into one holding of 15.
                    holdings[mint] = if (existing == null) {
                        SplTokenHolding(
                            tokenAccount = account.optString("pubkey"),
                            atomicBalance = amount,
                            uiAmount = uiAmount,
                            programId = accountData.optString("owner").orEmpty()
                        )
                    } else {
                        existing.copy(
                            atomicBalance = existing.atomicBalance.add(amount),
                            uiAmount = existing.uiAmount + uiAmount
                        )
                    }
                }
            }
            // Flattens the map into results that carry the mint next to the holding fields.
            holdings.map { (mint, holding) -> SplTokenHoldingWithMint(mint, holding.tokenAccount, holding.atomicBalance, holding.uiAmount, holding.programId) }
        }
    }

    /**
     * Closes empty token accounts owned by the wallet, returning their rent-exempt SOL
     * to the owner.
     *
     * @param mintFilterBase58 only consider accounts for this one mint; null scans every
     *   token account the wallet holds.
     * @return how many token accounts were closed.
     */
    suspend fun reclaimEmptyTokenAccountRent(
        walletManager: SolanaDevWalletManager,
        ownerAddressBase58: String,
        mintFilterBase58: String? = null,
        maxAccountsToClose: Int = 5,
    ): Result<Int> = withContext(Dispatchers.IO) {
        // Finds token accounts whose amount is exactly zero, then closes up to maxAccountsToClose
        // of them, one transaction each. Only broadcasts that succeed, confirmation included, are
        // counted. A lookup failure fails the whole call, while a failed close just leaves the
        // count unchanged.
        runCatching {
            val ownerBytes = walletManager.base58Decode(ownerAddressBase58)
            // A null or blank mint filter scans both token programs. Otherwise a single mint query
            // covers whichever program owns that mint's accounts.
            val filters = if (mintFilterBase58.isNullOrBlank()) {
                TOKEN_PROGRAM_IDS.map { JSONObject().put("programId", it) }
            } else {
                listOf(JSONObject().put("mint", mintFilterBase58))
            }

            // Zero-balance token accounts as (account, token program) pairs
            val emptyAccounts = mutableListOf<Pair<String, String>>()
            for (filter in filters) {
                val body = JSONObject().apply {
                    put("jsonrpc", "2.0")
                    put("id", 7)
                    put("method", "getTokenAccountsByOwner")
                    put("params", JSONArray()
                        .put(ownerAddressBase58)
                        .put(filter)
                        .put(JSONObject().apply {
                            put("encoding", "jsonParsed")
                            put("commitment", "confirmed")
                        }))
                }
                // Account lookups use only the top-ranked endpoint, with no failover.
                val json = postRpc(orderedEndpoints().first(), body)
                json.optJSONObject("error")?.let { err ->
                    throw IllegalStateException(err.optString("message", "Token account lookup error"))
                }
                val accounts = json.optJSONObject("result")?.optJSONArray("value")
                    ?: throw IllegalStateException("Token account RPC returned missing value array")
                for (i in 0 until accounts.length()) {
                    val account = accounts.optJSONObject(i) ?: continue
                    val accountData = account.optJSONObject("account") ?: continue
                    val amount = accountData
                        .optJSONObject("data")
                        ?.optJSONObject("parsed")
                        ?.optJSONObject("info")
                        ?.optJSONObject("tokenAmount")
                        ?.optString("amount")
                        ?.toBigIntegerOrNull() ?: continue
                    // Only an amount of exactly zero qualifies; accounts with a missing or
                    // unparsable amount were already skipped above.
                    if (amount.signum() == 0) {
                        // Stores the program that owns the token account, so the CloseAccount
                        // instruction goes to the matching token program.
                        emptyAccounts.add(account.optString("pubkey") to accountData.optString("owner"))
                    }
                }
            }

            var closed = 0
            for ((accountPubkey, programId) in emptyAccounts) {
                // Only successful closes count toward the limit, so failed closes can lead to more
                // than maxAccountsToClose attempts. A limit of 0 or less closes nothing.
                if (closed >= maxAccountsToClose) break
                // Each transaction gets a fresh blockhash. A failure here throws and fails the
                // whole call, and the count of earlier closes is lost.
                val blockhash = fetchLatestBlockhash().getOrThrow()

                val message = java.io.ByteArrayOutputStream()
                // Header: 1 required signature, 0 readonly signed, 1 readonly unsigned (token program)
                message.write(1)
                message.write(0)
                message.write(1)
                // Accounts: [owner, token account, token program]
                message.write(3)
                message.write(ownerBytes)
                message.write(walletManager.base58Decode(accountPubkey))
                message.write(walletManager.base58Decode(programId))
                message.write(walletManager.base58Decode(blockhash))
                // One CloseAccount instruction: account = 1, destination = owner, authority = owner
                message.write(1)
                // Instruction bytes in order: program index 2, three account indices (1, 0, 0),
                // data length 1, then the discriminator.
                message.write(2)
                message.write(3)
                message.write(1)
                message.write(0)
                message.write(0)
                message.write(1)
                message.write(9) // CloseAccount discriminator
                // The owner signs these bytes. The header marks only the owner as a signer and the
                // token program as read-only.
                val messageBytes = message.toByteArray()

                val signatureBytes = walletManager.signTransaction(messageBytes)
                    ?: throw IllegalStateException("Cryptographic signer failed to derive valid transaction signature.")

                val signedTx = java.io.ByteArrayOutputStream()
                // Same wire order as the transfer: count byte, signature, message.
                signedTx.write(1)
                signedTx.write(signatureBytes)
                signedTx.write(messageBytes)
                val signedTxBase64 = android.util.Base64.encodeToString(signedTx.toByteArray(), android.util.Base64.NO_WRAP)

                // Confirmation is awaited by default, so each close takes a broadcast plus up to
                // 15 s of polling before the next close starts.
                if (broadcastSignedTransactionBase64(signedTxBase64).isSuccess) {
                    closed++
                }
            }
            closed
        }
    }

    /**
     * Closes every wrapped-SOL (WSOL) token account the wallet owns, returning the
     * locked rent and the WSOL balance to native SOL.
     *
     * @return a [kotlin.Result] holding `(accountsClosed, totalRecoveredSol)`.
     */
    suspend fun unwrapAllWrappedSol(
        walletManager: SolanaDevWalletManager,
        ownerAddressBase58: String,
    ): Result<Pair<Int, Double>> = withContext(Dispatchers.IO) {
        // Lists the owner's wrapped-SOL token accounts from the top-ranked endpoint and sends one
        // CloseAccount per account, whatever its balance. The recovered total adds the lamports,
        // read from the listing, of each account whose close succeeded.
        runCatching {
            val ownerBytes = walletManager.base58Decode(ownerAddressBase58)
            val body = JSONObject().apply {
                put("jsonrpc", "2.0")
                put("id", 7)
                put("method", "getTokenAccountsByOwner")
                put("params", JSONArray()
                    .put(ownerAddressBase58)
                    .put(JSONObject().put("mint", WRAPPED_SOL_MINT))
                    .put(JSONObject().apply {
                        put("encoding", "jsonParsed")
                        put("commitment", "confirmed")
                    }))
            }
            val json = postRpc(orderedEndpoints().first(), body)
            json.optJSONObject("error")?.let { err ->
                throw IllegalStateException(err.optString("message", "Token account lookup error"))
            }
            val accounts = json.optJSONObject("result")?.optJSONArray("value")
                ?: throw IllegalStateException("Token account RPC returned missing value array")

            var closed = 0
            var recoveredSol = 0.0
            for (i in 0 until accounts.length()) {
                val account = accounts.optJSONObject(i) ?: continue
                val accountData = account.optJSONObject("account") ?: continue
                val accountPubkey = account.optString("pubkey")
                val programId = accountData.optString("owner")
                // Read from the listing before the close. Example: 2_039_280 lamports adds
                // 0.00203928 SOL.
                val lamports = accountData.optLong("lamports", 0L)

                // A blockhash failure aborts the loop and the whole call, and the counts so far
                // are lost.
                val blockhash = fetchLatestBlockhash().getOrThrow()

                val message = java.io.ByteArrayOutputStream()
                // Header: 1 required signature, 0 readonly signed, 1 readonly unsigned (token program)
                message.write(1)
                message.write(0)
                message.write(1)
                // Accounts: [owner, WSOL account, token program]
                message.write(3)
                message.write(ownerBytes)
                message.write(walletManager.base58Decode(accountPubkey))
                message.write(walletManager.base58Decode(programId))
                message.write(walletManager.base58Decode(blockhash))
                // One CloseAccount instruction: account = 1, destination = owner, authority = owner
                message.write(1)
                message.write(2)
                message.write(3)
                message.write(1)
                message.write(0)
                message.write(0)
                message.write(1)
                message.write(9) // CloseAccount discriminator
                val messageBytes = message.toByteArray()

                val signatureBytes = walletManager.signTransaction(messageBytes)
                    ?: throw IllegalStateException("Cryptographic signer failed to derive valid transaction signature.")

                val signedTx = java.io.ByteArrayOutputStream()
                signedTx.write(1)
                signedTx.write(signatureBytes)
                signedTx.write(messageBytes)
                val signedTxBase64 = android.util.Base64.encodeToString(signedTx.toByteArray(), android.util.Base64.NO_WRAP)

                // A failed close is skipped and adds nothing to either total.
                if (broadcastSignedTransactionBase64(signedTxBase64).isSuccess) {
                    closed++
                    recoveredSol += lamports / LAMPORTS_PER_SOL.toDouble()
                }
            }
            // Example: two closed accounts of 2_039_280 lamports each give (2, 0.00407856).
            closed to recoveredSol
        }
    }

    /**
     * Recent signatures for the owner, newest first.
     */
    suspend fun fetchRecentSignatures(ownerAddressBase58: String, limit: Int = 40): Result<List<String>> = withContext(Dispatchers.IO) {
        // Asks each ranked endpoint for up to limit signatures at confirmed commitment and returns
        // the first success. Entries without a signature are dropped, so the list can be shorter
        // than limit.
        var lastError: Throwable? = null
        for (url in orderedEndpoints()) {
            val res = runCatching {
                val body = JSONObject().apply {
                    put("jsonrpc", "2.0")
                    put("id", 11)
                    put("method", "getSignaturesForAddress")
                    put("params", JSONArray().put(ownerAddressBase58).put(JSONObject().apply {
                        put("limit", limit)
                        put("commitment", "confirmed")
                    }))
                }
                val json = postRpc(url, body)
                json.optJSONObject("error")?.let { err ->
                    throw IllegalStateException(err.optString("message", "Signature lookup error"))
                }
                val arr = json.optJSONArray("result")
                    ?: throw IllegalStateException("Signature RPC returned missing result array")
                (0 until arr.length()).mapNotNull { i ->
                    arr.optJSONObject(i)?.optString("signature")?.takeIf { it.isNotBlank() }
                }
            }
            if (res.isSuccess) {
                return@withContext res
            }
            lastError = res.exceptionOrNull()
        }
        Result.failure(lastError ?: IllegalStateException("Unable to fetch recent signatures."))
    }

    /**
     * Result of parsing one transaction: the owner's SOL change, native and wrapped together, and
     * how many atomic units of the target mint left the owner's accounts.
     */
    data class ParsedTxSellInfo(
        val netSolDelta: Double,
        val soldMintAtomicDelta: java.math.BigInteger
    )

    /**
     * Works on a jsonParsed getTransaction result. Returns null for a failed transaction, for
     * missing fields, or when the owner is not among the account keys. Example: owner lamports
     * going from 1_000_000_000 to 1_250_000_000 with wrapped SOL unchanged gives 0.25; a target
     * mint going from 500 to 0 gives soldMintAtomicDelta 500.
     */
    internal fun parseTxNetSolDeltaAndMintSold(txObj: JSONObject, ownerAddressBase58: String, targetMintBase58: String? = null): ParsedTxSellInfo? {
        val meta = txObj.optJSONObject("meta") ?: return null
        /**
         * A failed transaction yields null rather than a zero delta, so callers skip it entirely.
         */
        if (meta.opt("err") != null && meta.opt("err") != JSONObject.NULL && !meta.opt("err").toString().equals("null", ignoreCase = true)) {
            return null 
        }

        val transaction = txObj.optJSONObject("transaction") ?: return null
        val message = transaction.optJSONObject("message") ?: return null
        val accountKeys = message.optJSONArray("accountKeys") ?: return null

        var ownerIdx = -1
        for (i in 0 until accountKeys.length()) {
            val accountInfo = accountKeys.optJSONObject(i)
            // Handles both forms of account key: parsed objects with a pubkey field, and plain
            // strings.
            val pubkey = accountInfo?.optString("pubkey") ?: accountKeys.optString(i, "")
            if (pubkey == ownerAddressBase58) {
                ownerIdx = i
                break
            }
        }
        if (ownerIdx < 0) return null

        val preArr = meta.optJSONArray("preBalances") ?: return null
        val postArr = meta.optJSONArray("postBalances") ?: return null
        /**
         * Balance arrays are indexed like the account keys, so the owner's index picks its
         * lamports.
         */
        if (ownerIdx >= preArr.length() || ownerIdx >= postArr.length()) return null

        val preLamports = preArr.optLong(ownerIdx, 0)
        val postLamports = postArr.optLong(ownerIdx, 0)
        val nativeDeltaSol = (postLamports - preLamports) / LAMPORTS_PER_SOL.toDouble()

        /**
         * Same literal as WRAPPED_SOL_MINT; wrapped SOL held in token accounts is counted together
         * with native lamports.
         */
        val wsolMint = "So11111111111111111111111111111111111111112"
        val preTok = meta.optJSONArray("preTokenBalances")
        val postTok = meta.optJSONArray("postTokenBalances")

        /**
         * Adds the raw amounts of all entries for the given mint that belong to the owner. Entries
         * with a blank owner are counted too, and unparsable amounts are skipped.
         */
        fun sumOwnerMintAtomic(arr: JSONArray?, mint: String): java.math.BigInteger {
            if (arr == null) return java.math.BigInteger.ZERO
            var total = java.math.BigInteger.ZERO
            for (i in 0 until arr.length()) {
                val loopEntry = arr.optJSONObject(i) ?: continue
                if (loopEntry.optString("mint") != mint) continue
                val ownerOfTokBal = loopEntry.optString("owner")
                if (ownerOfTokBal.isNotBlank() && ownerOfTokBal != ownerAddressBase58) continue
                val amtStr = loopEntry.optJSONObject("uiTokenAmount")?.optString("amount") ?: ""
                val amt = amtStr.toBigIntegerOrNull() ?: continue
                total = total.add(amt)
            }
            return total
        }

        val preWsol = sumOwnerMintAtomic(preTok, wsolMint)
        val postWsol = sumOwnerMintAtomic(postTok, wsolMint)
        /**
         * Treats wrapped-SOL atomic units as lamports; e.g. a drop of 300_000_000 gives -0.3.
         */
        val wsolDeltaSol = postWsol.subtract(preWsol).toDouble() / LAMPORTS_PER_SOL.toDouble()
        
        /**
         * Example: native +0.5 plus wrapped -0.3 gives a net change of 0.2.
         */
        val netChange = nativeDeltaSol + wsolDeltaSol

        var soldMintDelta = java.math.BigInteger.ZERO
        if (!targetMintBase58.isNullOrBlank()) {
            val preTarget = sumOwnerMintAtomic(preTok, targetMintBase58)
            val postTarget = sumOwnerMintAtomic(postTok, targetMintBase58)
            // Only if balance actually decreased (i.e., user sold)
            soldMintDelta = preTarget.subtract(postTarget).coerceAtLeast(java.math.BigInteger.ZERO)
        }

        return ParsedTxSellInfo(netChange, soldMintDelta)
    }

    /**
     * Fetches the transaction from each ranked endpoint until one yields a parsed delta, and
     * returns the owner's net SOL change. If none does, it returns 0.0.
     */
    suspend fun fetchTxSolNetDelta(signature: String, ownerAddressBase58: String): Double = withContext(Dispatchers.IO) {
        val txBody = JSONObject().apply {
            put("jsonrpc", "2.0")
            put("id", 12)
            put("method", "getTransaction")
            put("params", JSONArray().put(signature).put(JSONObject().apply {
                put("encoding", "jsonParsed")
                put("commitment", "confirmed")
                // Lets the node return version-0 transactions as well as legacy ones.
                put("maxSupportedTransactionVersion", 0)
            }))
        }
        for (url in orderedEndpoints()) {
            val delta = runCatching {
                // A null result or a null parse moves on to the next endpoint, the same as an
                // error.
                val tx = postRpc(url, txBody).optJSONObject("result") ?: return@runCatching null
                parseTxNetSolDeltaAndMintSold(tx, ownerAddressBase58)?.netSolDelta
            }.getOrNull()
            if (delta != null) {
                return@withContext delta
            }
        }
        0.0
    }

    /**
     * Walks the owner's recent signatures, newest first, and returns the first transaction that
     * both lowered the mint balance and raised net SOL, together with that SOL gain. When
     * minBlockTimeSec is positive, older transactions are skipped. With no match, or when
     * signatures cannot be fetched, it returns a blank signature and 0.0.
     */
    suspend fun fetchRecentMintSellProceedsSol(
        ownerAddressBase58: String,
        mintAddressBase58: String,
        minBlockTimeSec: Long = 0L,
        limit: Int = 10
    ): Pair<String, Double> = withContext(Dispatchers.IO) {
        val signatures = fetchRecentSignatures(ownerAddressBase58, limit).getOrNull().orEmpty()
        for (signature in signatures) {
            val txBody = JSONObject().apply {
                put("jsonrpc", "2.0")
                put("id", 12)
                put("method", "getTransaction")
                put("params", JSONArray().put(signature).put(JSONObject().apply {
                    put("encoding", "jsonParsed")
                    put("commitment", "confirmed")
                    put("maxSupportedTransactionVersion", 0)
                }))
            }
            var tx: JSONObject? = null
            for (url in orderedEndpoints()) {
                // Each signature gets its own endpoint failover; a transaction that no endpoint
                // returns is skipped.
                tx = runCatching { postRpc(url, txBody).optJSONObject("result") }.getOrNull()
                if (tx != null) break
            }
            val txObj = tx ?: continue
            // A missing blockTime reads as 0, so such a transaction is always skipped when a
            // minimum is set.
            if (minBlockTimeSec > 0L && txObj.optLong("blockTime", 0L) < minBlockTimeSec) continue
            val info = parseTxNetSolDeltaAndMintSold(txObj, ownerAddressBase58, mintAddressBase58) ?: continue
            // A sell lowers the mint balance and raises the SOL balance
            if (info.soldMintAtomicDelta > BigInteger.ZERO && info.netSolDelta > 0.0) {
                return@withContext signature to info.netSolDelta
            }
        }
        "" to 0.0
    }

    /**
     * Blocking, non-suspending helper called inside the close loops, which already run on
     * Dispatchers.IO. It tries endpoints in ranked order and returns the first non-blank
     * blockhash; errors do not penalize endpoints.
     */
    internal fun fetchLatestBlockhash(): Result<String> {
        var lastError: Throwable? = null
        for (url in orderedEndpoints()) {
            val res = runCatching {
            val body = JSONObject().apply {
                put("jsonrpc", "2.0")
                put("id", 3)
                put("method", "getLatestBlockhash")
                put("params", JSONArray().put(JSONObject().put("commitment", "confirmed")))
            }
            val json = postRpc(url, body)
            json.optJSONObject("error")?.let { err ->
                throw IllegalStateException(err.optString("message", "Blockhash RPC error"))
            }
            json.optJSONObject("result")
                ?.optJSONObject("value")
                ?.optString("blockhash")
                ?.takeIf { it.isNotBlank() }
                ?: throw IllegalStateException("Solana RPC returned blank blockhash.")
            }
            if (res.isSuccess) {
                // res already holds the blockhash as a success, so it is returned as is.
                return res
            } else {
                lastError = res.exceptionOrNull()
            }
        }
        return Result.failure(lastError ?: IllegalStateException("Unable to fetch Solana latest blockhash."))
    }
}
