/*
 * Holds one immutable snapshot of SOL, BNB and Base ETH wallet balances, open-position costs,
 * ledger reconciliation results, and alert, halt and rebaseline flags.
 */
package com.example.data.model

/**
 * Every property has a default, so a no-argument call is valid. Null balances stay distinct from
 * the 0.0 defaults of the cost and delta fields.
 */
data class WalletAccountingState(
    val startWalletSol: Double? = null,
    val startWalletUsd: Double? = null,
    val currentSolBalance: Double? = null,
    val currentSolEquityUsd: Double? = null,
    val currentBnbBalance: Double? = null,
    val currentBnbUsd: Double? = null,
    val currentBaseEthBalance: Double? = null,
    val currentBaseEthUsd: Double? = null,
    val openPositionsCostSol: Double = 0.0,
    val openPositionsCostUsd: Double = 0.0,
    val ledgerExpectedEquityUsd: Double? = null,
    val reconciliationDeltaUsd: Double = 0.0,
    val hasReconciliationWarning: Boolean = false,
    val reconciliationMessage: String? = null,
    val unexpectedSolDropHalted: Boolean = false,
    val lastAlertMessage: String? = null,
    val solMovementLog: List<String> = emptyList(),
    val lastUpdatedMs: Long = 0L,
    val needsRebaseline: Boolean = false,
    val rebaselineReason: String? = null
)
