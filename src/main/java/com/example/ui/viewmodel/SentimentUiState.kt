/*
 * Models sentiment state as Idle, Loading, Success with an analysis, or Error with a message;
 * being sealed, a when over it needs no else branch.
 */
package com.example.ui.viewmodel

import com.example.data.model.AiSentimentAnalysis

sealed interface SentimentUiState {
    data object Idle : SentimentUiState
    data object Loading : SentimentUiState
    data class Success(val analysis: AiSentimentAnalysis) : SentimentUiState
    data class Error(val message: String) : SentimentUiState
}
