/*
 * Sorts PerpAlphaOpportunity elements by shortAlphaScore, highest first; taking no earlier
 * comparator, it can only start a chain.
 */
package com.example.ui.viewmodel

import com.example.data.model.PerpAlphaOpportunity

import java.util.Comparator

class ShortAlphaScoreComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as PerpAlphaOpportunity).shortAlphaScore, (a as PerpAlphaOpportunity).shortAlphaScore)
}
