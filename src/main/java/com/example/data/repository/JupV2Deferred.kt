/*
 * Returns the Jupiter V2 runner mints from fetchJupiterV2RunnerMints, passing the cycle through
 * unchanged.
 */
package com.example.data.repository

internal suspend fun MarketRepository.jupV2Deferred(cycle: Int): List<String> =
    fetchJupiterV2RunnerMints(cycle)
