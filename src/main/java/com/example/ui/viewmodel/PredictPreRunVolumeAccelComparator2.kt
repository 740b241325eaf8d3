/*
 * Adds volumeAccelMultiple as a later tie-break for PreRunTokenPrediction elements, behind
 * whatever the wrapped comparator already orders.
 */
package com.example.ui.viewmodel

import com.example.data.model.PreRunTokenPrediction

import java.util.Comparator

import kotlin.comparisons.compareValues

/** Used by DayTraderEngine.predictPreRunBreakouts: then by volume acceleration multiple, descending. */
class PredictPreRunVolumeAccelComparator2<T>(
    private val previousComparator: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = previousComparator.compare(a, b)
        // Reversing the arguments ranks stronger acceleration first, e.g. a multiple of 4.0 ahead
        // of 1.5. compareValues treats null as smallest, so null multiples sort to the end. An
        // element of another type throws ClassCastException.
        return if (previousCompare != 0) previousCompare
        else compareValues(
            (b as PreRunTokenPrediction).volumeAccelMultiple,
            (a as PreRunTokenPrediction).volumeAccelMultiple
        )
    }
}
