/*
 * When the wrapped comparator returns 0, orders Pairs by volume5m from largest to smallest;
 * elements must be Pairs holding a MemecoinMarketItem first.
 */
package com.example.ui.viewmodel

import com.example.data.model.MemecoinMarketItem

class DayTraderEnginePickCarefulProfitableCandidateThenByDescending14<T>(private val previous: Comparator<T>) :
    Comparator<T> {
    override fun compare(a: T, b: T)=previous.compare(a, b).takeIf { it != 0 }?:compareValues(run {
        val t=(b as Pair<MemecoinMarketItem, *>); t.first.volume5m
    }, run { val t=(a as Pair<MemecoinMarketItem, *>); t.first.volume5m })
}
