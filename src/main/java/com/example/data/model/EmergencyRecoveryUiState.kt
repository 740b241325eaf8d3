/*
 * Holds one immutable snapshot of a recovery run: a busy flag and summary, Solana results, BSC and
 * Base balances and holdings, bridge audit items, and a timestamp with an optional error.
 */
package com.example.data.model

/**
 * Every property has a default, so the no-argument constructor gives the empty starting state.
 */
data class EmergencyRecoveryUiState(
    val isRecovering: Boolean = false,
    val summary: String? = null,
    // SOL / Solana
    val solAddress: String = "",
    val wsolUnwrappedSol: Double = 0.0,
    val splTokensSwappedCount: Int = 0,
    val solSplHoldingsRemaining: List<SolSplRecoveryItem> = emptyList(),
    val solRentReclaimedSol: Double = 0.0,
    val solRentAccountsClosed: Int = 0,
    // BSC / Base
    val bscAddress: String = "",
    val bscBnbBalance: Double = 0.0,
    val baseEthBalance: Double = 0.0,
    val bscGasWarning: String? = null,
    val bscTokenHoldings: List<BscTokenRecoveryItem> = emptyList(),
    // Bridge audit
    val bridgeAuditOrders: List<BridgeOrderAuditItem> = emptyList(),
    // Meta
    val lastUpdatedMs: Long = 0L,
    val error: String? = null
)
