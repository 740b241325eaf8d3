package com.example.data.repository

import com.example.data.model.DexTokenBoost
import kotlinx.coroutines.withTimeoutOrNull

/** Top boosted tokens; an empty list on failure or timeout. */
suspend fun MarketRepository.topBoostedTokensFeed(): List<DexTokenBoost> =
    withTimeoutOrNull(3_800L) { topBoostedTokensOrNull(this@topBoostedTokensFeed) }.orEmpty()
