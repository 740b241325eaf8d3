/*
 * Models launch UI state as Idle, Launching with step progress and an optional ticker preview, or
 * Error with a message.
 */
package com.example.data.model

/** UI state for the bot launch pipeline. */
sealed interface BotLaunchUiState {
    data object Idle : BotLaunchUiState
    data class Launching(
        val stepIndex: Int,
        val totalSteps: Int,
        val statusLabel: String,
        val tickerPreview: String? = null,
    ) : BotLaunchUiState
    data class Error(val message: String) : BotLaunchUiState
}
