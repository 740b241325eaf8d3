package com.example.ui.viewmodel

/**
 * Runs one market feed refresh on the view model.
 */
internal suspend fun runMarketFeedRefresh(model: MoonPulseViewModel) {
    // Any exception from the refresh propagates to the caller.
    model.refreshMarketFeedInternal()
}
