/*
 * Orders PerpAlphaOpportunity elements by approvedForFastAuto, descending, since b's value goes to
 * compareValues first; ties return 0.
 */
package com.example.ui.viewmodel

import com.example.data.model.PerpAlphaOpportunity

import java.util.Comparator

class ApprovedForFastAutoComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as PerpAlphaOpportunity).approvedForFastAuto,
        (a as PerpAlphaOpportunity).approvedForFastAuto
    )
}
