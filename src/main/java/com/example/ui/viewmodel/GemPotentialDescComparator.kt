/*
 * Orders market items by gem potential score, highest first.
 */
package com.example.ui.viewmodel

import com.example.data.model.MemecoinMarketItem

/** Highest gem potential score first. */
private class GemPotentialDescComparator<T> : Comparator<T> {
    /**
     * Passing b before a reverses the natural order, so scores 3 and 7 put 7 first; any element
     * that is not a MemecoinMarketItem fails the cast.
     */
    override fun compare(a: T?, b: T?): Int =
        compareValues(
            (b as MemecoinMarketItem).gemPotentialScore,
            (a as MemecoinMarketItem).gemPotentialScore
        )
}
