package com.example.ui.viewmodel

import com.example.data.model.MemecoinMarketItem

import kotlinx.coroutines.withTimeoutOrNull

// External council call capped at 1800 ms; yields null on timeout.
internal suspend fun MoonPulseViewModel.externalCouncilWithTimeout(marketItems: List<MemecoinMarketItem>) =
    withTimeoutOrNull(1800L) { runExternalCouncilBlock(marketItems) }
