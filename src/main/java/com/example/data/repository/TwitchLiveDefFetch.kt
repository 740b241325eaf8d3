/*
 * Wraps the repository's Twitch live fetch in a 3600 ms limit, so a timeout returns an empty list
 * rather than null.
 */
package com.example.data.repository

import com.example.data.model.SocialPulseItem
import kotlinx.coroutines.withTimeoutOrNull

class TwitchLiveDefFetch(
    private val repository: MarketRepository
) {
    suspend fun run(): List<SocialPulseItem> {
        return withTimeoutOrNull(3600L) {
            repository.fetchTwitchLive()
        } ?: emptyList()
    }
}
