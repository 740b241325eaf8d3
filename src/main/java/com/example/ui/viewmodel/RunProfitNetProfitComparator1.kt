/*
 * Starts a comparator chain that orders StrategySimMethodResult elements by net profit.
 */
package com.example.ui.viewmodel

import com.example.data.model.StrategySimMethodResult

import java.util.Comparator

import kotlin.comparisons.compareValues

/** Used by DayTraderEngine.runProfitStrategySimulation: by net profit, descending. */
class RunProfitNetProfitComparator1<T> : Comparator<T> {
    /**
     * With b first, larger profit ranks earlier, so 120 precedes -40. Null values sort last, and
     * an element of another type throws ClassCastException.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((b as StrategySimMethodResult).netProfitUsd, (a as StrategySimMethodResult).netProfitUsd)
}
