/*
 * Gets the latest token profiles, giving up after 3500 milliseconds and returning an empty list on
 * either timeout or failure.
 */
package com.example.data.repository

import com.example.data.model.DexTokenProfile
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun MarketRepository.profileDeferred(): List<DexTokenProfile> =
    withTimeoutOrNull(3500) { latestTokenProfilesWithin() } ?: emptyList()
