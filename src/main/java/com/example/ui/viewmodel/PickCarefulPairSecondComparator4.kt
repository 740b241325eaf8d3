/*
 * Adds the Pair's second value as a further tie-break, used only when the wrapped comparator
 * returns zero.
 */
package com.example.ui.viewmodel

import java.util.Comparator

import kotlin.Pair
import kotlin.comparisons.compareValues

/** Used by DayTraderEngine.pickCarefulProfitableCandidate: then by the pair's second value, descending. */
class PickCarefulPairSecondComparator4<T>(
    private val previousComparator: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = previousComparator.compare(a, b)
        // The cast to Comparable throws ClassCastException when second is not Comparable. Swapped
        // arguments rank larger seconds first, e.g. 7 ahead of 3, and null seconds sort last.
        return if (previousCompare != 0) previousCompare else compareValues(
            (b as Pair<*, *>).second as Comparable<*>?,
            (a as Pair<*, *>).second as Comparable<*>?
        )
    }
}
