package com.example.data.model

/**
 * OHLCV candle. [volumeUsd] is the volume in USD.
 */
data class OhlcvCandle(
    val timestampSec: Long,
    val open: Double,
    val high: Double,
    val low: Double,
    val close: Double,
    val volumeUsd: Double
)
