/*
 * Tie-breaking comparator that orders Pair elements by the 5-minute volume of their
 * MemecoinMarketItem first value, after the wrapped comparator ties.
 */
package com.example.ui.viewmodel

import com.example.data.model.MemecoinMarketItem

import java.util.Comparator

import kotlin.Pair
import kotlin.comparisons.compareValues

/** Used by DayTraderEngine.pickCarefulProfitableCandidate: then by 5-minute volume, descending. */
class PickCarefulVolume5mComparator6<T>(
    private val previousComparator: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = previousComparator.compare(a, b)
        // Reversed arguments sort higher volume first, e.g. 5000 for b against 800 for a returns
        // positive, so b precedes. A null volume counts as smallest and goes last, and a non-Pair
        // element throws ClassCastException.
        return if (previousCompare != 0) previousCompare
        else compareValues(
            ((b as Pair<*, *>).first as MemecoinMarketItem).volume5m,
            ((a as Pair<*, *>).first as MemecoinMarketItem).volume5m
        )
    }
}
