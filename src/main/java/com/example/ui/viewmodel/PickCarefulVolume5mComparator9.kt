/*
 * Adds 5-minute volume, taken from the MemecoinMarketItem in each Pair's first slot, as a later
 * key in a comparator chain.
 */
package com.example.ui.viewmodel

import com.example.data.model.MemecoinMarketItem

import java.util.Comparator

import kotlin.Pair
import kotlin.comparisons.compareValues

/** Used by DayTraderEngine.pickCarefulProfitableCandidate: then by 5-minute volume, descending. */
class PickCarefulVolume5mComparator9<T>(
    private val previousComparator: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = previousComparator.compare(a, b)
        // Comparing b to a yields descending volume: 1200 ranks ahead of 300. Null volumes sort
        // after all others because compareValues treats null as least, and a first value that is
        // not a MemecoinMarketItem fails the cast.
        return if (previousCompare != 0) previousCompare
        else compareValues(
            ((b as Pair<*, *>).first as MemecoinMarketItem).volume5m,
            ((a as Pair<*, *>).first as MemecoinMarketItem).volume5m
        )
    }
}
