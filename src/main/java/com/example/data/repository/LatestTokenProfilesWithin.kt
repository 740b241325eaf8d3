/*
 * Calls the DEX API for the latest token profiles, turning any thrown exception into null.
 */
package com.example.data.repository

import com.example.data.model.DexTokenProfile

internal suspend fun MarketRepository.latestTokenProfilesWithin(): List<DexTokenProfile>? =
    runCatching { dexApi.getLatestTokenProfiles() }.getOrNull()
