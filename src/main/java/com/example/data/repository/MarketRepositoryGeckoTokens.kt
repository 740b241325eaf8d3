/*
 * Collects base-token addresses from trending and new pools on three chains into one list, or
 * returns null on failure.
 */
package com.example.data.repository

/**
 * A failure in any of the six requests or parses discards every address gathered so far.
 */
internal suspend fun MarketRepository.fetchGeckoTokens(): List<String>? = runCatching {
    buildList {
        // The list runs chain by chain, with trending pools before new ones, and duplicates are
        // not removed here.
        addAll(parseGeckoBaseTokenAddresses(geckoApi.getTrendingPools("solana").string(), "solana"))
        addAll(parseGeckoBaseTokenAddresses(geckoApi.getNewPools("solana").string(), "solana"))
        addAll(parseGeckoBaseTokenAddresses(geckoApi.getTrendingPools("bsc").string(), "bsc"))
        addAll(parseGeckoBaseTokenAddresses(geckoApi.getNewPools("bsc").string(), "bsc"))
        addAll(parseGeckoBaseTokenAddresses(geckoApi.getTrendingPools("base").string(), "base"))
        addAll(parseGeckoBaseTokenAddresses(geckoApi.getNewPools("base").string(), "base"))
    }
}.getOrNull()
