/*
 * Refreshes the market feed, then sets the DEX-scanning flag to the day bot's current auto-running
 * value.
 */
package com.example.ui.viewmodel

import kotlinx.coroutines.CoroutineScope

internal class QuickDayTradeRefreshCoroutine(
    private val model: MoonPulseViewModel
) {
    suspend fun invoke(scope: CoroutineScope) {
        model.refreshMarketFeedInternal()
        model._isDayBotScanningDex.value = model._isDayBotAutoRunning.value
    }
}
