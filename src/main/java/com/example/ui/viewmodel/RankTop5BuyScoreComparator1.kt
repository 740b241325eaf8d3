/*
 * Starts a comparator chain that ranks RankedBuyToken elements by buyScore.
 */
package com.example.ui.viewmodel

import com.example.data.model.RankedBuyToken

import java.util.Comparator

import kotlin.comparisons.compareValues

/** Used by DayTraderEngine.rankTop5BestTokensToBuy: by buy score, descending. */
class RankTop5BuyScoreComparator1<T> : Comparator<T> {
    /**
     * Passing b first sorts higher scores earlier, e.g. 90 ahead of 60; null scores sort last.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((b as RankedBuyToken).buyScore, (a as RankedBuyToken).buyScore)
}
