/*
 * Caps the token pair fetch at 2800 milliseconds and returns an empty list when the time runs out.
 */
package com.example.data.repository

import com.example.data.model.DexPair
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun MarketRepository.fetchPairsWithTimeout(caList: List<String>): List<DexPair> =
    withTimeoutOrNull(2800) { fetchPairsByTokens(caList) } ?: emptyList()
