/*
 * Passes the cycle straight to fetchJupiterV2RunnerMints and returns its list as the Jupiter feed.
 */
package com.example.data.repository

internal suspend fun MarketRepository.fetchJupiterFeed(cycle: Int): List<String> =
    fetchJupiterV2RunnerMints(cycle)
