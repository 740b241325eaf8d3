/*
 * Returns the SOL/USD price from a 45-second cache, or else the first plausible value from sources
 * queried concurrently.
 */
package com.example.data.repository

suspend fun MarketRepository.fetchLiveSolUsdPrice(forceRefresh: Boolean = false): Double? {
    val nowMs = System.currentTimeMillis()
    if (!forceRefresh && cachedSolUsdPrice > 1.0 && (nowMs - lastSolFetchMs) < 45_000L) {
        return cachedSolUsdPrice
    }
    
    val candidates = fetchSolPriceCandidates(this)
    // Sources win in list order, and values of 1.0 or less count as missing.
    val resolved = candidates.firstOrNull { it != null && it > 1.0 }
    if (resolved != null) {
        cachedSolUsdPrice = resolved
        lastSolFetchMs = nowMs
        return resolved
    }
    // If every source fails, the stale cached price is returned, or null if it was never above
    // 1.0.
    return cachedSolUsdPrice.takeIf { it > 1.0 }
}
