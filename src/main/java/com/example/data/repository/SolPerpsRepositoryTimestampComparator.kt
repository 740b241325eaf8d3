/*
 * Orders candles by ascending timestampMs, so sorting with it puts the smallest timestamp first.
 */
package com.example.data.repository

import com.example.data.model.PerpCandle

class SolPerpsRepositoryTimestampComparator : Comparator<PerpCandle> {
    override fun compare(a: PerpCandle, b: PerpCandle): Int = compareValues(a.timestampMs, b.timestampMs)
}
