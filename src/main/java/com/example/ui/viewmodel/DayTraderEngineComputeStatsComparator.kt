package com.example.ui.viewmodel

import com.example.data.model.DayTradePosition

/** Orders positions by close time, falling back to open time for positions not yet closed. */
class DayTraderEngineComputeStatsComparator : Comparator<DayTradePosition> {

    /**
     * Ascending, earliest first. A null close time falls back to the open time.
     */
    override fun compare(a: DayTradePosition, b: DayTradePosition): Int =
        compareValues(a.closedAtMs ?: a.openedAtMs, b.closedAtMs ?: b.openedAtMs)
}
