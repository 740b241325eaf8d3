package com.example.ui.viewmodel

import com.example.data.model.ActiveBotDeployment

/**
 * Defaults mean a step with no vault credit, live sell or status event.
 */
data class BotStepResult(
    val updatedDeployment: ActiveBotDeployment,
    val creditedSolToVault: Double = 0.0,
    val executedLiveSellPct: Int = 0,
    val statusEvent: String? = null
)
