/*
 * Adds a final tie-break after a previous consensus comparator, mapping each item's chainId to 1
 * for Solana and 0 otherwise, so in ascending order other chains come before Solana.
 */
package com.example.ui.viewmodel

import com.example.data.model.MemecoinMarketItem
import com.example.data.model.UnifiedBotConsensusDecision

/** Breaks ties by placing Solana mints after other chains. */
class DayTraderEnginePickBestMultiBotConsensusCandidateThenBy3Comparator(
    private val previous: Comparator<in Triple<MemecoinMarketItem, *, UnifiedBotConsensusDecision>>
) : Comparator<Triple<MemecoinMarketItem, *, UnifiedBotConsensusDecision>> {

    override fun compare(
        a: Triple<MemecoinMarketItem, *, UnifiedBotConsensusDecision>,
        b: Triple<MemecoinMarketItem, *, UnifiedBotConsensusDecision>
    ): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare
        else compareValues(
            if (a.first.chainId.equals("solana", ignoreCase = true)) 1 else 0,
            if (b.first.chainId.equals("solana", ignoreCase = true)) 1 else 0
        )
    }
}
