/*
 * Breaks buyScore-style ties in a RankedBuyToken chain using the token's USD liquidity, consulted
 * only when the wrapped comparator returns zero.
 */
package com.example.ui.viewmodel

import com.example.data.model.RankedBuyToken

import java.util.Comparator

import kotlin.comparisons.compareValues

/** Used by DayTraderEngine.rankTop5BestTokensToBuy: then by token liquidity, descending. */
class RankTop5LiquidityComparator1<T>(
    private val previousComparator: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = previousComparator.compare(a, b)
        // Swapped arguments rank deeper liquidity first: 50000 for b against 20000 for a returns
        // positive. Null liquidity counts as smallest and sorts last, and a non-RankedBuyToken
        // element fails the cast.
        return if (previousCompare != 0) previousCompare
        else compareValues((b as RankedBuyToken).token.liquidityUsd, (a as RankedBuyToken).token.liquidityUsd)
    }
}
