/*
 * Bounds curveBuyProbeCall to 1600 ms. On timeout, withTimeoutOrNull gives null, which becomes
 * false, so callers always get a Boolean.
 */
package com.example.data.repository

import kotlinx.coroutines.withTimeoutOrNull

/** Sonda PumpPortal acotada a 1.6 s. */
internal suspend fun PumpPortalRepository.curveBuyProbeWithTimeout(
    walletPublicAddress: String,
    cleanMint: String,
    poolParam: String
): Boolean =
    withTimeoutOrNull(1_600L) {
        curveBuyProbeCall(walletPublicAddress, cleanMint, poolParam)
    } ?: false
