package com.example.ui.viewmodel

import com.example.data.repository.fetchLiveSolUsdPrice

/**
 * Fetches the live SOL/USD price and stores it when it is above 1.0.
 */
internal suspend fun MoonPulseViewModel.refreshSolUsdPrice(force: Boolean) {
    val live = marketRepo.fetchLiveSolUsdPrice(force)
    // A null price, or one of 1.0 or less, keeps the last stored value.
    if (live != null && live > 1.0) {
        _solPriceUsd.value = live
    }
}
