package com.example.data.repository

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.supervisorScope

/** true si al menos una sonda por curva devolvió TX binaria válida (todas en paralelo). */
internal suspend fun PumpPortalRepository.curveProbeOk(
    poolCandidates: List<String>,
    walletPublicAddress: String,
    cleanMint: String
): Boolean =
    supervisorScope {
        // One concurrent probe per pool; an empty list yields false.
        val jobs = poolCandidates.map { poolParam ->
            async { curveBuyProbeWithTimeout(walletPublicAddress, cleanMint, poolParam) }
        }
        // Waits for every probe even after one succeeds.
        jobs.awaitAll().any { it }
    }
