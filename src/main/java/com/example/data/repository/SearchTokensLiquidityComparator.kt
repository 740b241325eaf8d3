/*
 * Adds liquidity as a tie-breaker after a wrapped comparator.
 */
package com.example.data.repository

import com.example.data.model.MemecoinMarketItem

class SearchTokensLiquidityComparator(
    private val baseComparator: Comparator<MemecoinMarketItem>,
) : Comparator<MemecoinMarketItem> {

    override fun compare(a: MemecoinMarketItem, b: MemecoinMarketItem): Int {
        val bs = baseComparator.compare(a, b)
        if (bs != 0) return bs
        // Reversed order gives descending liquidity: 5000 sorts before 200.
        return compareValues(b.liquidityUsd, a.liquidityUsd)
    }
}
