/*
 * Fetches DEX pairs for requested token addresses and turns each request into a market item.
 * Unique trimmed addresses are queried in concurrent batches through the repository's dex API.
 * From the results, the most liquid pair with a positive price is kept for each chain and address.
 * Each request is then resolved to one of those pairs, mapped with the repository's cached profile
 * and boost data, and stored under two keys.
 */
package com.example.data.repository

import com.example.data.model.DexPair
import com.example.data.model.MemecoinMarketItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull

internal class BestPairsByTokenAddressesFetcher(
    private val repository: MarketRepository,
    private val requests: List<Pair<String, String>>
) {

    suspend operator fun invoke(scope: CoroutineScope): Map<String, MemecoinMarketItem> {
        val cleanAddrs = requests
            .map { it.first.trim() }
            .filter { it.isNotBlank() }
            .distinct()
        if (cleanAddrs.isEmpty()) return emptyMap()

        // Addresses go out as comma-joined batches of 28, so 60 addresses make three concurrent
        // calls of 28, 28 and 4.
        val chunkSize = 28
        val allPairs = coroutineScope {
            cleanAddrs.chunked(chunkSize).map { chunk ->
                async {
                    // A batch that throws or runs past 3200 ms yields an empty list and drops only
                    // its own addresses.
                    withTimeoutOrNull(3200L) {
                        runCatching {
                            repository.dexApi.getPairsByTokens(chunk.joinToString(",")).pairs ?: emptyList()
                        }.getOrNull()
                    } ?: emptyList()
                }
            }.awaitAll().flatten()
        }
        if (allPairs.isEmpty()) return emptyMap()

        val now = System.currentTimeMillis()
        // Build a quick lookup: chainId_BaseTokenAddress -> PrimaryPair
        val bestByChainAndAddr = HashMap<String, DexPair>(allPairs.size)
        for (p in allPairs) {
            // Chain and address are trimmed and lowercased for the key, and pairs with a missing
            // key part or an unparsable or non-positive price are skipped.
            val addr = p.baseToken?.address?.trim()?.lowercase().orEmpty()
            val c = p.chainId?.trim()?.lowercase().orEmpty()
            val price = p.priceUsd?.toDoubleOrNull() ?: 0.0
            if (addr.isBlank() || c.isBlank() || price <= 0.0) continue
            
            val combinedKey = "${c}_${addr}"
            val prev = bestByChainAndAddr[combinedKey]
            // Missing liquidity counts as 0.0, and because the comparison is strict, a tie keeps
            // the pair seen first.
            val liq = p.liquidity?.usd ?: 0.0
            // Keep the pair with the highest liquidity
            if (prev == null || liq > (prev.liquidity?.usd ?: 0.0)) {
                bestByChainAndAddr[combinedKey] = p
            }
        }

        val out = HashMap<String, MemecoinMarketItem>(requests.size)
        for ((addrRaw, chainIdRaw) in requests) {
            // Normalised the same way as the pair keys, so case and whitespace differences still
            // match.
            val addrKey = addrRaw.trim().lowercase()
            val chainKey = chainIdRaw.trim().lowercase()
            
            // Prefer an exact match on both chain and address.
            val combinedKey = "${chainKey}_${addrKey}"
            val pair = bestByChainAndAddr[combinedKey] ?: run {
                // Otherwise fall back to the most liquid pair for this address on any chain.
                bestByChainAndAddr.values.filter { it.baseToken?.address?.equals(addrKey, ignoreCase = true) == true }
                    .maxByOrNull { it.liquidity?.usd ?: 0.0 } ?: continue
            }

            // A null mapping result skips the request.
            val mapped = repository.mapPairToDomain(
                pair = pair,
                profile = repository.cachedProfileMap[addrKey],
                activeBoost = repository.cachedBoostMap[addrKey],
                now = now,
            ) ?: continue
            // Store under both the combined key and the address alone
            out[combinedKey] = mapped
            // If two requests share an address, the later one overwrites this address-only entry.
            out[addrKey] = mapped
        }
        return out
    }
}
