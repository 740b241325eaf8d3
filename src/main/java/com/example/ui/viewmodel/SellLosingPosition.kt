package com.example.ui.viewmodel

import com.example.data.model.DayTradePosition

import kotlin.Triple

/**
 * Sells the whole losing position and reports whether it was closed.
 */
internal suspend fun sellLosingPosition(
    model: MoonPulseViewModel,
    losingPos: DayTradePosition,
    stopReason: String
): Triple<DayTradePosition, String, Boolean> {
    val sellOk = model.sellAllDayTradePositionInternal(
        posId = losingPos.id,
        reason = stopReason,
        isStopLoss = true,
        isPanic = true
    )
    // A failed sell still returns the position and reason, so the caller can tell which stop did
    // not close.
    return Triple(losingPos, stopReason, sellOk)
}
