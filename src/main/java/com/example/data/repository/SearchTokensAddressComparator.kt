/*
 * Puts items whose token address equals the query, ignoring case, ahead of all others.
 */
package com.example.data.repository

import com.example.data.model.MemecoinMarketItem

class SearchTokensAddressComparator(
    private val cleanQuery: String,
) : Comparator<MemecoinMarketItem> {

    /**
     * Arguments are swapped so a match (true) sorts before a non-match; two matches or two
     * non-matches tie.
     */
    override fun compare(a: MemecoinMarketItem, b: MemecoinMarketItem): Int =
        compareValues(
            b.tokenAddress.equals(cleanQuery, ignoreCase = true),
            a.tokenAddress.equals(cleanQuery, ignoreCase = true),
        )
}
