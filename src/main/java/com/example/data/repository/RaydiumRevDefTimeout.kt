/*
 * Caps the Raydium sell-back quote at 1800 ms, returning its result or null once that time passes.
 */
package com.example.data.repository

import kotlinx.coroutines.withTimeoutOrNull

internal class RaydiumRevDefTimeout(
    private val repository: PumpPortalRepository,
    private val cleanMint: String,
    private val buyOutAtomic: String,
    private val slipBps: Int,
) {
    suspend fun fetch(): Pair<String, Long>? = withTimeoutOrNull(1800L) {
        RaydiumRevDefQuoteSuspend(repository, cleanMint, buyOutAtomic, slipBps).fetch()
    }
}
