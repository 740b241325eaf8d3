/*
 * Returns the Raydium V3 runner mints straight from fetchRaydiumV3RunnerMints, adding no timeout
 * or fallback.
 */
package com.example.data.repository

internal suspend fun MarketRepository.raydiumV3Deferred(): List<String> =
    fetchRaydiumV3RunnerMints()
