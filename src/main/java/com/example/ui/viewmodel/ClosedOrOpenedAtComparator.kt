/*
 * Sorts SolPerpPosition elements oldest first by closedAtMs, using openedAtMs when closedAtMs is
 * null, as for positions still open.
 */
package com.example.ui.viewmodel

import com.example.data.model.SolPerpPosition

import java.util.Comparator

class ClosedOrOpenedAtComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (a as SolPerpPosition).closedAtMs ?: a.openedAtMs,
        (b as SolPerpPosition).closedAtMs ?: b.openedAtMs
    )
}
