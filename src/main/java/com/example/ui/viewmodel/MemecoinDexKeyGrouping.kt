/*
 * Groups memecoin market items by lowercased dex id for Kotlin's Grouping operations such as
 * eachCount.
 */
package com.example.ui.viewmodel

import com.example.data.model.MemecoinMarketItem
import kotlin.collections.Grouping

internal class MemecoinDexKeyGrouping(
    private val source: Iterable<MemecoinMarketItem>
) : Grouping<MemecoinMarketItem, String> {
    override fun sourceIterator(): Iterator<MemecoinMarketItem> = source.iterator()

    override fun keyOf(element: MemecoinMarketItem): String {
        // Blank ids fall into the shared key "dex".
        val d = element.dexId.lowercase()
        return if (d.isBlank()) "dex" else d
    }
}
