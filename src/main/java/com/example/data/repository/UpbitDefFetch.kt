/*
 * Runs the repository's Upbit Korean trends fetch under a 3200 ms limit; a timeout yields an empty
 * list.
 */
package com.example.data.repository

import com.example.data.model.SocialPulseItem
import kotlinx.coroutines.withTimeoutOrNull

class UpbitDefFetch(
    private val repository: MarketRepository
) {
    suspend fun run(): List<SocialPulseItem> { return withTimeoutOrNull(3200L) {
        repository.fetchUpbitKoreanTrends()
    } ?: emptyList()
    }
}
