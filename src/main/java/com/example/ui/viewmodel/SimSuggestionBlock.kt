package com.example.ui.viewmodel

import com.example.data.model.MemecoinMarketItem
import com.example.data.model.ProfitStrategySuggestion

/**
 * Simulates using the current config, learning memory and blacklist, and hands the suggestion back
 * to the caller.
 */
internal fun MoonPulseViewModel.simSuggestionBlock(
    marketItems: List<MemecoinMarketItem>
): ProfitStrategySuggestion = DayTraderEngine.runProfitStrategySimulation(
    ledger = marketItems,
    config = _dayTradeConfig.value,
    memory = _learningMemory.value,
    blacklist = _blacklistedDevProfiles.value
)
