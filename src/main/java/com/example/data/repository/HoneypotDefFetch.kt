/*
 * Requests the Honeypot.is check for the address and chain, parsing the body as JSON and returning
 * null on any thrown error.
 */
package com.example.data.repository

import org.json.JSONObject

suspend fun honeypotFetch(
    repository: BscRpcRepository,
    clean: String,
    numChainId: String
): JSONObject? {
    return try {
        val urlHp = "https://api.honeypot.is/v2/IsHoneypot?address=$clean&chainID=$numChainId"
        JSONObject(repository.getUrl(urlHp))
    } catch (t: Throwable) {
        null
    }
}
