/*
 * Among Pairs the wrapped comparator treats as equal, larger volume5m of the first item sorts
 * earlier; a nonzero result from the wrapped comparator is returned unchanged.
 */
package com.example.ui.viewmodel

import com.example.data.model.MemecoinMarketItem

class DayTraderEnginePickCarefulProfitableCandidateThenByDescending3<T>(private val previous: Comparator<T>) :
    Comparator<T> {
    override fun compare(a: T, b: T)=previous.compare(a, b).takeIf { it != 0 }?:compareValues(run {
        val t=(b as Pair<MemecoinMarketItem, *>); t.first.volume5m
    }, run { val t=(a as Pair<MemecoinMarketItem, *>); t.first.volume5m })
}
