/*
 * Wraps a previous consensus comparator and, on a tie, orders by the decision's
 * expectedProfitEdgePct ascending, so smaller edges come first; nonzero previous results pass
 * through unchanged.
 */
package com.example.ui.viewmodel

import com.example.data.model.MemecoinMarketItem
import com.example.data.model.UnifiedBotConsensusDecision

/** Breaks ties by ascending expected profit edge. */
class DayTraderEnginePickBestMultiBotConsensusCandidateThenBy2Comparator(
    private val previous: Comparator<in Triple<MemecoinMarketItem, *, UnifiedBotConsensusDecision>>
) : Comparator<Triple<MemecoinMarketItem, *, UnifiedBotConsensusDecision>> {

    override fun compare(
        a: Triple<MemecoinMarketItem, *, UnifiedBotConsensusDecision>,
        b: Triple<MemecoinMarketItem, *, UnifiedBotConsensusDecision>
    ): Int {
        val previousCompare = previous.compare(a, b)
        // Equal edges return zero, so the whole chain reports a tie.
        return if (previousCompare != 0) previousCompare
        else compareValues(a.third.expectedProfitEdgePct, b.third.expectedProfitEdgePct)
    }
}
