/*
 * Sorts Pairs by descending score, the second value truncated to Int and doubled plus
 * scorePreBlowoffEdge, with no narrative term; second 4 and edge 3 give 11.
 */
package com.example.ui.viewmodel

import com.example.data.model.MemecoinMarketItem

class DayTraderEnginePickCarefulProfitableCandidateCompareByDescending5<T> : Comparator<T> {
    override fun compare(a: T, b: T)=compareValues((b as Pair<MemecoinMarketItem, *>).let {
        ((it.second as Number).toInt()*2)+DayTraderEngine.scorePreBlowoffEdge(it.first)
    }, (a as Pair<MemecoinMarketItem, *>).let {
        ((it.second as Number).toInt()*2)+DayTraderEngine.scorePreBlowoffEdge(it.first)
    })
}
