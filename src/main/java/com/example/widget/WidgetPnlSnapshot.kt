package com.example.widget

/**
 * PnL 快照，供 Widget 渲染。
 */
data class WidgetPnlSnapshot(
    val netProfitUsd: Double = 0.0,
    val winRatePct: Double = 0.0,          // 0.0 ~ 100.0
    val winCount: Int = 0,
    val lossCount: Int = 0,
    val rentTargetUsd: Double = 2000.0,    // 默认 $2000 房租目标
    val openCount: Int = 0,
    val isAutoRunning: Boolean = false,
    val executionModeBadge: String = "LIVE",
    val lastUpdatedMs: Long = 0L,
    val topOpenTrades: List<WidgetOpenTradeSummary> = emptyList(),
)
