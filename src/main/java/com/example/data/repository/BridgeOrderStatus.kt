/*
 * Immutable status of a bridge order: transaction hash, protocol, status text and completion flag,
 * with optional explorer, received-token and destination-hash details that default to null.
 */
package com.example.data.repository

data class BridgeOrderStatus(
    val txHash: String,
    val protocol: String,
    val status: String,
    val details: String,
    val isCompleted: Boolean,
    val explorerUrl: String? = null,
    val receivedTokenAddress: String? = null,
    val receivedTokenSymbol: String? = null,
    val receivedAmountDecimal: Double? = null,
    val receivedUsd: Double? = null,
    val destTxHash: String? = null
)
