/*
 * Represents one day-trade position as an immutable record and derives its valuation from the
 * stored prices, fractions and status. Price fields feed the entry-relative multiples, which feed
 * market cap, moonbag value and unrealized value, and those in turn feed netProfitUsd, pnlPercent
 * and isWin. Profit is computed one of three ways: closed, active moonbag, or still open.
 */
package com.example.data.model

data class DayTradePosition(
    val id: String,
    val symbol: String,
    val name: String,
    val chainId: String,
    val dexId: String,
    val tokenAddress: String,
    val iconUrl: String? = null,
    
    val mode: BotExecutionMode,
    val routerMode: DayTradeRouterMode,
    val status: DayTradeStatus,
    
    val investedUsd: Double,
    val investedSol: Double,
    val realizedUsd: Double = 0.0,
    val realizedSol: Double = 0.0,
    val moonbagUsd: Double = 0.0,
    val moonbagSol: Double = 0.0,
    val moonbagEntryPriceUsd: Double = 0.0,
    val remainingFraction: Double = 1.0,
    val highestScaleTierSold: Int = 0,
    val feesPaidUsd: Double = 0.0,
    
    val entryPriceUsd: Double,
    val currentPriceUsd: Double,
    val peakPriceUsd: Double,
    val entryMarketCapUsd: Double = 280_000.0,
    val entryLiquidityUsd: Double = 0.0,
    val priceHistoryUsd: List<Double>,

    val confluenceScore: Int,
    val entryReason: String = "A+ Orderflow & Momentum Confluence Trigger",
    val entrySignals: List<String> = emptyList(),

    val routeUsed: String = "",
    val tradeWarning: String? = null,

    val isProfitLocked: Boolean = false,
    val trailingFloorPct: Double? = null,
    val txSignature: String? = null,
    val exitTxSignature: String? = null,
    val executionLatencyMs: Int = 140,
    val openedAtMs: Long = System.currentTimeMillis(),
    val closedAtMs: Long? = null,
    val exitReason: String = "",

    val expectedExitUsd: Double = 0.0,
    val slippageUsd: Double = 0.0,
    val slippagePct: Double = 0.0,
    val isOnChainVerified: Boolean = false,
    val preBuyWalletSol: Double? = null,
    val postSellWalletSol: Double? = null,
    val rentReclaimedSol: Double = 0.0,
    /** Tokens that reached the wallet on the buy (BSC/Base: the bridged amount that arrived). */
    val tokenAmount: Double = 0.0
) {
    val openedAt: Long get() = openedAtMs
    // Only the two SOLD_ALL statuses count as closed, so every other status, including
    // MOONBAG_RUNNER, is valued as live.
    val isClosed: Boolean get() = status == DayTradeStatus.SOLD_ALL_PROFIT || status == DayTradeStatus.SOLD_ALL_EXITED
    val isMoonbagActive: Boolean get() = status == DayTradeStatus.MOONBAG_RUNNER && moonbagUsd > 0.0
    // The fraction is clamped to 0..1 and truncated, so 0.456 gives 45.
    val remainingPct: Int get() = (remainingFraction.coerceIn(0.0, 1.0) * 100.0).toInt()
    val rawPnlPct: Double get() = if (entryPriceUsd > 0) ((currentPriceUsd - entryPriceUsd) / entryPriceUsd) * 100.0 else 0.0
    // Floored at 1.0 and defaulting to 1.0 when the entry price is not positive, so this never
    // reports a peak below entry.
    val peakMultiple: Double get() = if (entryPriceUsd > 0) (peakPriceUsd / entryPriceUsd).coerceAtLeast(1.0) else 1.0
    val currentMultiple: Double get() = if (entryPriceUsd > 0) (currentPriceUsd / entryPriceUsd).coerceAtLeast(0.0) else 1.0
    // A non-positive entry cap falls back to 280,000, and the multiple is floored at 0.05. For
    // example, a multiple of 0.01 still gives 280,000 × 0.05 = 14,000, and the result never drops
    // below 1,000.
    val currentMarketCapUsd: Double get() = ((entryMarketCapUsd.takeIf { it > 0 } ?: 280_000.0) * currentMultiple.coerceAtLeast(0.05)).coerceAtLeast(1_000.0)
    val peakMarketCapUsd: Double get() = maxOf(currentMarketCapUsd, (entryMarketCapUsd.takeIf { it > 0 } ?: 280_000.0) * peakMultiple.coerceAtLeast(1.0))
    // The 1e-6 tolerance keeps float rounding from missing an exact 2x or +100%, and any one of
    // the three checks is enough.
    val hasReached2xForMoonbag: Boolean get() = currentMultiple + 1e-6 >= 2.0 || peakMultiple + 1e-6 >= 2.0 || rawPnlPct + 1e-6 >= 100.0
    val liveMoonbagValueUsd: Double get() = if (isMoonbagActive) {
        // The moonbag is revalued from its own entry price, falling back to the position entry
        // price. For example, moonbagUsd 50 bought at 0.002 and now at 0.003 is worth 75.
        val initialProxied = if (moonbagEntryPriceUsd > 0) moonbagEntryPriceUsd else entryPriceUsd
        val multiplier = if (initialProxied > 0) (currentPriceUsd / initialProxied).coerceAtLeast(0.0) else 1.0
        moonbagUsd * multiplier
    } else 0.0
    val liveMoonbagValueSol: Double get() = if (isMoonbagActive) {
        val initialProxied = if (moonbagEntryPriceUsd > 0) moonbagEntryPriceUsd else entryPriceUsd
        val multiplier = if (initialProxied > 0) (currentPriceUsd / initialProxied).coerceAtLeast(0.0) else 1.0
        moonbagSol * multiplier
    } else 0.0
    val unrealizedUsd: Double get() {
        if (isClosed) return 0.0
        if (isMoonbagActive) return liveMoonbagValueUsd
        // An open position values only the unsold share of the original cost at the current
        // multiple.
        val remainingCost = investedUsd * remainingFraction.coerceIn(0.0, 1.0)
        return (remainingCost * currentMultiple).coerceAtLeast(0.0)
    }
    val netProfitUsd: Double get() {
        if (isClosed) {
            return realizedUsd - investedUsd
        } else if (isMoonbagActive) {
            return (realizedUsd + liveMoonbagValueUsd) - investedUsd
        } else {
            // The fee is charged only on open positions, on the unsold cost times feeBps / 10,000.
            // For example, 100 invested with 0.5 remaining and feeBps 100 gives 0.5.
            val fee = investedUsd * remainingFraction.coerceIn(0.0, 1.0) * (routerMode.feeBps / 10_000.0)
            return (realizedUsd + unrealizedUsd) - investedUsd - fee
        }
    }
    val pnlUsd: Double get() = netProfitUsd
    // This falls back to the raw price change when nothing was invested.
    val pnlPercent: Double get() = if (investedUsd > 0) (netProfitUsd / investedUsd) * 100.0 else rawPnlPct
    // An open position that is not a moonbag is never a win.
    val isWin: Boolean get() = (isClosed && realizedUsd >= investedUsd) || (isMoonbagActive && (realizedUsd + liveMoonbagValueUsd) >= investedUsd)
}
