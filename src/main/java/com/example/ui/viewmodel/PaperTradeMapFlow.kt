/*
 * Each call to collect starts a fresh collection of upstream, so nothing is cached or shared
 * between collectors.
 */
package com.example.ui.viewmodel

import com.example.data.model.PaperTrade
import kotlinx.coroutines.flow.Flow

/** Wraps each list emitted upstream in [FirestoreState.Success] via [PaperTradeMapCollector]. */
class PaperTradeMapFlow(
    private val upstream: Flow<List<PaperTrade>>,
) : Flow<FirestoreState<List<PaperTrade>>> {
    override suspend fun collect(
        collector: kotlinx.coroutines.flow.FlowCollector<FirestoreState<List<PaperTrade>>>,
    ) {
        // Upstream exceptions propagate unchanged to the caller; no error state is emitted here.
        upstream.collect(PaperTradeMapCollector(collector))
    }
}
