/*
 * Holds one provider's quote: estimated USD bridge and gas cost, and tokens out.
 */
package com.example.data.repository

data class SolToBscQuoteInfo(
    val provider: String,
    val estimatedBridgeAndGasUsd: Double,
    val estimatedTokensOutDecimal: Double
)
