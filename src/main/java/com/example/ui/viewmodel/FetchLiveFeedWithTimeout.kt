/*
 * Returns the live market feed, or an empty list on failure or after 3400 ms.
 */
package com.example.ui.viewmodel

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun fetchLiveFeedWithTimeout(viewModel: MoonPulseViewModel) =
    withTimeoutOrNull(3400L) { viewModel.marketRepo.fetchLiveMarketFeed().getOrNull() } ?: emptyList()
