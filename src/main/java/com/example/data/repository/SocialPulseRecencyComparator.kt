package com.example.data.repository

import com.example.data.model.CtRegion
import com.example.data.model.SocialPulseItem

/**
 * **Newest first**. Chinese and Korean CT items get a fixed 30-minute boost;
 * other non-news items are boosted by one minute per engagement point.
 */
internal class SocialPulseRecencyComparator : Comparator<SocialPulseItem> {
    override fun compare(a: SocialPulseItem, b: SocialPulseItem): Int =
        compareValues(sortKey(b), sortKey(a))

    /**
     * Keys are epoch seconds; an engagement score of 10 adds 600 seconds.
     */
    private fun sortKey(it: SocialPulseItem): Long =
        when {
            // Chinese and Korean CT items always get 1800 seconds, even when marked as news.
            it.region == CtRegion.CHINESE_CT || it.region == CtRegion.KOREAN_CT ->
                it.publishedEpochSec + 1800L
            it.isNews ->
                it.publishedEpochSec
            else ->
                it.publishedEpochSec + (it.engagementScore.toLong() * 60L)
        }
}
