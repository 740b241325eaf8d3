/*
 * Holds a SOL-PERP position with an exit fraction, mark price and reason.
 */
package com.example.ui.viewmodel

import com.example.data.model.SolPerpPosition

data class FastPendingLiveExit(
    val position: SolPerpPosition,
    val fraction: Double,
    val markPriceUsd: Double,
    val reason: String,
)
