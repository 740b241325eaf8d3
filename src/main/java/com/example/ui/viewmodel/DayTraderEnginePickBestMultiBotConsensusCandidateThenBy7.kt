/*
 * Breaks ties left by the wrapped comparator by the first item's buyPressureRatio, ascending, so
 * the weakest buy pressure sorts first among otherwise equal Triples.
 */
package com.example.ui.viewmodel

import com.example.data.model.MemecoinMarketItem

class DayTraderEnginePickBestMultiBotConsensusCandidateThenBy7<T>(private val previous: Comparator<T>) :
    Comparator<T> {
    override fun compare(a: T, b: T)=previous.compare(a, b).takeIf { it != 0 }?:
        compareValues(run { val t=(a as Triple<MemecoinMarketItem, *, *>); t.first.buyPressureRatio }, run {
            val t=(b as Triple<MemecoinMarketItem, *, *>); t.first.buyPressureRatio
        })
}
