/*
 * Closes the owner's wrapped SOL token accounts and reports how many closed and how much SOL they
 * held. It lists the accounts once with getTokenAccountsByOwner, trying each endpoint from
 * orderedEndpoints until one answers. Then, for each distinct account, it fetches a fresh
 * blockhash, has the wallet manager sign a close transaction and broadcasts it.
 */
package com.example.data.repository

import com.example.data.wallet.SolanaCrypto
import com.example.data.wallet.SolanaDevWalletManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// ─────────────────────────────────────────────────────────────
//  Close ALL wrapped SOL token accounts of the owner
//  (stuck wSOL dust), reclaiming their lamports.
//
//  Returns Result(closedCount, reclaimedSol).
// ─────────────────────────────────────────────────────────────
suspend fun SolanaRpcRepository.unwrapAllWrappedSol(
    ownerAddressBase58: String,
    walletManager: SolanaDevWalletManager
): Result<Pair<Int, Double>> = withContext(Dispatchers.IO) {
    val owner = ownerAddressBase58.trim()
    // An invalid owner address counts as nothing to close: it returns success with zero accounts
    // and 0.0 SOL, not a failure.
    if (!SolanaCrypto.isValidSolanaAddress(owner)) return@withContext Result.success(0 to 0.0)
    val wsolMint = "So11111111111111111111111111111111111111112"

    // Enumerate wSOL token accounts (not only empty ones — we must also
    // close accounts that still hold stuck wSOL dust).
    val accounts = mutableListOf<EmptyTokenAccount>()
    var listed = false
    var listError: Throwable? = null
    for (endpoint in orderedEndpoints()) {
        try {
            val filter = JSONObject().put("mint", wsolMint)
            val config = JSONObject().put("encoding", "jsonParsed").put("commitment", "confirmed")
            val body = JSONObject()
                .put("jsonrpc", "2.0")
                .put("id", 13)
                .put("method", "getTokenAccountsByOwner")
                .put("params", JSONArray().put(owner).put(filter).put(config))
            val result = postRpc(endpoint, body).optJSONObject("result")
            val values = result?.optJSONArray("value") ?: JSONArray()
            for (i in 0 until values.length()) {
                val item = values.optJSONObject(i) ?: continue
                val pubkey = item.optString("pubkey")
                val accountObj = item.optJSONObject("account") ?: continue
                // A blank owner program falls back to the first known token program ID, which is
                // later passed in to build the close transaction.
                val accountOwner = accountObj.optString("owner").ifBlank { SolanaRpcRepository.TOKEN_PROGRAM_IDS[0] }
                val lamports = accountObj.optLong("lamports", 0L)
                // Accounts holding 5000 lamports or fewer are skipped; the lamports of kept
                // accounts are what gets counted as reclaimed.
                if (pubkey.isNotBlank() && lamports > 5000L) {
                    accounts += EmptyTokenAccount(pubkey, wsolMint, accountOwner, lamports)
                }
            }
            listed = true
            // The first endpoint that returns without throwing ends the search, even if its list
            // is empty.
            break
        } catch (e: Throwable) { listError = e /* try next rpc */ }
    }
    if (!listed) {
        return@withContext Result.failure(listError ?: IllegalStateException("Unable to list wrapped SOL accounts"))
    }
    if (accounts.isEmpty()) return@withContext Result.success(0 to 0.0)

    var closedCount = 0
    var reclaimedLamports = 0L
    for (acct in accounts.distinctBy { it.tokenAccount }) {
        // A blockhash failure stops the whole loop, while a signing failure only skips that
        // account; either way success is returned with the partial counts.
        val blockhash = fetchLatestBlockhash().getOrNull() ?: break
        val signed = walletManager.signSplCloseAccountTransaction(
            acct.tokenAccount,
            acct.programId,
            blockhash
        ).getOrNull() ?: continue
        val sig = broadcastSignedTransactionBase64(signed, false, true)
        if (sig.isSuccess) {
            closedCount++
            reclaimedLamports += acct.lamports
        }
    }

    // Lamports become SOL by dividing by 10^9, e.g. two closed accounts of 2_039_280 lamports each
    // give 0.00407856.
    Result.success(closedCount to reclaimedLamports / 1_000_000_000.0)
}
