/*
 * Caps a Jupiter mint fetch at 2.8 s; a timeout or failure gives an empty list.
 */
package com.example.data.repository

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun MarketRepository.fetchJupiterV2Mints(url: String): List<String> =
    withTimeoutOrNull(2_800) { fetchJupiterV2Json(url) }.orEmpty()
