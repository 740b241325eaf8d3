/*
 * Runs the AI strategy evolution with force on, returning its Boolean result.
 */
package com.example.ui.viewmodel

import com.example.data.model.MemecoinMarketItem

internal suspend fun MoonPulseViewModel.runEvolutionBlock(marketItems: List<MemecoinMarketItem>): Boolean =
    triggerAiStrategyEvolutionInternal(marketItems, force = true)
