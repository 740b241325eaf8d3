/*
 * Caps the Jupiter SOL price fetch at 2.4 seconds; a timeout yields null.
 */
package com.example.data.repository

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun fetchJupSolPriceWithTimeout(repo: MarketRepository): Double? =
    withTimeoutOrNull(2_400L) { repo.fetchJupiterSolUsdPrice() }
