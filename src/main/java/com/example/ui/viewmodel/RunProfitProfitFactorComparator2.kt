/*
 * Adds profitFactor as a later key for StrategySimMethodResult elements, used only when the
 * wrapped comparator reports a tie.
 */
package com.example.ui.viewmodel

import com.example.data.model.StrategySimMethodResult

import java.util.Comparator

import kotlin.comparisons.compareValues

/** Used by DayTraderEngine.runProfitStrategySimulation: then by profit factor, descending. */
class RunProfitProfitFactorComparator2<T>(
    private val previousComparator: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = previousComparator.compare(a, b)
        // Reversed arguments rank higher factors first: 2.5 for b against 1.1 for a returns
        // positive. A null factor counts as smallest and goes last, and an element that is not a
        // StrategySimMethodResult fails the cast.
        return if (previousCompare != 0) previousCompare
        else compareValues((b as StrategySimMethodResult).profitFactor, (a as StrategySimMethodResult).profitFactor)
    }
}
