/*
 * Returns the repository's Jupiter V2 runner mints for the cycle, or an empty list without
 * fetching when includeSolana is false.
 */
package com.example.data.repository

suspend fun jupiterV2RunnerMints(
    includeSolana: Boolean,
    repository: com.example.data.repository.MarketRepository,
    cycle: Int
): List<String> {
    return if (includeSolana) {
        repository.fetchJupiterV2RunnerMints(cycle)
    } else {
        emptyList()
    }
}
