package com.example.data.model

/**
 * Bankroll status. $31 → $2,000 goal.
 */
data class BankrollStatus(
    val startingCapitalUsd: Double = 31.0,
    val realizedNetUsd: Double = 0.0,
    val openExposureUsd: Double = 0.0,
    val equityUsd: Double = 31.0,
    val availableToDeployUsd: Double = 29.5,
    val remainingToGoalUsd: Double = 1969.0,
    val strictAutoBuyUsd: Double = 5.0,
    val maxAdditionalFiveDollarSlots: Int = 5
)
