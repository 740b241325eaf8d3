/*
 * Breaks ties from the wrapped comparator with a flag: priceChange5m above 0.0 counts as 1, zero
 * or negative as 0, so rising tokens sort last.
 */
package com.example.ui.viewmodel

import com.example.data.model.MemecoinMarketItem

class DayTraderEnginePickBestMultiBotConsensusCandidateThenBy6<T>(private val previous: Comparator<T>) :
    Comparator<T> {
    override fun compare(a: T, b: T)=previous.compare(a, b).takeIf { it != 0 }?:
        compareValues(if ((a as Triple<MemecoinMarketItem, *, *>).first.priceChange5m>0.0) 1 else 0, if ((b as Triple<MemecoinMarketItem, *, *>).first.priceChange5m>0.0) 1 else 0)
}
