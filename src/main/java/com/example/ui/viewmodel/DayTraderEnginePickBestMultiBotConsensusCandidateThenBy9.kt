/*
 * When the wrapped comparator returns 0, orders Triples by the first item's liquidityUsd from low
 * to high; elements of any other shape fail the cast.
 */
package com.example.ui.viewmodel

import com.example.data.model.MemecoinMarketItem

class DayTraderEnginePickBestMultiBotConsensusCandidateThenBy9<T>(private val previous: Comparator<T>) :
    Comparator<T> {
    override fun compare(a: T, b: T)=previous.compare(a, b).takeIf { it != 0 }?:
        compareValues(run { val t=(a as Triple<MemecoinMarketItem, *, *>); t.first.liquidityUsd }, run {
            val t=(b as Triple<MemecoinMarketItem, *, *>); t.first.liquidityUsd
        })
}
