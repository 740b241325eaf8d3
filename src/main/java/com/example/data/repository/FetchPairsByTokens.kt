/*
 * Fetches pairs for the first 20 addresses in one comma-joined request; any thrown failure or null
 * pairs yields an empty list.
 */
package com.example.data.repository

import com.example.data.model.DexPair

internal suspend fun MarketRepository.fetchPairsByTokens(caList: List<String>): List<DexPair> = runCatching {
    dexApi.getPairsByTokens(caList.take(20).joinToString(",")).pairs ?: emptyList()
}.getOrNull() ?: emptyList()
