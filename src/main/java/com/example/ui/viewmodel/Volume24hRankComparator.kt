/*
 * Orders like Volume24hDescComparator: ties from the earlier comparator are broken by
 * volume24hUsd, highest first, because b's value is compared before a's.
 */
package com.example.ui.viewmodel

import com.example.data.model.PerpAlphaOpportunity

import java.util.Comparator

class Volume24hRankComparator<T>(private val previousComparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int = previousComparator.compare(a, b).takeIf { it != 0 } ?:
    compareValues((b as PerpAlphaOpportunity).volume24hUsd,
        (a as PerpAlphaOpportunity).volume24hUsd)
}
