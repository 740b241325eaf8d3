/*
 * Posts two JSON payloads to the same endpoint concurrently and returns both results as a pair,
 * supply first.
 */
package com.example.data.repository

import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope
import org.json.JSONObject

internal suspend fun SolanaRpcRepository.fetchSupplyAndLargest(
    endpoint: String,
    supplyPayload: JSONObject,
    largestPayload: JSONObject
): Pair<JSONObject, JSONObject> = supervisorScope {
    val supplyDef = async { postRpc(endpoint, supplyPayload) }
    val largestDef = async { postRpc(endpoint, largestPayload) }
    // If either request fails, its await rethrows that exception, and the supervisor scope does
    // not cancel the other request.
    supplyDef.await() to largestDef.await()
}
