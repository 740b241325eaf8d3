/*
 * Reports a sellability probe's verdict, route label and recovery estimate; the reason defaults to
 * null and the trap flag to false.
 */
package com.example.data.repository

data class SellabilityProbeResult(
    val isSellableAndWithdrawable: Boolean,
    val routeLabel: String,
    val estimatedRecoveryPct: Double,
    val unsafeReason: String? = null,
    val isConfirmedTrap: Boolean = false
)
