package com.example.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

class MoonPulseViewModelFirestoreCollector(
    private val downstream: FlowCollector<FirestoreState>
) : FlowCollector<List<FirebaseTradeRecord>> {
    /**
     * Every list, including an empty one, is wrapped as Success.
     */
    override suspend fun emit(value: List<FirebaseTradeRecord>) {
        downstream.emit(FirestoreState.Success(value))
    }
}
