/*
 * Breaks ties left by the wrapped comparator by the first item's buyPressureRatio, highest first,
 * because b's value is passed before a's to compareValues.
 */
package com.example.ui.viewmodel

import com.example.data.model.MemecoinMarketItem

class DayTraderEnginePickCarefulProfitableCandidateThenByDescending11<T>(private val previous: Comparator<T>) :
    Comparator<T> {
    override fun compare(a: T, b: T)=previous.compare(a, b).takeIf { it != 0 }?:compareValues(run {
        val t=(b as Pair<MemecoinMarketItem, *>); t.first.buyPressureRatio
    }, run { val t=(a as Pair<MemecoinMarketItem, *>); t.first.buyPressureRatio })
}
