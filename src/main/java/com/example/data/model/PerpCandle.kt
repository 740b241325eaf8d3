/*
 * Holds one OHLCV price bar stamped with a millisecond timestamp.
 */
package com.example.data.model

data class PerpCandle(
    val timestampMs: Long,
    val open: Double,
    val high: Double,
    val low: Double,
    val close: Double,
    val volume: Double,
)
