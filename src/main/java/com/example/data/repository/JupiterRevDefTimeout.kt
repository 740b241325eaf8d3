/*
 * Caps a Jupiter sell-back quote at 1800 ms, building a fresh JupiterRevDefQuoteSuspend on each
 * call and returning its result, or null on timeout.
 */
package com.example.data.repository

import kotlinx.coroutines.withTimeoutOrNull

internal class JupiterRevDefTimeout(
    private val repository: PumpPortalRepository,
    private val quoteUrl: String,
    private val cleanMint: String,
    private val buyOutAtomic: String,
    private val slipBps: Int,
    private val label: String,
) {
    suspend fun fetch(): Pair<String, Long>? = withTimeoutOrNull(1800L) {
        JupiterRevDefQuoteSuspend(repository, quoteUrl, cleanMint, buyOutAtomic, slipBps, label).fetch()
    }
}
