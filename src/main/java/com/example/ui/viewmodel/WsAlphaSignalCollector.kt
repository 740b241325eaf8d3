package com.example.ui.viewmodel

import com.example.data.repository.WsAlphaSignal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/** Hands WebSocket alpha signals to the view model, ignoring any failure. */
internal class WsAlphaSignalCollector(
    private val scope: CoroutineScope,
    private val viewModel: MoonPulseViewModel
) : FlowCollector<WsAlphaSignal> {
    /**
     * Failures are swallowed so one bad signal does not end collection.
     */
    override suspend fun emit(value: WsAlphaSignal) {
        runCatching {
            viewModel.handleWebSocketAlphaSignal(value)
        }
    }
}
