/*
 * Runs one token search for a single term, turning a failed result into an empty list so merged
 * searches still complete.
 */
package com.example.ui.viewmodel

import com.example.data.model.MemecoinMarketItem
import com.example.data.repository.searchTokens
import kotlinx.coroutines.CoroutineScope

internal class DayTradeQuickSearchQueryCoroutine(
    private val model: MoonPulseViewModel,
    private val q: String
) {
    suspend fun invoke(scope: CoroutineScope): List<MemecoinMarketItem> {
        return model.marketRepo.searchTokens(q).getOrNull() ?: emptyList()
    }
}
