/*
 * Holds one day-trade step's outcome: the updated position, an optional live sell with its
 * percentage, SOL credited to the vault, and status text; the defaults mean none of these
 * happened.
 */
package com.example.ui.viewmodel

import com.example.data.model.DayTradePosition

data class DayTradeStepResult(
    val updatedPosition: DayTradePosition,
    val shouldExecuteLiveSellAll: Boolean = false,
    val liveSellPercentage: Int = 0,
    val creditedSolToVault: Double = 0.0,
    val statusEvent: String? = null
)
