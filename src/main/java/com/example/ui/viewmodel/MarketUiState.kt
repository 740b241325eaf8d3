/*
 * Market screen load states, where only Success carries data: the item list and a millisecond
 * timestamp of its last update.
 */
package com.example.ui.viewmodel

import com.example.data.model.MemecoinMarketItem

sealed interface MarketUiState {
    data object Loading : MarketUiState
    data class Error(val message: String) : MarketUiState
    data class Success(
        val items: List<MemecoinMarketItem>,
        val lastUpdatedMs: Long
    ) : MarketUiState
}
