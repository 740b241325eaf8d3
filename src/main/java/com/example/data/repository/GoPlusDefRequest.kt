/*
 * Fetches GoPlus token info for the chain and address, returning null if it exceeds 3500 ms.
 */
package com.example.data.repository

import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONObject

suspend fun goPlusDefRequest(
    repository: BscRpcRepository,
    numChainId: String,
    clean: String
): JSONObject? {
    return withTimeoutOrNull(3500) {
        repository.fetchGoPlusTokenInfo(numChainId, clean)
    }
}
