/*
 * Builds a live SOL perpetual market snapshot by trying Hyperliquid, OKX, Bybit and Binance in
 * turn and stopping at the first success, while a Pyth quote loads at the same time in the
 * receiver scope. A venue snapshot is merged with the Pyth price. With no venue, a usable Pyth
 * quote is returned on its own. Otherwise the call fails with the last venue error.
 */
package com.example.data.repository

import com.example.data.model.PerpTimeframe
import com.example.data.model.SolPerpMarketSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.fetchLiveSolPerpSnapshotWithFallback(
    repository: SolPerpsRepository,
    timeframe: PerpTimeframe
): Result<SolPerpMarketSnapshot> {
    // The Pyth quote loads in parallel while the venues are tried one after another.
    val pythDeferred = async { repository.fetchLiveSolPerpPythDeferred() }
    val hyperResult = repository.fetchFromHyperliquid(timeframe)
    var snapshot = hyperResult.getOrNull()

    // Each of these stays null unless that venue was tried, so the error chain below skips venues
    // never reached.
    var okxResult: Result<SolPerpMarketSnapshot>? = null
    var bybitResult: Result<SolPerpMarketSnapshot>? = null
    var binanceResult: Result<SolPerpMarketSnapshot>? = null

    if (snapshot == null) {
        okxResult = repository.fetchFromOkx(timeframe)
        snapshot = okxResult.getOrNull()
    }

    if (snapshot == null) {
        bybitResult = repository.fetchFromBybit(timeframe)
        snapshot = bybitResult.getOrNull()
    }

    if (snapshot == null) {
        binanceResult = repository.fetchFromBinance(timeframe)
        snapshot = binanceResult.getOrNull()
    }

    // await rethrows a failed Pyth fetch, and runCatching turns that into null so it only drops
    // the oracle.
    val pyth = runCatching { pythDeferred.await() }.getOrNull()

    if (snapshot != null) {
        val venueLabel = snapshot.sourceLabel
        // The oracle price falls back from the Pyth quote to the snapshot's oracle price, then the
        // index price, each kept only if finite and positive, and finally the mark price. For
        // example, Pyth NaN, oracle null and index 142.5 give 142.5.
        return Result.success(
            snapshot.copy(
                pythOraclePriceUsd = pyth?.priceUsd?.takeIf { it.isFinite() && it > 0.0 }
                    ?: snapshot.pythOraclePriceUsd?.takeIf { it.isFinite() && it > 0.0 }
                    ?: snapshot.indexPriceUsd?.takeIf { it.isFinite() && it > 0.0 }
                    ?: snapshot.markPriceUsd,
                pythConfidenceUsd = pyth?.confidenceUsd?.takeIf { it.isFinite() && it >= 0.0 } ?: 0.0,
                sourceLabel = if (pyth != null) "$venueLabel + Pyth" else venueLabel,
                fetchedAtMs = System.currentTimeMillis(),
                timeframe = timeframe
            )
        )
    }

    // All venues failed: fall back to the Pyth quote alone when it is usable.
    if (pyth != null && pyth.priceUsd.isFinite() && pyth.priceUsd > 0.0) {
        return Result.success(
            SolPerpMarketSnapshot(
                markPriceUsd = pyth.priceUsd,
                indexPriceUsd = pyth.priceUsd,
                pythOraclePriceUsd = pyth.priceUsd,
                pythConfidenceUsd = pyth.confidenceUsd,
                sourceLabel = "Pyth Oracle (Venue Retry)",
                fetchedAtMs = System.currentTimeMillis(),
                timeframe = timeframe
            )
        )
    }

    // The latest venue is checked first, so if all four failed this is Binance's error.
    val error = binanceResult?.exceptionOrNull()
        ?: bybitResult?.exceptionOrNull()
        ?: okxResult?.exceptionOrNull()
        ?: hyperResult.exceptionOrNull()
        ?: IllegalStateException("Unable to reach live SOL-PERP feeds.")
    return Result.failure(error)
}
