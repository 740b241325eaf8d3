package com.example.ui.viewmodel

import com.example.data.model.DayTradePosition

/** Orders positions by close time, falling back to open time for positions not yet closed. */
class DayTraderEngineComputeConsecutiveLossStreaksComparator : Comparator<DayTradePosition> {

    /**
     * A still-open position sorts by its open time among closed ones by close time, earliest
     * first.
     */
    override fun compare(a: DayTradePosition, b: DayTradePosition): Int =
        compareValues(a.closedAtMs ?: a.openedAtMs, b.closedAtMs ?: b.openedAtMs)
}
