package com.example.ui.viewmodel

import com.example.data.model.DayTradePosition

/** Oldest close (or open when not closed) first. */
private class PositionCloseOrOpenTimeAscending : Comparator<DayTradePosition> {
    /**
     * An open position sorts by its open time.
     */
    override fun compare(a: DayTradePosition, b: DayTradePosition): Int =
        compareValues(a.closedAtMs ?: a.openedAtMs, b.closedAtMs ?: b.openedAtMs)
}
