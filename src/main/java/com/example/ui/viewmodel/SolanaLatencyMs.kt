/*
 * Solana readiness latency in milliseconds, probed whatever the chain scope; null on failure.
 */
package com.example.ui.viewmodel

internal suspend fun MoonPulseViewModel.solanaLatencyMs(): Long? {
    return solanaRpcRepo.checkRpcReadinessLatencyMs().getOrNull()
}
