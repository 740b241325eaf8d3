/*
 * Models social pulse state as Loading, Success with an item list, or Error with a message; unlike
 * the sentiment state, it has no Idle case.
 */
package com.example.ui.viewmodel

import com.example.data.model.SocialPulseItem

sealed interface SocialPulseUiState {
    data object Loading : SocialPulseUiState
    data class Success(val items: List<SocialPulseItem>) : SocialPulseUiState
    data class Error(val message: String) : SocialPulseUiState
}
