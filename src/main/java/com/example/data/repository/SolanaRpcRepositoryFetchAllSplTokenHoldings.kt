/*
 * Lists a wallet's SPL token holdings with a positive balance, one entry per mint, by calling
 * getTokenAccountsByOwner once for each id in SolanaRpcRepository.TOKEN_PROGRAM_IDS. For each
 * program, endpoints from orderedEndpoints() are tried in order until one succeeds. Accounts of
 * the same mint, within a program or across programs, are summed into one map. The call succeeds
 * if at least one program query succeeded, even when another failed on every endpoint. Otherwise
 * it fails with the last error seen, and an invalid owner address gives an empty list.
 */
package com.example.data.repository

import com.example.data.wallet.SolanaCrypto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.math.BigInteger

internal suspend fun SolanaRpcRepository.fetchAllSplTokenHoldings(ownerAddressBase58: String): Result<List<SplTokenHoldingWithMint>> = withContext(Dispatchers.IO) {
    val cleanOwner = ownerAddressBase58.trim()
    if (!SolanaCrypto.isValidSolanaAddress(cleanOwner)) return@withContext Result.success(emptyList())

    // Keyed by mint; a merged entry keeps the first account's pubkey and program id and sums only
    // the two balances.
    val aggregated = mutableMapOf<String, SplTokenHoldingWithMint>()
    var anyEndpointOk = false
    var lastFailure: Throwable? = null

    for (programId in SolanaRpcRepository.TOKEN_PROGRAM_IDS) {
        for (ep in orderedEndpoints()) {
            val attempt = runCatching {
                val filters = JSONObject().put("programId", programId)
                val opts = JSONObject().apply {
                    put("encoding", "jsonParsed")
                    put("commitment", "confirmed")
                }
                val payload = JSONObject().apply {
                    put("jsonrpc", "2.0")
                    put("id", 8)
                    put("method", "getTokenAccountsByOwner")
                    put("params", JSONArray().apply {
                        put(cleanOwner)
                        put(filters)
                        put(opts)
                    })
                }
                val response = postRpc(ep, payload)
                val rpcErr = response.optJSONObject("error")
                if (rpcErr != null) {
                    // An RPC error object becomes an exception, so this endpoint counts as failed
                    // and the next one is tried.
                    throw IllegalStateException(rpcErr.optString("message", "SPL accounts error"))
                }
                val resultValue = response.optJSONObject("result")
                // A missing value array also fails the endpoint, while an empty array succeeds and
                // adds nothing.
                val valArray = resultValue?.optJSONArray("value") ?: throw IllegalStateException("SPL accounts RPC returned missing value array")

                for (i in 0 until valArray.length()) {
                    val item = valArray.optJSONObject(i) ?: continue
                    val accountPubkey = item.optString("pubkey")
                    val accountObj = item.optJSONObject("account")
                    val dataJson = accountObj?.optJSONObject("data")?.optJSONObject("parsed")
                    val info = dataJson?.optJSONObject("info")
                    val mintStr = info?.optString("mint").orEmpty()
                    
                    // Items with no mint, or with this one fixed mint address, are skipped.
                    if (mintStr.isNotBlank() && mintStr != "So11111111111111111111111111111111111111112") {
                        val tokenAmount = info?.optJSONObject("tokenAmount")
                        val amountRaw = tokenAmount?.optString("amount").orEmpty()
                        // uiAmount falls back to 0.0 when absent. The raw amount string, parsed to
                        // BigInteger with an unparsable value counting as zero, decides whether
                        // the account is kept.
                        val uiAtomicValue = tokenAmount?.optDouble("uiAmount", 0.0) ?: 0.0
                        val atomic = amountRaw.toBigIntegerOrNull() ?: BigInteger.ZERO
                        if (atomic > BigInteger.ZERO) {
                            val existing = aggregated[mintStr]
                            if (existing == null) {
                                aggregated[mintStr] = SplTokenHoldingWithMint(
                                    mintStr,
                                    accountPubkey,
                                    atomic,
                                    uiAtomicValue,
                                    programId
                                )
                            } else {
                                // For example, accounts holding 1500000 and 500000 raw units with
                                // uiAmount 1.5 and 0.5 merge to 2000000 and 2.0.
                                val mergedAtomic = existing.atomicBalance.add(atomic)
                                val mergedDouble = existing.uiAmount + uiAtomicValue
                                aggregated[mintStr] = existing.copy(atomicBalance = mergedAtomic, uiAmount = mergedDouble)
                            }
                        }
                    }
                }
            }
            attempt.onSuccess {
                anyEndpointOk = true
            }.onFailure { ex ->
                lastFailure = ex
            }
            // The first successful endpoint ends the endpoint loop for this program, and the outer
            // loop moves to the next program id.
            if (attempt.isSuccess) break
        }
    }
    if (anyEndpointOk) Result.success(aggregated.values.toList())
    else Result.failure(lastFailure ?: IllegalStateException("Unable to inspect wallet SPL holdings."))
}
