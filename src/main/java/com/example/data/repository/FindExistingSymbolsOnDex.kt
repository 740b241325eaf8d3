package com.example.data.repository

suspend fun MarketRepository.findExistingSymbolsOnDex(tickers: List<String>): Set<String> {
    // Normalizing before distinct makes "$abc" and "ABC" count once; the cap bounds parallel
    // lookups.
    val cleaned = tickers
        .map { it.removePrefix("$").trim().uppercase() }
        .filter { it.isNotBlank() }
        .distinct()
        .take(6) // at most 6 symbols
    if (cleaned.isEmpty()) return emptySet()

    // Check every symbol in parallel
    return matchExistingSymbols(cleaned)
}
