/*
 * Orders candles by ascending timestampMs, so earlier candles sort first.
 */
package com.example.data.repository

import com.example.data.model.PerpCandle

internal class CandleTimestampComparator : Comparator<PerpCandle> {
    override fun compare(a: PerpCandle, b: PerpCandle): Int = a.timestampMs.compareTo(b.timestampMs)
}
