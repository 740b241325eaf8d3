/*
 * Stop-loss sells every (position, reason) pair in parallel, one child coroutine each, and returns
 * triples holding each sell's success flag.
 */
package com.example.ui.viewmodel

import com.example.data.model.DayTradePosition

import kotlin.Pair
import kotlin.Triple

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Sells all stop targets concurrently and waits for every result.
 */
internal suspend fun cutStopTargets(
    strictStopTargets: List<Pair<DayTradePosition, String>>,
    model: MoonPulseViewModel
): List<Triple<DayTradePosition, String, Boolean>> = coroutineScope {
    // Results follow input order; an exception thrown by one sell cancels the rest and is rethrown
    // by coroutineScope.
    strictStopTargets.map { (pos, stopReason) ->
        async {
            sellLosingPosition(
                model = model,
                losingPos = pos,
                stopReason = stopReason
            )
        }
    }.awaitAll()
}
