/*
 * Carries USD figures for selling a position now: gross value, entry and exit costs, net proceeds
 * and profit, breakeven price and a sell-now flag.
 */
package com.example.data.model

/**
 * No property has a default, so callers must supply every figure.
 */
data class ExactSellFeeBreakdown(
    val grossSellValueUsd: Double,
    val entryFeesPaidUsd: Double,
    val estimatedSellSwapFeeUsd: Double,
    val estimatedExitPriorityAndSlippageUsd: Double,
    val totalExitCostUsd: Double,
    val totalRoundTripFeesUsd: Double,
    val netRealizedProceedsUsd: Double,
    val netProfitAfterAllFeesUsd: Double,
    val netProfitAfterAllFeesPct: Double,
    val requiredBreakevenPriceUsd: Double,
    val isNetProfitableToSellNow: Boolean
)
