/*
 * Immutable state of the trading guardrails and balances; the defaults start with no guard
 * tripped, the wallet balance unverified, 5.0 paper SOL available, and an empty gateway URL and
 * wallet address.
 */
package com.example.data.model

data class SolPerpSecurityState(
    val isDailyDrawdownTripped: Boolean = false,
    val isConsecutiveLossCooldownActive: Boolean = false,
    val cooldownRemainingSec: Int = 0,
    val isOracleSpreadBlocked: Boolean = false,
    val isWalletBalanceVerified: Boolean = false,
    val onChainSolBalance: Double = 0.0,
    val paperAvailableSol: Double = 5.0,
    val lockedMarginSol: Double = 0.0,
    val consecutiveLosses: Int = 0,
    val lastGuardrailAlert: String? = null,
    val gatewayUrl: String = "",
    val walletAddress: String = ""
)
