/*
 * A closed set of studio states, so a `when` over it needs no else branch: idle, loading, a
 * concept list or an error message.
 */
package com.example.ui.viewmodel

import com.example.data.model.GeneratedTickerConcept

sealed interface TickerStudioUiState {
    data object Idle : TickerStudioUiState
    data object Loading : TickerStudioUiState
    data class Success(val concepts: List<GeneratedTickerConcept>) : TickerStudioUiState
    data class Error(val message: String) : TickerStudioUiState
}
