/*
 * Makes the same external council call as runExternalCouncilBlock, forceExtend off, returning its
 * Boolean.
 */
package com.example.ui.viewmodel

import com.example.data.model.MemecoinMarketItem

internal suspend fun MoonPulseViewModel.runExternalCouncilFallbackBlock(
    marketItems: List<MemecoinMarketItem>
): Boolean = consultExternalAiCouncilInternal(marketItems, forceExtend = false)
