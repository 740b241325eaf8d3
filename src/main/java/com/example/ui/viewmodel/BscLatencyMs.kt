/*
 * Reports BSC readiness latency in milliseconds, or null when the chain scope excludes BSC.
 */
package com.example.ui.viewmodel

import com.example.data.model.DayTradeChainScope
import com.example.data.model.DayTradeConfig

internal suspend fun MoonPulseViewModel.bscLatencyMs(cfg: DayTradeConfig): Long? {
    // SOLANA_ONLY and BASE_ONLY skip the probe; any other scope, such as SOL_AND_BNB, runs it and
    // maps failure to null.
    if (cfg.chainScope != DayTradeChainScope.SOLANA_ONLY && cfg.chainScope != DayTradeChainScope.BASE_ONLY) {
        return bscRpcRepo.checkBscReadinessLatencyMs().getOrNull()
    }
    return null
}
