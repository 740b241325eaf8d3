package com.example.data.model

/**
 * Result of evaluating whether a position should be sold now.
 *
 * - [shouldSellNow]: Sell immediately.
 * - [feeBreakdown]: Fee breakdown for the sell.
 * - [triggerReason]: Optional short tag for why the sell was triggered.
 */
data class NetProfitAccumulatorEvaluation(
    val shouldSellNow: Boolean,
    val feeBreakdown: ExactSellFeeBreakdown,
    val triggerReason: String? = null
)
