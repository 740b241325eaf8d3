/*
 * Collects token contract addresses linked to a wallet into a list without duplicates, kept in the
 * order first seen. Except on Base, it first reads a Blockscout token listing. It then scans
 * recent blocks with eth_getLogs, trying the chain's endpoints in order and stopping at the first
 * one that finishes every round. Network and parse failures are swallowed. An invalid wallet
 * address returns an empty list, and total failure returns whatever was gathered.
 */
package com.example.data.repository

import com.example.data.wallet.EvmBscCrypto
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun discoverBep20TokenAddresses(
    bscAddress: String,
    repository: BscRpcRepository,
    chainKey: String
): List<String> {
    val cleanAddr = bscAddress.trim()
    if (!EvmBscCrypto.isValidEvmAddress(cleanAddr)) return emptyList()
    // Both lookups add to this set, so an address found by both appears once, at the position
    // where it was first seen.
    val discovered = linkedSetOf<String>()

    // Blockscout token list lookup; skipped on Base, which only uses the eth_getLogs path below.
    if (!repository.isBaseChain(chainKey)) {
        // Any HTTP or JSON failure here is discarded, and the log scan below still runs.
        runCatching {
            val enc = repository.enc(cleanAddr)
            val blockscoutUrl =
                "https://bsc.blockscout.com/api/v2/addresses/$enc/tokens?type=ERC-20"
            val o = JSONObject(repository.getUrl(blockscoutUrl))
            val items = o.optJSONArray("items")
            if (items != null) {
                for (i in 0 until items.length()) {
                    val it = items.optJSONObject(i) ?: continue
                    val tokenInfo = it.optJSONObject("token") ?: continue
                    val addr = tokenInfo.optString("address").trim()
                    if (EvmBscCrypto.isValidEvmAddress(addr)) discovered.add(addr)
                }
            }
        }
    }

    val transferTopic =
        "0xddf252ad1be2c89b69c2b068fc378daa952ba7f163c4a11628f55a4df523b3ef"
    // Builds a 32-byte topic word: the 40 address hex digits, lowercased and left-padded with 24
    // zeros to 64 digits, so 0xAB12… becomes 0x000000000000000000000000ab12….
    val addrPadded =
        "0x" + cleanAddr.removePrefix("0x").lowercase().padStart(64, '0')
    val rpcMethodList = repository.endpointsForChain(chainKey)
    for (endpoint in rpcMethodList) {
        // A failed request marks this endpoint failed and moves on to the next one. Addresses from
        // its earlier rounds stay in the set, so a later endpoint may rescan the same windows.
        val ok = runCatching {
            val numReq = JSONObject().apply {
                put("jsonrpc", "2.0")
                put("id", 52)
                put("method", "eth_blockNumber")
                put("params", JSONArray())
            }
            val bnResp = JSONObject(repository.postJson(endpoint, numReq))
            val bn = bnResp.optString("result").removePrefix("0x").toLongOrNull(16)
                ?: error("Bad blockNumber")
            // Windows cover lo..hi inclusive, which is 45,001 blocks each, walking backwards from
            // the latest block. With bn = 1,000,000, the first window is 955,000–1,000,000 and the
            // next is 909,999–954,999.
            val windowsSize = 45_000L
            var hi = bn
            val roundSpan = 4
            var round = 0
            // Stops after four rounds, or earlier once hi drops to 0 or below, for example after a
            // window clamped to lo = 0 sets hi to -1.
            while (round < roundSpan && hi > 0) {
                val lo = (hi - windowsSize).coerceAtLeast(0L)
                val loHex = "0x" + lo.toString(16)
                val hiHex = "0x" + hi.toString(16)
                val filter = JSONObject().apply {
                    put("fromBlock", loHex)
                    put("toBlock", hiHex)
                    // The first topic must equal transferTopic, the second matches anything, and
                    // the third must equal the padded wallet address.
                    put("topics", JSONArray().put(transferTopic).put(JSONObject.NULL).put(addrPadded))
                }
                val logReq = JSONObject().apply {
                    put("jsonrpc", "2.0")
                    put("id", 53)
                    put("method", "eth_getLogs")
                    put("params", JSONArray().put(filter))
                }
                val logsResp = JSONObject(repository.postJson(endpoint, logReq))
                val result = logsResp.optJSONArray("result")
                if (result != null) {
                    for (i in 0 until result.length()) {
                        val o = result.optJSONObject(i) ?: continue
                        val addr = o.optString("address").trim()
                        if (EvmBscCrypto.isValidEvmAddress(addr)) discovered.add(addr)
                    }
                }
                hi = lo - 1
                round++
            }
            true
        }.getOrDefault(false)
        // Only an endpoint that completed every round ends the search.
        if (ok) break
    }
    return discovered.toList()
}
