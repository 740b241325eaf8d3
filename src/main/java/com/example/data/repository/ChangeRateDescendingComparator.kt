/*
 * Orders Upbit tickers by absolute change rate, largest first, with a null rate treated as zero.
 */
package com.example.data.repository

import com.example.data.model.UpbitTicker
import kotlin.math.abs

class ChangeRateDescendingComparator<T> : Comparator<UpbitTicker> {
    override fun compare(a: UpbitTicker, b: UpbitTicker): Int =
        compareValues(abs(b.signedChangeRate ?: 0.0), abs(a.signedChangeRate ?: 0.0))
}
