/*
 * Extends a comparator chain with the Pair's second value, checked only once the earlier keys tie.
 */
package com.example.ui.viewmodel

import java.util.Comparator

import kotlin.Pair
import kotlin.comparisons.compareValues

/** Used by DayTraderEngine.pickCarefulProfitableCandidate: then by the pair's second value, descending. */
class PickCarefulPairSecondComparator7<T>(
    private val previousComparator: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = previousComparator.compare(a, b)
        // With b passed first, a larger second value wins: b = 10 against a = 4 returns positive,
        // placing b earlier. Nulls count as smallest, so they sort last, and a non-Comparable
        // second throws on the cast.
        return if (previousCompare != 0) previousCompare else compareValues(
            (b as Pair<*, *>).second as Comparable<*>?,
            (a as Pair<*, *>).second as Comparable<*>?
        )
    }
}
