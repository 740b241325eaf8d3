package com.example.ui.viewmodel

import kotlinx.coroutines.flow.update

/**
 * Fetches the live BNB/USD price and stores it, also in the dev wallet state, when it is above 10.0.
 */
internal suspend fun MoonPulseViewModel.refreshBnbUsdPrice(force: Boolean) {
    val live = marketRepo.fetchLiveBnbUsdPrice(force)
    // A null price, or one of 10.0 or less, leaves both stored prices unchanged.
    if (live != null && live > 10.0) {
        _bnbPriceUsd.value = live
        _devWalletState.update { it.copy(bnbPriceUsd = live) }
    }
}
