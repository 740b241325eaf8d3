/*
 * Orders PerpCandle values oldest first by ascending millisecond timestamp.
 */
package com.example.data.repository

import com.example.data.model.PerpCandle

class SolPerpsRepositoryHyperliquidCandleComparator : Comparator<PerpCandle> {
    override fun compare(a: PerpCandle, b: PerpCandle): Int =
        compareValues(a.timestampMs, b.timestampMs)
}
