/*
 * Sorts Pairs by descending score, because b's score is passed to compareValues first; the score
 * is the second value doubled, plus the pre-blowoff edge, plus one fifth of the narrative
 * confluence with socialPosts.
 */
package com.example.ui.viewmodel

import com.example.data.model.MemecoinMarketItem
import com.example.data.model.SocialPulseItem

class DayTraderEnginePickCarefulProfitableCandidateCompareByDescending1<T>(private val socialPosts: List<SocialPulseItem>) :
    Comparator<T> {
    override fun compare(a: T, b: T)=compareValues((b as Pair<MemecoinMarketItem, *>).let {
        ((it.second as Number).toInt()*2)+DayTraderEngine.scorePreBlowoffEdge(it.first)+
        (DayTraderEngine.scoreMarketNarrativeConfluence(it.first, socialPosts)/5)
    }, (a as Pair<MemecoinMarketItem, *>).let {
        ((it.second as Number).toInt()*2)+DayTraderEngine.scorePreBlowoffEdge(it.first)+
        (DayTraderEngine.scoreMarketNarrativeConfluence(it.first, socialPosts)/5)
    })
}
