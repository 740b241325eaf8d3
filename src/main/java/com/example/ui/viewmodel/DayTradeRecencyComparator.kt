package com.example.ui.viewmodel

import com.example.data.model.DayTradePosition

/** Newest activity first: an open position sorts by its open time, a closed one by its close time. */
class DayTradeRecencyComparator : Comparator<DayTradePosition> {
    /**
     * b before a gives descending order: keys 200 and 100 sort 200 first.
     */
    override fun compare(a: DayTradePosition, b: DayTradePosition): Int =
        compareValues(b.closedAtMs ?: b.openedAtMs, a.closedAtMs ?: a.openedAtMs)
}
