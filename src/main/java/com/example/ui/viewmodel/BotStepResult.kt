package com.example.ui.viewmodel

import com.example.data.model.ActiveBotDeployment

/**
 * Defaults mean a step with no realized SOL, sell or event message.
 */
data class BotStepResult(
    val deployment: ActiveBotDeployment,
    val realizedSolGained: Double = 0.0,
    val sellPctTriggered: Int = 0,
    val eventMessage: String? = null
)
