/*
 * Wraps the buy quote fetch in an 1800 ms coroutine timeout, so a slow request yields null just
 * like a rejected quote.
 */
package com.example.data.repository

import kotlinx.coroutines.withTimeoutOrNull

/** Jupiter buy quote bounded to 1.8 s; null on timeout. */
suspend fun jupiterBuyQuoteWithTimeout(
    repository: PumpPortalRepository,
    quoteUrl: String,
    cleanMint: String,
    buyLamports: Long,
    slipBps: Int,
    maxPriceImpactPct: Double,
    quoteLabel: String,
): Pair<String, String>? = withTimeoutOrNull(1800) {
    fetchJupiterBuyQuote(
        repository, quoteUrl, cleanMint, buyLamports, slipBps, maxPriceImpactPct, quoteLabel,
    )
}
