/*
 * Wraps every emitted paper-trade list in FirestoreState.Success and forwards it, so this path
 * never produces any other FirestoreState value.
 */
package com.example.ui.viewmodel

import com.example.data.model.PaperTrade

import kotlinx.coroutines.flow.FlowCollector

class MoonPulseViewModelFirestoreCollector(
    private val downstream: FlowCollector<FirestoreState<List<PaperTrade>>>
) : FlowCollector<List<PaperTrade>> {
    override suspend fun emit(value: List<PaperTrade>) {
        downstream.emit(FirestoreState.Success(value))
    }
}
