/*
 * Sorts Pairs descending by a score built from the second value times two, the item's pre-blowoff
 * edge and a fifth of its narrative confluence with socialPosts.
 */
package com.example.ui.viewmodel

import com.example.data.model.MemecoinMarketItem
import com.example.data.model.SocialPulseItem

class DayTraderEnginePickCarefulProfitableCandidateCompareByDescending4<T>(private val socialPosts: List<SocialPulseItem>) :
    Comparator<T> {
    override fun compare(a: T, b: T)=compareValues((b as Pair<MemecoinMarketItem, *>).let {
        ((it.second as Number).toInt()*2)+DayTraderEngine.scorePreBlowoffEdge(it.first)+
        (DayTraderEngine.scoreMarketNarrativeConfluence(it.first, socialPosts)/5)
    }, (a as Pair<MemecoinMarketItem, *>).let {
        ((it.second as Number).toInt()*2)+DayTraderEngine.scorePreBlowoffEdge(it.first)+
        (DayTraderEngine.scoreMarketNarrativeConfluence(it.first, socialPosts)/5)
    })
}
