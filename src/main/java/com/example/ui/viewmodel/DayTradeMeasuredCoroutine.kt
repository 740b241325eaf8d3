/*
 * Starts measureSearch, measureB and measureBase as concurrent async children of the caller's
 * scope and returns their Long results as a Triple in that order.
 */
package com.example.ui.viewmodel

import com.example.data.model.DayTradeConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal class DayTradeMeasuredCoroutine(
    private val model: MoonPulseViewModel,
    private val cfg: DayTradeConfig
) {
    suspend fun invoke(scope: CoroutineScope): Triple<Long, Long, Long> {
        val tSAsync = scope.async { measureSearch(model) }
        val tBAsync = scope.async { measureB(cfg, model) }
        val tBaseAsync = scope.async { measureBase(cfg, model) }
        // All three are started before any await, so they overlap; a failure in one surfaces at
        // its await.
        val tS = tSAsync.await()
        val tB = tBAsync.await()
        val tBase = tBaseAsync.await()
        return Triple(tS, tB, tBase)
    }
}
