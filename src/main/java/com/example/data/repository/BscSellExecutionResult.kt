package com.example.data.repository

/**
 * Result of a BSC token sell.
 *
 * @param txSignature    Transaction signature.
 * @param routeUsed      Human-readable provider name of the route used.
 * @param realizedUsdEst Estimated USD received.
 */
data class BscSellExecutionResult(
    val txSignature: String,
    val routeUsed: String,
    val realizedUsdEst: Double
)
