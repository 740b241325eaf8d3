/*
 * Breaks ties left by the wrapped comparator by the first item's liquidityUsd, ascending, so lower
 * liquidity sorts first; any element that is not such a Triple throws ClassCastException.
 */
package com.example.ui.viewmodel

import com.example.data.model.MemecoinMarketItem

class DayTraderEnginePickBestMultiBotConsensusCandidateThenBy4<T>(private val previous: Comparator<T>) :
    Comparator<T> {
    override fun compare(a: T, b: T)=previous.compare(a, b).takeIf { it != 0 }?:
        compareValues(run { val t=(a as Triple<MemecoinMarketItem, *, *>); t.first.liquidityUsd }, run {
            val t=(b as Triple<MemecoinMarketItem, *, *>); t.first.liquidityUsd
        })
}
