/*
 * Fetches a mint account as jsonParsed data over JSON-RPC and turns its authorities and Token-2022
 * extensions into a TokenMintSafety profile. Endpoints from orderedEndpoints() are tried in turn,
 * and each attempt is wrapped in runCatching, so an RPC error, a missing account or unparsed data
 * moves on to the next endpoint. Flags read from the authority fields and the extension loop feed
 * both the isSafe verdict and a single warning chosen by fixed priority. isAuthorityPresent is the
 * helper that decides whether an authority field counts as set.
 */
package com.example.data.repository

import com.example.data.wallet.SolanaCrypto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Inspects an SPL / Token-2022 mint and returns a parsed anti-rug authority profile.
 *
 * Failures (RPC outage, malformed account) return a failed [Result]; each endpoint is tried
 * in order and the last error is reported if none succeeds.
 */
suspend fun SolanaRpcRepository.checkTokenMintSafety(mintAddressBase58: String): Result<TokenMintSafety> =
    withContext(Dispatchers.IO) {
        // Trimming before validation means whitespace around a pasted address does not fail the
        // check.
        val mintAddress = mintAddressBase58.trim()
        if (!SolanaCrypto.isValidSolanaAddress(mintAddress)) {
            return@withContext Result.failure(IllegalArgumentException("Invalid Solana mint address."))
        }

        // Holds only the most recent failure, because each failed endpoint overwrites the one
        // before.
        var lastError: Throwable? = null
        for (endpoint in orderedEndpoints()) {
            val attempt = runCatching {
                val params = JSONArray()
                    .put(mintAddress)
                    .put(
                        JSONObject().apply {
                            // jsonParsed makes the node return the mint as a JSON object under
                            // data.parsed.info instead of raw bytes, and the lookups below depend
                            // on that shape.
                            put("encoding", "jsonParsed")
                            put("commitment", "confirmed")
                        },
                    )

                val body = JSONObject().apply {
                    put("jsonrpc", "2.0")
                    put("id", 11)
                    put("method", "getAccountInfo")
                    put("params", params)
                }
                val root = postRpc(endpoint, body)
                // An RPC error object becomes an exception, so runCatching records it and the loop
                // tries the next endpoint.
                root.optJSONObject("error")?.let { err ->
                    error(err.optString("message", "Mint lookup error"))
                }

                // A null value means the account does not exist, and this is also treated as a
                // failed attempt, so the remaining endpoints are still asked.
                val value = root.optJSONObject("result")?.optJSONObject("value")
                    ?: error("Mint account not found on Solana.")
                // If the data has no parsed section, for example because the node could not parse
                // the account as a mint, this attempt fails.
                val parsedInfo = value.optJSONObject("data")
                    ?.optJSONObject("parsed")
                    ?.optJSONObject("info")
                    ?: error("Mint metadata unreadable on-chain.")

                val isMintable = parsedInfo.isAuthorityPresent("mintAuthority")
                // This is a var because a defaultAccountState extension set to frozen also turns
                // it on below.
                var isFreezable = parsedInfo.isAuthorityPresent("freezeAuthority")
                var hasPermanentDelegateTrap = false
                var hasNonTransferableLock = false
                var hasTransferHookThreat = false
                var maxTransferFeeBps = 0

                val extensions = parsedInfo.optJSONArray("extensions")
                if (extensions != null) {
                    // Entries that are not objects are skipped, and unknown extension types match
                    // no branch, so they change nothing.
                    for (idx in 0 until extensions.length()) {
                        val ext = extensions.optJSONObject(idx) ?: continue
                        val extType = ext.optString("extension") ?: ""
                        val extState = ext.optJSONObject("state")

                        when {
                            extType.equals("permanentDelegate", ignoreCase = true) -> {
                                val delegateAddress = extState?.optString("delegate").orEmpty()
                                // A literal "null" string is treated the same as a missing
                                // delegate.
                                if (delegateAddress.isNotBlank() && !delegateAddress.equals("null", ignoreCase = true)) {
                                    hasPermanentDelegateTrap = true
                                }
                            }
                            extType.equals("nonTransferable", ignoreCase = true) -> {
                                hasNonTransferableLock = true
                            }
                            extType.equals("transferHook", ignoreCase = true) -> {
                                val hookProgram = extState?.optString("programId").orEmpty()
                                if (hookProgram.isNotBlank() && !hookProgram.equals("null", ignoreCase = true)) {
                                    hasTransferHookThreat = true
                                }
                            }
                            extType.equals("defaultAccountState", ignoreCase = true) -> {
                                val defaultState = extState?.optString("state").orEmpty()
                                // When new token accounts start frozen, this is counted the same
                                // as an active freeze authority.
                                if (defaultState.equals("frozen", ignoreCase = true)) {
                                    isFreezable = true
                                }
                            }
                            extType.equals("transferFeeConfig", ignoreCase = true) -> {
                                val newerFee = extState?.optJSONObject("newerTransferFee")
                                    ?.optInt("transferFeeBasisPoints", 0) ?: 0
                                val olderFee = extState?.optJSONObject("olderTransferFee")
                                    ?.optInt("transferFeeBasisPoints", 0) ?: 0
                                // Keeps the highest of the older and newer fee seen so far. For
                                // example, an older fee of 100 and a newer fee of 750 give 750.
                                maxTransferFeeBps = maxOf(maxTransferFeeBps, newerFee, olderFee)
                            }
                        }
                    }
                }

                // Basis points: 500 is 5%, so 501 bps trips the flag and 500 bps does not.
                val isExcessiveFeeTrap = maxTransferFeeBps > 500
                // Only the first matching risk in this order is reported, even when several flags
                // are set. For example, a mint that is both mintable and freezable reports the
                // freeze warning. The message is null exactly when isSafe is true, since both
                // depend on the same six flags.
                val warningMessage = when {
                    hasNonTransferableLock ->
                        "Token-2022 NonTransferable (funds permanently trapped)"
                    hasTransferHookThreat ->
                        "Token-2022 TransferHook active (sell/withdraw can revert)"
                    isFreezable ->
                        "Active Freeze Authority (honeypot wallet freeze risk)"
                    hasPermanentDelegateTrap ->
                        "Token-2022 Permanent Delegate (dev drain risk)"
                    isExcessiveFeeTrap ->
                        "Token-2022 Excessive Transfer Fee (${maxTransferFeeBps / 100.0}% > 5% trap)"
                    isMintable ->
                        "Active Mint Authority (infinite supply rug risk)"
                    else -> null
                }

                val isSafe = !isMintable && !isFreezable && !hasPermanentDelegateTrap &&
                    !hasNonTransferableLock && !hasTransferHookThreat && !isExcessiveFeeTrap

                TokenMintSafety(
                    isSafe = isSafe,
                    mintAuthorityActive = isMintable,
                    freezeAuthorityActive = isFreezable,
                    hasPermanentDelegate = hasPermanentDelegateTrap,
                    hasNonTransferable = hasNonTransferableLock,
                    hasTransferHook = hasTransferHookThreat,
                    transferFeeBps = maxTransferFeeBps,
                    unsafeReason = warningMessage,
                )
            }
            // The first endpoint that succeeds ends the loop, and later endpoints are not
            // contacted.
            if (attempt.isSuccess) return@withContext attempt
            lastError = attempt.exceptionOrNull()
        }
        // The fallback exception is used only when no endpoint was tried at all.
        Result.failure(lastError ?: IllegalStateException("Unable to inspect token mint authority."))
    }

/**
 * A missing key, a JSON null, a blank value and the string "null" all count as no authority. Any
 * other value counts as an active authority.
 */
private fun JSONObject.isAuthorityPresent(key: String): Boolean {
    if (!has(key) || isNull(key)) return false
    val raw = optString(key, "").trim()
    return raw.isNotBlank() && !raw.equals("null", ignoreCase = true)
}
