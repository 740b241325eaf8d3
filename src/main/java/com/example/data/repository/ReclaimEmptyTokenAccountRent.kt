/*
 * Finds a wallet's token accounts that hold zero tokens and closes them one at a time, so the rent
 * lamports they hold can be reclaimed. For each token program id, it tries the RPC endpoints in
 * order until one answers, adding candidates to one shared list. The list is then deduplicated and
 * capped. For each account in that batch it fetches a fresh blockhash, has the wallet manager sign
 * a close transaction, and broadcasts it. A signing failure skips that account, while a blockhash
 * failure stops the remaining closes.
 */
package com.example.data.repository

import com.example.data.wallet.SolanaCrypto
import com.example.data.wallet.SolanaDevWalletManager
import java.math.BigInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Closes up to [maxAccountsToClose] (clamped to 1..40) empty SPL token accounts owned by [ownerAddressBase58]
 * and returns how many close transactions were broadcast successfully. Optional [mintFilterBase58] limits scope
 * to one mint.
 */
internal suspend fun SolanaRpcRepository.reclaimEmptyTokenAccountRent(
    ownerAddressBase58: String,
    mintFilterBase58: String?,
    maxAccountsToClose: Int,
    walletManager: SolanaDevWalletManager
): Result<Int> = withContext(Dispatchers.IO) {
    val cleanOwner = ownerAddressBase58.trim()
    // An invalid owner yields success with 0 rather than a failure, so callers see it the same as
    // having nothing to close.
    if (!SolanaCrypto.isValidSolanaAddress(cleanOwner)) return@withContext Result.success(0)

    val emptyAccounts = mutableListOf<EmptyTokenAccount>()

    for (programId in SolanaRpcRepository.TOKEN_PROGRAM_IDS) {
        // Try each endpoint until one answers for this program
        for (endpoint in orderedEndpoints()) {
            val res = runCatching {
                // With a mint filter the query selects by mint and ignores programId; the outer
                // loop then breaks after its first pass.
                val filterJson = if (!mintFilterBase58.isNullOrBlank()) {
                    JSONObject().put("mint", mintFilterBase58.trim())
                } else {
                    JSONObject().put("programId", programId)
                }
                val rpcResp = postRpc(endpoint, JSONObject().apply {
                    put("jsonrpc", "2.0")
                    put("id", 12)
                    put("method", "getTokenAccountsByOwner")
                    put(
                        "params",
                        JSONArray()
                            .put(cleanOwner)
                            .put(filterJson)
                            .put(JSONObject().apply {
                                put("encoding", "jsonParsed")
                                put("commitment", "confirmed")
                            })
                    )
                })
                // A response without result.value parses as no accounts, and that endpoint still
                // counts as having answered.
                val value = rpcResp.optJSONObject("result")?.optJSONArray("value") ?: JSONArray()
                for (i in 0 until value.length()) {
                    val item = value.optJSONObject(i) ?: continue
                    val tokenAccount = item.optString("pubkey")
                    val account = item.optJSONObject("account") ?: continue
                    // If the account owner field is blank, the queried programId is used; under a
                    // mint filter that is always the first listed program id.
                    val accountOwnerProgram = account.optString("owner").ifBlank { programId }
                    val lamports = account.optLong("lamports", 0L)
                    val parsed = account.optJSONObject("data")?.optJSONObject("parsed") ?: continue
                    val info = parsed.optJSONObject("info") ?: continue
                    val mint = info.optString("mint")
                    val state = info.optString("state", "initialized")
                    if (state.equals("frozen", ignoreCase = true)) continue
                    val extensions = info.optJSONArray("extensions")
                    // Accounts owned by any program other than the first listed id are skipped if
                    // they carry one or more extensions.
                    if (accountOwnerProgram != SolanaRpcRepository.TOKEN_PROGRAM_IDS[0] && extensions != null && extensions.length() > 0) continue

                    // A missing or non-numeric amount is treated as zero, so such an account is
                    // collected as empty.
                    val amountRaw = info.optJSONObject("tokenAmount")?.optString("amount")?.toBigIntegerOrNull()
                        ?: BigInteger.ZERO
                    // The balance must exceed 5000 lamports: an account holding exactly 5000 is
                    // not collected, while one holding 5001 is.
                    if (amountRaw == BigInteger.ZERO && tokenAccount.isNotBlank() && lamports > 5_000L) {
                        emptyAccounts.add(
                            EmptyTokenAccount(
                                tokenAccount = tokenAccount,
                                mintAddress = mint,
                                programId = accountOwnerProgram,
                                lamports = lamports
                            )
                        )
                    }
                }
            }
            // If every endpoint throws, this program contributes no accounts and no error is
            // reported.
            if (res.isSuccess) break
        }
        // A mint filter already covers every program in one query
        if (!mintFilterBase58.isNullOrBlank()) break
    }

    if (emptyAccounts.isEmpty()) return@withContext Result.success(0)

    var reclaimed = 0
    // Duplicate pubkeys are dropped, keeping the first. The cap is clamped, so 0 or a negative
    // value becomes 1 and 100 becomes 40.
    val batch = emptyAccounts.distinctBy { it.tokenAccount }.take(maxAccountsToClose.coerceIn(1, 40))

    for (acct in batch) {
        // Each close gets its own blockhash. If a fetch fails, the loop ends and the count so far
        // is returned.
        val blockhash = fetchLatestBlockhash().getOrNull() ?: break
        val signed = walletManager
            .signSplCloseAccountTransaction(acct.tokenAccount, acct.programId, blockhash)
            .getOrNull() ?: continue
        val broadcast = broadcastSignedTransactionBase64(signed, false, true)
        // Only broadcasts that succeed are counted; signing failures and rejected broadcasts leave
        // the count unchanged.
        if (broadcast.isSuccess) reclaimed += 1
    }

    Result.success(reclaimed)
}
