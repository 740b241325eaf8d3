/*
 * Runs one symbolExistsOnDex check per symbol concurrently and keeps the symbols it confirms.
 */
package com.example.data.repository

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun MarketRepository.matchExistingSymbols(cleaned: List<String>): Set<String> = coroutineScope {
    // The coroutineScope returns only after every async check finishes, and null results are
    // dropped before building the set.
    cleaned
        .map { sym -> async { symbolExistsOnDex(sym) } }
        .awaitAll()
        .filterNotNull()
        .toSet()
}
