/*
 * Looks up a mint's decimal count with getTokenSupply, caching valid answers in mintDecimalsCache
 * so later calls with the same trimmed address skip the network. Only the first two endpoints are
 * tried, and null comes back for an invalid address or when neither endpoint gives a usable
 * answer.
 */
package com.example.data.repository

import com.example.data.wallet.SolanaCrypto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun SolanaRpcRepository.fetchMintDecimals(mintAddressBase58: String): Int? = withContext(Dispatchers.IO) {
    val cleanMint = mintAddressBase58.trim()
    if (!SolanaCrypto.isValidSolanaAddress(cleanMint)) return@withContext null
    mintDecimalsCache[cleanMint]?.let { return@withContext it }

    for (ep in orderedEndpoints().take(2)) {
        val attempt = runCatching {
            val opts = JSONObject().put("commitment", "confirmed")
            val payload = JSONObject().apply {
                put("jsonrpc", "2.0")
                put("id", 20)
                put("method", "getTokenSupply")
                put("params", JSONArray().apply {
                    put(cleanMint)
                    put(opts)
                })
            }
            val response = postRpc(ep, payload)
            val rootVal = response.optJSONObject("result")?.optJSONObject("value")
            // A missing result or decimals field gives -1, which is rejected as null just like any
            // value above 18, so the next endpoint is tried.
            val decimals = rootVal?.optInt("decimals", -1) ?: -1
            if (decimals in 0..18) decimals else null
        }
        attempt.onSuccess { dec ->
            if (dec != null) {
                // Only values within 0–18 are cached; failures are never stored, so a later call
                // asks again.
                mintDecimalsCache[cleanMint] = dec
                return@withContext dec
            }
        }
    }
    null
}
