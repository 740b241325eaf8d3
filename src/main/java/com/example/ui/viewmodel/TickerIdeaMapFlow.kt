/*
 * Each collect call starts a separate upstream collection and forwards every list as it arrives,
 * without buffering.
 */
package com.example.ui.viewmodel

import com.example.data.model.TickerIdea
import kotlinx.coroutines.flow.Flow

/** Wraps each list emitted upstream in [FirestoreState.Success]. */
class TickerIdeaMapFlow(
    private val upstream: Flow<List<TickerIdea>>,
) : Flow<FirestoreState<List<TickerIdea>>> {
    override suspend fun collect(
        collector: kotlinx.coroutines.flow.FlowCollector<FirestoreState<List<TickerIdea>>>,
    ) {
        // The emit suspends inside upstream's collector, so a slow downstream pauses upstream.
        upstream.collect { list ->
            collector.emit(FirestoreState.Success(list))
        }
    }
}
