/*
 * Adds winRatePct as a tie-break for StrategySimMethodResult elements, reached only when the
 * wrapped comparator returns zero.
 */
package com.example.ui.viewmodel

import com.example.data.model.StrategySimMethodResult

import java.util.Comparator

import kotlin.comparisons.compareValues

/** Used by DayTraderEngine.runProfitStrategySimulation: then by win rate, descending. */
class RunProfitWinRateComparator1<T>(
    private val previousComparator: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = previousComparator.compare(a, b)
        // Passing b before a sorts higher win rates first, e.g. 65 ahead of 40. Nulls rank as
        // smallest and fall to the end, and elements of another type throw ClassCastException.
        return if (previousCompare != 0) previousCompare
        else compareValues((b as StrategySimMethodResult).winRatePct, (a as StrategySimMethodResult).winRatePct)
    }
}
