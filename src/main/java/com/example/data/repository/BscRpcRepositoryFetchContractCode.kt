/*
 * Asks each endpoint in turn for the bytecode at address clean at the latest block. It returns the
 * first non-blank result, or null if every endpoint fails or returns blank.
 */
package com.example.data.repository

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun BscRpcRepository.fetchContractCode(endpoints: List<String>, clean: String): String? {
    var code: String? = null
    for (endpoint in endpoints) {
        val currentCode = runCatching {
            val body = JSONObject()
                .put("jsonrpc", "2.0")
                .put("id", 9)
                .put("method", "eth_getCode")
                .put("params", JSONArray().put(clean).put("latest"))
            postRpc(endpoint, body).optString("result", "")
        }.getOrNull()
        if (!currentCode.isNullOrBlank()) {
            code = currentCode
            break
        }
    }
    return code
}
