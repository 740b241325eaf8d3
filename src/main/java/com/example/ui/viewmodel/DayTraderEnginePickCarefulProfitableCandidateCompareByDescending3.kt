/*
 * Ranks Pairs from highest to lowest score, where the score adds twice the truncated second value,
 * scorePreBlowoffEdge of the item and scoreMarketNarrativeConfluence over socialPosts divided by
 * 5.
 */
package com.example.ui.viewmodel

import com.example.data.model.MemecoinMarketItem
import com.example.data.model.SocialPulseItem

class DayTraderEnginePickCarefulProfitableCandidateCompareByDescending3<T>(private val socialPosts: List<SocialPulseItem>) :
    Comparator<T> {
    override fun compare(a: T, b: T)=compareValues((b as Pair<MemecoinMarketItem, *>).let {
        ((it.second as Number).toInt()*2)+DayTraderEngine.scorePreBlowoffEdge(it.first)+
        (DayTraderEngine.scoreMarketNarrativeConfluence(it.first, socialPosts)/5)
    }, (a as Pair<MemecoinMarketItem, *>).let {
        ((it.second as Number).toInt()*2)+DayTraderEngine.scorePreBlowoffEdge(it.first)+
        (DayTraderEngine.scoreMarketNarrativeConfluence(it.first, socialPosts)/5)
    })
}
