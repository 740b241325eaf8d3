package com.example.widget

/** 一条持仓摘要 */
data class WidgetOpenTradeSummary(
    val symbol: String,
    val chainId: String,         // "sol" / "bsc"
    val tokenAddress: String,
    val entryPriceUsd: Double,
    val currentPriceUsd: Double,
    val pnlPct: Double,          // 相对入场，±%
    val netProfitUsd: Double,
)
