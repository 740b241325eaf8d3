package com.example.ui.viewmodel

import com.example.data.model.MemecoinMarketItem

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

// Run external council + evolution in parallel before a buy; returns the evolution result, if any.
internal suspend fun MoonPulseViewModel.preBuyCouncilBlock(
    needExternal: Boolean, needEvolve: Boolean, marketItems: List<MemecoinMarketItem>
): Boolean? = coroutineScope {
    // Both calls start before either is awaited, so they run concurrently.
    val extDeferred = if (needExternal) async { externalCouncilWithTimeout(marketItems) } else null
    val evoDeferred = if (needEvolve) async { evolveWithTimeout(marketItems) } else null
    extDeferred?.await() // result unused; only waits for the external council to finish
    // The result is null when evolution is skipped or evolveWithTimeout yields null.
    evoDeferred?.await()
}
