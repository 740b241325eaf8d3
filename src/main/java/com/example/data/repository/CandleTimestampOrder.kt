/*
 * Comparator that orders candles oldest first by ascending timestampSec.
 */
package com.example.data.repository

import com.example.data.model.OhlcvCandle

internal val candleTimestampOrder = compareBy<OhlcvCandle> { it.timestampSec }
