package com.example.data.repository

import com.example.data.model.DexTokenProfile
import kotlinx.coroutines.withTimeoutOrNull

/** Latest token profiles; an empty list on failure or timeout. */
suspend fun MarketRepository.latestTokenProfilesFeed(): List<DexTokenProfile> =
    withTimeoutOrNull(3_800L) { latestTokenProfilesOrNull(this@latestTokenProfilesFeed) }.orEmpty()
