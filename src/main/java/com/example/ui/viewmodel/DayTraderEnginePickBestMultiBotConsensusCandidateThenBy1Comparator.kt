/*
 * Adds a tie-break after a previous consensus comparator: when that comparator returns zero,
 * candidates are compared by the decision's unifiedProfitScorePct plus a small live-feed bonus,
 * lower totals first.
 */
package com.example.ui.viewmodel

import com.example.data.model.MemecoinMarketItem
import com.example.data.model.UnifiedBotConsensusDecision
import com.example.data.model.WsMintVelocitySnapshot

/** Breaks ties by ascending unified profit score, with a bonus for mints that are hot on the live WS feed. */
class DayTraderEnginePickBestMultiBotConsensusCandidateThenBy1Comparator(
    private val previous: Comparator<in Triple<MemecoinMarketItem, *, UnifiedBotConsensusDecision>>,
    private val wsHotMints: Map<String, WsMintVelocitySnapshot>
) : Comparator<Triple<MemecoinMarketItem, *, UnifiedBotConsensusDecision>> {

    override fun compare(
        a: Triple<MemecoinMarketItem, *, UnifiedBotConsensusDecision>,
        b: Triple<MemecoinMarketItem, *, UnifiedBotConsensusDecision>
    ): Int {
        val previousCompare = previous.compare(a, b)
        if (previousCompare != 0) return previousCompare
        return compareValues(score(a), score(b))
    }

    private fun score(candidate: Triple<MemecoinMarketItem, *, UnifiedBotConsensusDecision>): Int {
        val snapshot = wsHotMints[candidate.first.tokenAddress.lowercase()]
        // A mint found under its lowercased address that is migrated or has netSol60s of at least
        // 1.5 gains 6 points, e.g. 42 with the bonus becomes 48 and sorts after a plain 45.
        val wsBonus = if (snapshot != null && (snapshot.isMigrated || snapshot.netSol60s >= 1.5)) 6 else 0
        return candidate.third.unifiedProfitScorePct + wsBonus
    }
}
