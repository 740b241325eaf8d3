/*
 * Wraps a previous pair comparator and adds a last tie-break on the item's 5m volume, larger
 * first; any nonzero result from the previous comparator passes through unchanged.
 */
package com.example.ui.viewmodel

import com.example.data.model.MemecoinMarketItem

/** Breaks ties by descending 5m volume. */
class DayTraderEnginePickBestAPlusCandidateThenByDescending2Comparator(
    private val previous: Comparator<in Pair<MemecoinMarketItem, *>>
) : Comparator<Pair<MemecoinMarketItem, *>> {

    override fun compare(a: Pair<MemecoinMarketItem, *>, b: Pair<MemecoinMarketItem, *>): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare
        else compareValues(b.first.volume5m, a.first.volume5m)
    }
}
