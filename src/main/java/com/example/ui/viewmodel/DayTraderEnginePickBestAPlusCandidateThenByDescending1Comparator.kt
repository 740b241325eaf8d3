/*
 * Wraps a previous comparator of candidate pairs and, only when it reports a tie, orders by the
 * pair item's pre-blowoff edge score, highest first.
 */
package com.example.ui.viewmodel

import com.example.data.model.MemecoinMarketItem

/** Breaks ties by descending pre-blowoff edge score. */
class DayTraderEnginePickBestAPlusCandidateThenByDescending1Comparator(
    private val previous: Comparator<in Pair<MemecoinMarketItem, *>>
) : Comparator<Pair<MemecoinMarketItem, *>> {

    override fun compare(a: Pair<MemecoinMarketItem, *>, b: Pair<MemecoinMarketItem, *>): Int {
        val previousCompare = previous.compare(a, b)
        if (previousCompare != 0) return previousCompare
        // b is scored first so higher scores sort earlier.
        return compareValues(
            DayTraderEngine.scorePreBlowoffEdge(b.first),
            DayTraderEngine.scorePreBlowoffEdge(a.first)
        )
    }
}
