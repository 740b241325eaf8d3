/*
 * Fetches page 1 of a Solana DEX's pools and parses base-token addresses; any exception yields
 * null.
 */
package com.example.data.repository

internal suspend fun MarketRepository.fetchGeckoSolanaDexPools(dexSlug: String): List<String>? = try {
    val raw = geckoApi.getDexPools("solana", dexSlug, 1).string()
    parseGeckoBaseTokenAddresses(raw, "solana")
} catch (e: Throwable) {
    null
}
