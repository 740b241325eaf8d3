/*
 * Holds six required strings for one audit entry; none has a default.
 */
package com.example.data.model

data class BridgeOrderAuditItem(
    val symbol: String,
    val txHash: String,
    val protocol: String,
    val status: String,
    val details: String,
    val explorerUrl: String
)
