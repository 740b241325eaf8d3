/*
 * Reports Base readiness latency in milliseconds, or null when the chain scope excludes Base.
 */
package com.example.ui.viewmodel

import com.example.data.model.DayTradeChainScope
import com.example.data.model.DayTradeConfig

internal suspend fun MoonPulseViewModel.baseLatencyMs(cfg: DayTradeConfig): Long? {
    if (cfg.chainScope != DayTradeChainScope.SOLANA_ONLY && cfg.chainScope != DayTradeChainScope.BNB_ONLY) {
        // A failed probe also yields null, so callers cannot tell it apart from out-of-scope.
        return bscRpcRepo.checkBaseReadinessLatencyMs().getOrNull()
    }
    return null
}
