/*
 * Adds an exact-symbol-match tie-breaker after a wrapped comparator, so chained comparators decide
 * first.
 */
package com.example.data.repository

import com.example.data.model.MemecoinMarketItem

class SearchTokensSymbolComparator(
    private val baseComparator: Comparator<MemecoinMarketItem>,
    private val queryLower: String,
) : Comparator<MemecoinMarketItem> {

    override fun compare(a: MemecoinMarketItem, b: MemecoinMarketItem): Int {
        val bs = baseComparator.compare(a, b)
        if (bs != 0) return bs
        // Matching ignores case, so "PEPE" and "pepe" both match queryLower "pepe"; swapped
        // arguments put matches first.
        return compareValues(
            b.symbol.equals(queryLower, ignoreCase = true),
            a.symbol.equals(queryLower, ignoreCase = true),
        )
    }
}
