/*
 * Fetches the latest token profiles from dexApi, returning null instead of throwing on failure.
 */
package com.example.data.repository

import com.example.data.model.DexTokenProfile

internal suspend fun latestTokenProfilesOrNull(repository: MarketRepository): List<DexTokenProfile>? = runCatching {
    repository.dexApi.getLatestTokenProfiles()
}.getOrNull()
