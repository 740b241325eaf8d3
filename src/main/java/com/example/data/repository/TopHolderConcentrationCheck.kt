/*
 * Checks how concentrated a Solana token's supply is among its largest holders, trying each
 * endpoint from orderedEndpoints in turn. For each endpoint it builds a getTokenSupply and a
 * getTokenLargestAccounts request, passes both to fetchSupplyAndLargest, records valid decimals in
 * the shared mintDecimalsCache, and turns the holder amounts into percentages judged against two
 * thresholds. The first successful endpoint's result is returned; if every endpoint fails, the
 * last error is returned.
 */
package com.example.data.repository

import com.example.data.wallet.SolanaCrypto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

internal suspend fun SolanaRpcRepository.checkTopHolderConcentration(mintAddressBase58: String): Result<HolderConcentrationSafety> =
    withContext(Dispatchers.IO) {
        // The mint is trimmed before validation so surrounding whitespace does not fail it, and an
        // invalid address fails before any request is sent.
        val cleanMint = mintAddressBase58.trim()
        if (!SolanaCrypto.isValidSolanaAddress(cleanMint)) {
            return@withContext Result.failure(IllegalArgumentException("Invalid Solana mint address."))
        }

        // Only the most recent endpoint failure is kept; earlier errors are overwritten.
        var lastError: Throwable? = null
        orderedEndpoints().forEach { endpoint ->
            val result = runCatching {
                val totalSupplyRequest = JSONObject().apply {
                    put("jsonrpc", "2.0")
                    put("id", 21)
                    put("method", "getTokenSupply")
                    put("params", JSONArray().apply {
                        put(cleanMint)
                        put(JSONObject().put("commitment", "confirmed"))
                    })
                }
                val largestAccountsRequest = JSONObject().apply {
                    put("jsonrpc", "2.0")
                    put("id", 22)
                    put("method", "getTokenLargestAccounts")
                    put("params", JSONArray().apply {
                        put(cleanMint)
                        put(JSONObject().put("commitment", "confirmed"))
                    })
                }
                val (supplyRoot, largestRoot) = supervisorScope {
                    fetchSupplyAndLargest(
                        endpoint = endpoint,
                        supplyPayload = totalSupplyRequest,
                        largestPayload = largestAccountsRequest
                    )
                }
                // Missing decimals or values outside 0..18 become null and are not cached, so a
                // malformed response cannot overwrite a stored value.
                val decimals = supplyRoot
                    .optJSONObject("result")
                    ?.optJSONObject("value")
                    ?.optInt("decimals", -1)
                    ?.takeIf { it in 0..18 }
                if (decimals != null) {
                    mintDecimalsCache[cleanMint] = decimals
                }
                val totalSupply = supplyRoot
                    .optJSONObject("result")
                    ?.optJSONObject("value")
                    ?.optDouble("uiAmount", 0.0)
                    ?: 0.0

                // A zero or missing supply is reported as safe with zero percentages, which also
                // avoids dividing by zero below.
                if (totalSupply <= 0.0) {
                    HolderConcentrationSafety(
                        isSafe = true,
                        topHolderPct = 0.0,
                        topFiveNonLpPct = 0.0,
                        unsafeReason = null
                    )
                } else {
                    val largestAccounts = largestRoot
                        .optJSONObject("result")
                        ?.optJSONArray("value")
                        ?: JSONArray()
                    // Zero or missing amounts are dropped, and the descending sort puts the
                    // largest account at index 0.
                    val nonLpHolderAmounts = buildList {
                        for (index in 0 until largestAccounts.length()) {
                            val amount = largestAccounts
                                .optJSONObject(index)
                                ?.optDouble("uiAmount", 0.0)
                                ?: 0.0
                            if (amount > 0.0) add(amount)
                        }
                    }.sortedDescending()

                    // The largest account is skipped as the liquidity pool.
                    val maxHolderPct = nonLpHolderAmounts
                        .drop(1)
                        .firstOrNull()
                        ?.div(totalSupply)
                        ?.times(100.0)
                        ?: 0.0

                    // Example: supply 1000 and amounts [400, 200, 100, 50, 30, 20, 10] give a top
                    // holder of 200/1000 = 20% and a top five of 200+100+50+30+20 = 400, which is
                    // 40%, so the token is safe.
                    val insiderPct = nonLpHolderAmounts
                        .drop(1)
                        .take(5)
                        .sum()
                        .div(totalSupply)
                        .times(100.0)

                    // The whale check is tested first, so when both limits are exceeded only the
                    // whale message is reported. Both percentages are still returned.
                    val warning = when {
                        maxHolderPct > 28.0 -> "Single non-LP whale holds ${"%.1f".format(Locale.US, maxHolderPct)}% supply " +
                                "(>28% dump risk)"
                        insiderPct > 55.0 -> "Top 5 non-LP insider wallets hold ${"%.1f".format(Locale.US, insiderPct)}% supply " +
                                "(>55% sniper bundle risk)"
                        else -> null
                    }

                    HolderConcentrationSafety(
                        isSafe = warning == null,
                        topHolderPct = maxHolderPct,
                        topFiveNonLpPct = insiderPct,
                        unsafeReason = warning
                    )
                }
            }
            // The first success returns at once and any remaining endpoints are not tried.
            if (result.isSuccess) return@withContext result
            lastError = result.exceptionOrNull()
        }

        // The fallback exception is used only when no endpoint produced an error, which happens
        // when orderedEndpoints yields none.
        Result.failure(lastError ?: IllegalStateException("Unable to inspect token holder concentration."))
    }
