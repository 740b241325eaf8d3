/*
 * Probes BSC RPC readiness the same way. Only on success does it record the latency in both flows
 * and mark BSC as connected; a failure changes nothing.
 */
package com.example.ui.viewmodel

import kotlinx.coroutines.flow.update

suspend fun probeBscLatency(model: MoonPulseViewModel) {
        model.bscRpcRepo.checkBscReadinessLatencyMs().onSuccess { latency ->
            model._bscLatencyMs.value = latency
            model._devWalletState.update { 
                it.copy(bscLatencyMs = latency, isBscRpcConnected = true)
            }
        }
    }
