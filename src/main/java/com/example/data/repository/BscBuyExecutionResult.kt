/*
 * Immutable buy result: transaction signature, route used, estimated tokens out and combined
 * gas-plus-bridge cost in USD.
 */
package com.example.data.repository

data class BscBuyExecutionResult(
    val txSignature: String,
    val routeUsed: String,
    val estTokensOutDecimal: Double,
    val gasAndBridgeCostUsd: Double
)
