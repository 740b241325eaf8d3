/*
 * Adapts a downstream collector so each value it receives is cast to a PaperTrade list and
 * forwarded wrapped in FirestoreState.Success.
 */
package com.example.ui.viewmodel

import com.example.data.model.PaperTrade

class PaperTradeMapCollector<T>(
    private val collector: kotlinx.coroutines.flow.FlowCollector<FirestoreState<List<PaperTrade>>>,
) : kotlinx.coroutines.flow.FlowCollector<T> {
    override suspend fun emit(value: T) {
        @Suppress("UNCHECKED_CAST")
        collector.emit(FirestoreState.Success(value as List<PaperTrade>))
    }
}
