package com.example.ui.viewmodel

import com.example.data.model.BotExecutionMode
import com.example.data.model.DayTradeConfig
import com.example.data.model.DayTradePosition
import com.example.data.model.DayTraderStats
import com.example.data.model.WalletAccountingState

/**
 * Computes day-trader stats for the positions of the given mode. In live mode the starting
 * equity is the wallet's recorded starting balance when known, otherwise the configured capital.
 */
internal suspend fun computeDayTraderStats(
    positions: List<DayTradePosition>,
    mode: BotExecutionMode,
    accounting: WalletAccountingState,
    cfg: DayTradeConfig
): DayTraderStats {
    // Only positions of the requested mode count, so stats for one mode never include trades from
    // another.
    val modePositions = positions.filter { it.mode == mode }
    val startEquity = if (mode == BotExecutionMode.PUMP_PORTAL_LIVE) {
        // A null wallet starting balance falls back to the configured capital.
        accounting.startWalletUsd ?: cfg.startingCapitalUsd
    } else {
        cfg.startingCapitalUsd
    }
    return DayTraderEngine.computeStats(modePositions, startEquity)
}
