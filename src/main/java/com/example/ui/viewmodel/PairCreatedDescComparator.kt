/*
 * Orders market items by pair creation time, newest first.
 */
package com.example.ui.viewmodel

import com.example.data.model.MemecoinMarketItem

/** Sorts newest pairs first. */
private class PairCreatedDescComparator<T> : Comparator<T> {
    override fun compare(a: T?, b: T?): Int {
        val ta = (a as MemecoinMarketItem).pairCreatedAtMs
        val tb = (b as MemecoinMarketItem).pairCreatedAtMs
        // Swapping the arguments makes it descending, so 2000 comes before 1000.
        return compareValues(tb, ta)
    }
}
