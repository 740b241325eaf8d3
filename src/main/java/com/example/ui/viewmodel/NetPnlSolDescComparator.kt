/*
 * Sorts PerpBacktestStrategyResult elements by netPnlSol, highest first: for 2.5 against 1.0 the
 * result is negative, so 2.5 leads.
 */
package com.example.ui.viewmodel

import com.example.data.model.PerpBacktestStrategyResult

import java.util.Comparator

class NetPnlSolDescComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as PerpBacktestStrategyResult).netPnlSol, (a as PerpBacktestStrategyResult).netPnlSol)
}
