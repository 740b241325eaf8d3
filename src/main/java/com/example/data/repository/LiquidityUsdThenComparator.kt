/*
 * Breaks ties left by a prior comparator by ordering items from highest to lowest liquidityUsd.
 */
package com.example.data.repository

import com.example.data.model.MemecoinMarketItem
import java.util.Comparator
import kotlin.comparisons.compareValues

class LiquidityUsdThenComparator<T>(private val previousComparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val v = previousComparator.compare(a, b)
        // Because b is passed first, a 500 against b 100 gives a negative result, so the 500 item
        // sorts first.
        return if (v != 0) v else compareValues((b as MemecoinMarketItem).liquidityUsd, (a as MemecoinMarketItem).liquidityUsd)
    }
}
