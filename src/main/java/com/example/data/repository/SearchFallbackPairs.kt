/*
 * Merges the pairs from four searchPairs queries, run one after another, into a single list.
 */
package com.example.data.repository

import com.example.data.model.DexPair

/**
 * One failing query drops every result and gives null, which differs from an empty list when the
 * searches simply find nothing.
 */
private suspend fun searchFallbackPairs(repository: MarketRepository): List<DexPair>? { return try { repository.dexApi.searchPairs("raydium").pairs.orEmpty() + repository.dexApi.searchPairs("pump").pairs.orEmpty() + repository.dexApi.searchPairs("meteora").pairs.orEmpty() + repository.dexApi.searchPairs("pepe").pairs.orEmpty() } catch (_: Throwable) { null } }
