/*
 * Searches tokens by turning a normalized query into a ranked list of market items wrapped in a
 * Result. A blank query returns an empty success. Otherwise pairs gathered inside a coroutine
 * scope are filtered, reduced to one pair per chain and base address, mapped to domain items using
 * the cached profile and boost maps, and sorted by how closely they match. Cancellation
 * propagates, while any other exception is logged and returned as a failure.
 */
package com.example.data.repository

import android.util.Log

import com.example.data.model.MemecoinMarketItem

import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.coroutineScope

internal suspend fun MarketRepository.searchTokens(query: String): Result<List<MemecoinMarketItem>> {
        return try {
            val cleanQ = MarketRepository.normalizeOmniSearchQuery(query)
            if (cleanQ.isBlank()) {
                Result.success(emptyList())
            } else {
                // The timestamp is read once, so every mapped item gets the same time.
                val now = System.currentTimeMillis()

                // Explicit contract address lookups (hex or Solana-style) bypass the wrapped/native token filter
                val isDirectAddress = (cleanQ.startsWith("0x", ignoreCase = true) && cleanQ.length == 42) ||
                        (cleanQ.length in 32..48 && !cleanQ.contains(" ") && cleanQ.all { it.isLetterOrDigit() })

                val combinedPairs = coroutineScope {
                    MarketRepositorySearchTokensCombinedPairs(this@searchTokens, cleanQ, isDirectAddress)(this)
                }
                val lowerQ = cleanQ.lowercase(Locale.US)

                val refined = combinedPairs.filter { p ->
                    val address = p.baseToken?.address.orEmpty()
                    val sym = p.baseToken?.symbol
                    // A pair is kept only with a non-blank base address and a non-blank USD price.
                    // Wrapped or native base tokens are dropped unless the query is a direct
                    // address.
                    address.isNotBlank() &&
                        (isDirectAddress || !MarketRepository.isWrappedOrNativeBaseToken(address, sym)) &&
                        !p.priceUsd.isNullOrBlank()
                }

                // The key is chain plus base address in lowercase, such as "ethereum_0xabc". In
                // each group the pair with the highest liquidity.usd wins, and a null counts as
                // 0.0.
                val distinctPairs = refined
                    .groupBy { (it.chainId.orEmpty()).lowercase() + "_" + (it.baseToken?.address.orEmpty()).lowercase() }
                    .mapNotNull { (_, group) -> group.maxByOrNull { it.liquidity?.usd ?: 0.0 } }

                val items = distinctPairs.mapNotNull { p ->
                    val baseAddr = p.baseToken?.address?.lowercase()
                    // Both cache maps are read with the lowercased base address.
                    val profile = baseAddr?.let { cachedProfileMap[it] }
                    val boost = baseAddr?.let { cachedBoostMap[it] }

                    mapPairToDomain(p, profile, boost, now)
                }
                    .distinctBy { it.id }
                    .sortedWith(
                        compareByDescending<MemecoinMarketItem> {
                            // Descending on booleans puts true first, so exact matches lead.
                            // Substring matches come next, then larger marketCapUsd.
                            it.symbol.equals(cleanQ, ignoreCase = true) ||
                                it.name.equals(cleanQ, ignoreCase = true) ||
                                it.tokenAddress.equals(cleanQ, ignoreCase = true)
                        }.thenByDescending {
                            it.symbol.lowercase().contains(lowerQ) ||
                                it.name.lowercase().contains(lowerQ) ||
                                it.tokenAddress.lowercase().contains(lowerQ)
                        }.thenByDescending { it.marketCapUsd }
                    )

                Result.success(items)
            }
        } catch (e: CancellationException) {
            // Rethrowing keeps coroutine cancellation from being turned into a failure Result.
            throw e
        } catch (e: Exception) {
            Log.e("MarketRepository", "Search tokens failed for $query", e)
            Result.failure(e)
        }
    }
