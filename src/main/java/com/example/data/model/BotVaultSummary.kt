package com.example.data.model

/**
 * Both amounts default to 0.0, so an instance built without arguments reports 0.0 available and
 * 0.0 deposited.
 */
data class BotVaultSummary(
    val availableSol: Double = 0.0,
    val totalDepositedSol: Double = 0.0
)
