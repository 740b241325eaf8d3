/*
 * Builds the expanded day-trade market list by running a chain sweep and a feed fetch at the same
 * time, then placing the sweep results before the feed results.
 */
package com.example.ui.viewmodel

import com.example.data.model.DayTradeChainScope
import com.example.data.model.DayTradeConfig
import com.example.data.model.MemecoinMarketItem
import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun MoonPulseViewModel.expandedDayTrade(cfg: DayTradeConfig): List<MemecoinMarketItem> = supervisorScope {
    val includeSol = cfg.chainScope == DayTradeChainScope.SOLANA_ONLY || cfg.chainScope == DayTradeChainScope.SOL_AND_BNB
    val includeBsc = cfg.chainScope == DayTradeChainScope.BNB_ONLY || cfg.chainScope == DayTradeChainScope.SOL_AND_BNB
    // SOL_AND_BNB also turns on Base, so that scope sweeps all three chains.
    val includeBase = cfg.chainScope == DayTradeChainScope.BASE_ONLY || cfg.chainScope == DayTradeChainScope.SOL_AND_BNB
    val tacticalSweepDef = async {
        // A sweep that runs past 4400 ms is cancelled and adds an empty list rather than an error.
        withTimeoutOrNull(4400L) {
            sweepMarkets(includeSol, includeBsc, includeBase)
        } ?: emptyList()
    }
    // Under supervisorScope, a failure here does not cancel the sweep, but it is rethrown at the
    // await below.
    val feedDef = async { feedDefinition() }
    val tactical = tacticalSweepDef.await()
    val extra = feedDef.await()
    tactical + extra
}
