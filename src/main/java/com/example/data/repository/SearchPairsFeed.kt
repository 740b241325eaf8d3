package com.example.data.repository

import com.example.data.model.DexPair
import kotlinx.coroutines.withTimeoutOrNull

/** Pairs matching [q]; an empty list on failure or timeout. */
suspend fun MarketRepository.searchPairsFeed(q: String): List<DexPair> =
    withTimeoutOrNull(2_400L) { searchPairsOrNull(this@searchPairsFeed, q) }.orEmpty()
