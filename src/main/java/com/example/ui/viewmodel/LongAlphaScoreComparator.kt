/*
 * Sorts PerpAlphaOpportunity elements by longAlphaScore, highest first, by handing b's value to
 * compareValues before a's.
 */
package com.example.ui.viewmodel

import com.example.data.model.PerpAlphaOpportunity

import java.util.Comparator

class LongAlphaScoreComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as PerpAlphaOpportunity).longAlphaScore, (a as PerpAlphaOpportunity).longAlphaScore)
}
