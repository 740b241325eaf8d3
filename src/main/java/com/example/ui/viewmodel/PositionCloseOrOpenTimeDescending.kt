package com.example.ui.viewmodel

import com.example.data.model.DayTradePosition

/** Newest close (or open when not closed) first. */
private class PositionCloseOrOpenTimeDescending : Comparator<DayTradePosition> {
    /**
     * Arguments are swapped so later times sort first.
     */
    override fun compare(a: DayTradePosition, b: DayTradePosition): Int =
        compareValues(b.closedAtMs ?: b.openedAtMs, a.closedAtMs ?: a.openedAtMs)
}
