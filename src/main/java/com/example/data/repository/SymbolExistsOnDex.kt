package com.example.data.repository

import kotlinx.coroutines.withTimeoutOrNull

/**
 * Returns sym as passed on the first qualifying pair, or null when none qualify or the lookup
 * exceeds 1800 ms.
 */
internal suspend fun MarketRepository.symbolExistsOnDex(sym: String): String? {
    // Trim the $ prefix and reject illiquid / dormant pairs.
    val matches = withTimeoutOrNull(1800) { findMatchingPairs(this@symbolExistsOnDex, sym) } ?: emptyList()
    for (pair in matches) {
        val base = pair.baseToken?.symbol?.removePrefix("\$")?.trim().orEmpty()
        if (!base.equals(sym, ignoreCase = true)) continue
        // Require at least one of: liquidity > $100 OR FDV > $1k — drops dead clones.
        val liquidity = pair.liquidity?.usd ?: 0.0
        if (liquidity > 100.0) return sym
        val fdv = pair.fdv ?: 0.0
        if (fdv > 1000.0) return sym
    }
    return null
}
