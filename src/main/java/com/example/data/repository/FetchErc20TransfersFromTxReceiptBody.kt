/*
 * Collects the addresses of contracts whose receipt logs match the erc20TransferTopic constant in
 * the first topic and name the recipient in the third. It asks the chain's endpoints in order and
 * uses the first one that answers without throwing.
 */
package com.example.data.repository

import com.example.data.wallet.EvmBscCrypto
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun BscRpcRepository.fetchErc20TransfersFromTxReceiptBody(destTxHash: String, recipientAddress: String, chainKey: String): List<String> {
    val cleanHash = destTxHash.trim()
    // The recipient is normalised to 40 lowercase hex digits so it can be matched against the tail
    // of a lowercased topic.
    val recipient = recipientAddress.trim().removePrefix("0x").lowercase()
    // A full hash is "0x" plus 64 hex digits, 66 characters, but this check only rejects strings
    // without the prefix or shorter than 60.
    if (!cleanHash.startsWith("0x") || cleanHash.length < 60 || recipient.length != 40) return emptyList()

    val erc20TransferTopic = "0xddf252ad1be2c89b69c2b068fc378daa952ba7f163c4a11628f55a4df523b3ef"
    endpointsForChain(chainKey).forEach { rpcEndpoint ->
        val found = runCatching {
            val body = JSONObject().apply {
                put("jsonrpc", "2.0")
                put("id", 51)
                put("method", "eth_getTransactionReceipt")
                put("params", JSONArray().put(cleanHash))
            }
            val parsed = JSONObject(postJson(rpcEndpoint, body))
            // A null result, as for an unknown or pending transaction, is returned as an empty
            // list and counts as a success, so later endpoints are not asked.
            val result = parsed.optJSONObject("result") ?: return@runCatching emptyList<String>()
            val logs = result.optJSONArray("logs") ?: return@runCatching emptyList<String>()
            // The linked set drops repeated addresses (exact string match) and keeps the order in
            // which the logs list them.
            val tokens = linkedSetOf<String>()
            for (i in 0 until logs.length()) {
                val log = logs.optJSONObject(i) ?: continue
                val topics = log.optJSONArray("topics") ?: continue
                if (topics.length() < 3) continue
                if (!topics.optString(0).equals(erc20TransferTopic, ignoreCase = true)) continue
                val topicTo = topics.optString(2).lowercase()
                // An indexed address sits right-aligned in its 32-byte topic, so the suffix match
                // compares the recipient against the topic's last 40 hex digits.
                if (!topicTo.endsWith(recipient)) continue
                val tokenAddress = log.optString("address").trim()
                if (EvmBscCrypto.isValidEvmAddress(tokenAddress)) tokens.add(tokenAddress)
            }
            tokens.toList()
        }.getOrNull()

        if (found != null) return found
    }

    return emptyList()
}
