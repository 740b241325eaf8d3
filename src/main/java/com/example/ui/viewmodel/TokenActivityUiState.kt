/*
 * A closed set of activity states: idle, loading or loaded chart activity, with no error case.
 */
package com.example.ui.viewmodel

import com.example.data.model.TokenLiveChartActivity

sealed interface TokenActivityUiState {
    data object Idle : TokenActivityUiState
    data object Loading : TokenActivityUiState
    data class Success(val data: TokenLiveChartActivity) : TokenActivityUiState
}
