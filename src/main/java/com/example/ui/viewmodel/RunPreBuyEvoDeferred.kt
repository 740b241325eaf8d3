/*
 * Runs the pre-buy evolution council under an 1800 ms timeout; null means time ran out, not a
 * false verdict.
 */
package com.example.ui.viewmodel

import com.example.data.model.MemecoinMarketItem

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun MoonPulseViewModel.runPreBuyEvoDeferred(
    marketItems: List<MemecoinMarketItem>
): Boolean? = withTimeoutOrNull(1800) {
    runPreBuyEvoDeferredCouncil(marketItems)
}
