/*
 * Ranks PreRunTokenPrediction elements by preRunScore, but only where the wrapped comparator sees
 * them as equal.
 */
package com.example.ui.viewmodel

import com.example.data.model.PreRunTokenPrediction

import java.util.Comparator

import kotlin.comparisons.compareValues

/** Used by DayTraderEngine.predictPreRunBreakouts: then by pre-run score, descending. */
class PredictPreRunScoreComparator1<T>(
    private val previousComparator: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = previousComparator.compare(a, b)
        // With b compared first, a higher score sorts earlier: a score of 80 for b against 45 for
        // a returns positive. A null score ranks lowest and sorts last, and a
        // non-PreRunTokenPrediction element throws on the cast.
        return if (previousCompare != 0) previousCompare
        else compareValues((b as PreRunTokenPrediction).preRunScore, (a as PreRunTokenPrediction).preRunScore)
    }
}
