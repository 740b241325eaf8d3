/*
 * Bounds the Honeypot.is lookup to 3500 ms, yielding null on timeout as well as on fetch failure.
 */
package com.example.data.repository

import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONObject

suspend fun honeypotDefRequest(
    repository: BscRpcRepository,
    clean: String,
    numChainId: String
): JSONObject? {
    return withTimeoutOrNull(3500) {
        honeypotFetch(repository, clean, numChainId)
    }
}
