package com.example.data.repository

import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends one JSON-RPC call to the chain's endpoints in order and returns the first reply that
 * carries a result. A JSON-RPC error object counts as a failure, so the next endpoint is tried.
 */
internal fun BscRpcRepository.jsonRpc(method: String, params: JSONArray, chainKey: String): Result<JSONObject> {
    val label = chainLabel(chainKey)
    var lastError: Throwable? = null
    for (endpoint in endpointsForChain(chainKey)) {
        val result = runCatching {
            val body = JSONObject()
                .put("jsonrpc", "2.0")
                .put("id", 1)
                .put("method", method)
                .put("params", params)
            val response = postRpc(endpoint, body)
            response.optJSONObject("error")?.let { err ->
                error(err.optString("message", "$label $method error"))
            }
            if (!response.has("result")) error("$label $method returned no result")
            response
        }
        if (result.isSuccess) return result
        lastError = result.exceptionOrNull()
    }
    return Result.failure(lastError ?: IllegalStateException("$label RPC unreachable"))
}

/**
 * eth_call against [toHex40] (40 hex digits, with or without 0x) at the latest block; returns the
 * raw hex result and throws when no endpoint answers.
 */
internal fun BscRpcRepository.ethCall(toHex40: String, data: String, chainKey: String): String {
    val to = "0x" + toHex40.trim().removePrefix("0x").removePrefix("0X")
    val params = JSONArray()
        .put(JSONObject().put("to", to).put("data", data))
        .put("latest")
    return jsonRpc("eth_call", params, chainKey).getOrThrow().optString("result", "0x")
}
