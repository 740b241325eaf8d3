/*
 * Fetches USD prices and symbols for token addresses from the DexScreener tokens endpoint in
 * batches. For each base token it keeps the quote of its most liquid pair, and the map is keyed by
 * lowercase address.
 */
package com.example.data.repository

import com.example.data.wallet.EvmBscCrypto
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun BscRpcRepository.fetchEvmTokenLiveQuotesBody(tokenAddresses: List<String>): Map<String, Pair<String, Double>> {
    // Addresses that differ only in case count as one, and the first spelling is kept and sent in
    // the URL as given.
    val validAddresses = tokenAddresses
        .map { it.trim() }
        .filter { EvmBscCrypto.isValidEvmAddress(it) }
        .distinctBy { it.lowercase() }
    if (validAddresses.isEmpty()) return emptyMap()

    val out = mutableMapOf<String, Pair<String, Double>>()
    // Each comma-joined request holds at most 25 addresses, so 60 addresses make three requests of
    // 25, 25 and 10.
    validAddresses.chunked(25).forEach { batch ->
        // A failed batch is skipped; the other batches still contribute quotes.
        runCatching {
            val url = "https://api.dexscreener.com/latest/dex/tokens/${batch.joinToString(",")}"
            val body = getUrl(url)
            val pairsJson = JSONObject(body).optJSONArray("pairs") ?: JSONArray()
            val liquidityByToken = mutableMapOf<String, Double>()
            for (i in 0 until pairsJson.length()) {
                val pair = pairsJson.optJSONObject(i) ?: continue
                val baseToken = pair.optJSONObject("baseToken") ?: continue
                val baseAddress = baseToken.optString("address").trim().lowercase()
                val symbol = baseToken.optString("symbol").trim()
                val price = pair.optString("priceUsd").toDoubleOrNull() ?: continue
                val liquidity = pair.optJSONObject("liquidity")?.optDouble("usd", 0.0) ?: 0.0
                // The check !(price > 0.0) also rejects NaN prices, which a plain price <= 0.0
                // test would let through.
                if (baseAddress.isBlank() || !(price > 0.0)) continue
                // The -1.0 default lets the first pair win even with zero or missing liquidity.
                // Because of >=, a later pair with equal liquidity replaces the earlier one.
                val prevLiquidity = liquidityByToken[baseAddress] ?: -1.0
                if (liquidity >= prevLiquidity) {
                    liquidityByToken[baseAddress] = liquidity
                    // Without a symbol the label takes the first six characters of the address,
                    // giving "BEP20-0xabcd" for 0xabcd….
                    out[baseAddress] = (if (symbol.isBlank()) "BEP20-${baseAddress.take(6)}" else symbol) to price
                }
            }
        }
    }
    return out
}
