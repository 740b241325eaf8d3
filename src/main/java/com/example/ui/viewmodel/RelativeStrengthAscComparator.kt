/*
 * Breaks ties from the earlier comparator by relativeStrengthVsSolPct ascending, so the weakest
 * against SOL comes first, the reverse of RelativeStrengthDescComparator.
 */
package com.example.ui.viewmodel

import com.example.data.model.PerpAlphaOpportunity

import java.util.Comparator

class RelativeStrengthAscComparator<T>(private val previousComparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int = previousComparator.compare(a, b).takeIf { it != 0 } ?:
    compareValues((a as PerpAlphaOpportunity).relativeStrengthVsSolPct,
        (b as PerpAlphaOpportunity).relativeStrengthVsSolPct)
}
