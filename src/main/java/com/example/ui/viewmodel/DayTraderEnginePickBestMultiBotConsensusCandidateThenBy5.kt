/*
 * Breaks ties left by the wrapped comparator by whether the first item's token address is a key in
 * wsHotMints, so listed tokens sort after unlisted ones in ascending order.
 */
package com.example.ui.viewmodel

import com.example.data.model.MemecoinMarketItem
import java.util.Locale

class DayTraderEnginePickBestMultiBotConsensusCandidateThenBy5<T>(
    private val previous: Comparator<T>,
    private val wsHotMints: Map<String, Any?>
) : Comparator<T> {
    override fun compare(a: T, b: T) = previous.compare(a, b).let { c ->
        c.takeIf { it != 0 } ?: compareValues(
            if (wsHotMints.containsKey(run {
                val t = (a as Triple<MemecoinMarketItem, *, *>)
                t.first
                    .tokenAddress.lowercase(Locale.ROOT)
            })
            ) {
                // Hot maps to 1 and cold to 0, so a hot and b cold gives compareValues(1, 0),
                // which is positive.
                1
            } else {
                0
            },
            if (wsHotMints.containsKey(run {
                val t = (b as Triple<MemecoinMarketItem, *, *>)
                t.first
                    .tokenAddress.lowercase(Locale.ROOT)
            })
            ) {
                1
            } else {
                0
            }
        )
    }
}
