/*
 * Consults the external AI council without forceExtend, returning its Boolean result.
 */
package com.example.ui.viewmodel

import com.example.data.model.MemecoinMarketItem

internal suspend fun MoonPulseViewModel.runExternalCouncilBlock(marketItems: List<MemecoinMarketItem>): Boolean =
    consultExternalAiCouncilInternal(marketItems, forceExtend = false)
