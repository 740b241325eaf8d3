/*
 * Looks up GoPlus token security data for one contract and returns the entry keyed by the
 * lowercased address. It returns null on any request or parse failure.
 */
package com.example.data.repository

import org.json.JSONObject

internal suspend fun BscRpcRepository.fetchGoPlusTokenInfo(numChainId: String, clean: String): JSONObject? {
    val info = runCatching {
        val contract = clean
        val endpoint =
            "https://api.gopluslabs.io/api/v1/token_security/$numChainId?contract_addresses=${contract.lowercase()}"
        val json = JSONObject(getUrl(endpoint))
        json.optJSONObject("result")?.optJSONObject(contract.lowercase())
    }.getOrNull()
    return info
}
