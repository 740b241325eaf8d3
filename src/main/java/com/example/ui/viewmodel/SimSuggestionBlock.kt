/*
 * Runs the engine's profit strategy simulation on the given items with the current config,
 * learning memory and dev blacklist, returning its suggestion.
 */
package com.example.ui.viewmodel

import com.example.data.model.MemecoinMarketItem
import com.example.data.model.ProfitStrategySuggestion

internal fun MoonPulseViewModel.simSuggestionBlock(
    marketItems: List<MemecoinMarketItem>
): ProfitStrategySuggestion = DayTraderEngine.runProfitStrategySimulation(
    marketItems = marketItems,
    currentConfig = _dayTradeConfig.value,
    learningMemory = _learningMemory.value,
    blacklistedDevProfiles = _blacklistedDevProfiles.value
)
