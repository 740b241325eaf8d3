/*
 * Wraps a prior comparator and adds one more key over Pair elements holding a MemecoinMarketItem
 * first, applied only when every earlier key ties.
 */
package com.example.ui.viewmodel

import com.example.data.model.MemecoinMarketItem

import java.util.Comparator

import kotlin.Pair
import kotlin.comparisons.compareValues

/** Used by DayTraderEngine.pickCarefulProfitableCandidate: then by buy pressure ratio, descending. */
class PickCarefulBuyPressureComparator8<T>(
    private val previousComparator: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = previousComparator.compare(a, b)
        // Putting b before a reverses natural order, so a higher buyPressureRatio ranks earlier,
        // e.g. 3.0 ahead of 0.5. Null values count as smallest and fall to the end, and a non-Pair
        // element fails the cast.
        return if (previousCompare != 0) previousCompare else compareValues(
            ((b as Pair<*, *>).first as MemecoinMarketItem).buyPressureRatio,
            ((a as Pair<*, *>).first as MemecoinMarketItem).buyPressureRatio
        )
    }
}
