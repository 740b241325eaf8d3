/*
 * Probes Base RPC readiness. Only on success does it record the latency in both flows and mark
 * Base as connected; a failure changes nothing.
 */
package com.example.ui.viewmodel

import kotlinx.coroutines.flow.update

suspend fun probeBaseLatency(model: MoonPulseViewModel) {
        model.bscRpcRepo.checkBaseReadinessLatencyMs().onSuccess { latency ->
            model._baseLatencyMs.value = latency
            model._devWalletState.update { 
                it.copy(baseLatencyMs = latency, isBaseRpcConnected = true)
            }
        }
    }
