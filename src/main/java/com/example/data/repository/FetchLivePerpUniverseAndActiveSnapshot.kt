/*
 * Fetches the live perp universe bundle for a timeframe and active contract inside a supervisor
 * scope, returning a failed Result for any error except cancellation, which is rethrown.
 */
package com.example.data.repository

import com.example.data.model.PerpMarketContract
import com.example.data.model.PerpTimeframe
import java.util.concurrent.CancellationException
import kotlinx.coroutines.supervisorScope

suspend fun SolPerpsRepository.fetchLivePerpUniverseAndActiveSnapshot(
    timeframe: PerpTimeframe,
    activeContract: PerpMarketContract,
): Result<SolPerpsRepository.MultiPerpUniverseBundle> {
    // The start time in nanoseconds is passed into the bundle fetch.
    val t0 = System.nanoTime()
    return try {
        supervisorScope {
            fetchLivePerpUniverseBundle(this, this@fetchLivePerpUniverseAndActiveSnapshot, timeframe, t0, activeContract)
        }
    } catch (c: CancellationException) {
        // Cancellation must reach the caller instead of becoming a failed Result.
        throw c
    } catch (t: Throwable) {
        Result.failure(t)
    }
}
