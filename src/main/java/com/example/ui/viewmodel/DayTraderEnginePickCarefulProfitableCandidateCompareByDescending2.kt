/*
 * Orders Pairs so the highest combined score comes first: twice the second value, plus the
 * pre-blowoff edge, plus the socialPosts narrative confluence divided by 5.
 */
package com.example.ui.viewmodel

import com.example.data.model.MemecoinMarketItem
import com.example.data.model.SocialPulseItem

class DayTraderEnginePickCarefulProfitableCandidateCompareByDescending2<T>(private val socialPosts: List<SocialPulseItem>) :
    Comparator<T> {
    override fun compare(a: T, b: T)=compareValues((b as Pair<MemecoinMarketItem, *>).let {
        ((it.second as Number).toInt()*2)+DayTraderEngine.scorePreBlowoffEdge(it.first)+
        (DayTraderEngine.scoreMarketNarrativeConfluence(it.first, socialPosts)/5)
    }, (a as Pair<MemecoinMarketItem, *>).let {
        ((it.second as Number).toInt()*2)+DayTraderEngine.scorePreBlowoffEdge(it.first)+
        (DayTraderEngine.scoreMarketNarrativeConfluence(it.first, socialPosts)/5)
    })
}
