/*
 * Compares consensus triples only on their decision's approvalsCount, so fewer approvals sort
 * first; the item and middle element are ignored, and equal counts return zero for any chained
 * tie-breaker to settle.
 */
package com.example.ui.viewmodel

import com.example.data.model.MemecoinMarketItem
import com.example.data.model.UnifiedBotConsensusDecision

/** Orders consensus candidates by ascending number of bot approvals. */
class DayTraderEnginePickBestMultiBotConsensusCandidateCompareBy1Comparator :
    Comparator<Triple<MemecoinMarketItem, *, UnifiedBotConsensusDecision>> {

    override fun compare(
        a: Triple<MemecoinMarketItem, *, UnifiedBotConsensusDecision>,
        b: Triple<MemecoinMarketItem, *, UnifiedBotConsensusDecision>
    ): Int = compareValues(a.third.approvalsCount, b.third.approvalsCount)
}
