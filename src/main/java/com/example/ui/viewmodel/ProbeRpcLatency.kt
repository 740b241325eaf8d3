package com.example.ui.viewmodel

/** Probes Solana RPC readiness and records the latency on success. */
suspend fun probeRpcLatency(model: MoonPulseViewModel) {
        // A failed probe leaves the previously recorded latency unchanged.
        model.solanaRpcRepo.checkRpcReadinessLatencyMs().onSuccess { latency ->
            model._rpcLatencyMs.value = latency
        }
    }
