package com.example.data.model

/**
 * Both amounts default to 5.0, so an instance built without arguments reports 5.0 available and
 * 5.0 deposited.
 */
data class BotVaultSummary(
    val availableSol: Double = 5.0,
    val totalDepositedSol: Double = 5.0
)
