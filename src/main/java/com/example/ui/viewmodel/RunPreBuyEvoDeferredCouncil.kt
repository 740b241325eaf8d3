/*
 * Passes the market items to triggerAiStrategyEvolutionInternal with its flag fixed to true and
 * returns its Boolean.
 */
package com.example.ui.viewmodel

import com.example.data.model.MemecoinMarketItem

internal suspend fun MoonPulseViewModel.runPreBuyEvoDeferredCouncil(
    marketItems: List<MemecoinMarketItem>
): Boolean = triggerAiStrategyEvolutionInternal(marketItems, true)
