/*
 * Breaks ties from the earlier comparator by relativeStrengthVsSolPct descending, so the
 * opportunity strongest against SOL comes first; for example, 5 ranks ahead of -2.
 */
package com.example.ui.viewmodel

import com.example.data.model.PerpAlphaOpportunity

import java.util.Comparator

class RelativeStrengthDescComparator<T>(private val previousComparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int = previousComparator.compare(a, b).takeIf { it != 0 } ?:
    compareValues((b as PerpAlphaOpportunity).relativeStrengthVsSolPct,
        (a as PerpAlphaOpportunity).relativeStrengthVsSolPct)
}
