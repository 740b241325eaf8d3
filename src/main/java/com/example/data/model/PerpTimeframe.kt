package com.example.data.model

/**
 * Bybit takes bare minute counts, so M5 maps to "5" there but "5m" for OKX and Binance.
 */
enum class PerpTimeframe(val label: String, val okxBar: String, val bybitInterval: String, val binanceInterval: String) {
    S15("15s", "15s", "15s", "15s"),
    M1("1m", "1m", "1", "1m"),
    M5("5m", "5m", "5", "5m"),
    M15("15m", "15m", "15", "15m");

    val intervalMillis: Long get() = when (this) { S15 -> 15_000L; M1 -> 60_000L; M5 -> 300_000L; M15 -> 900_000L }

    /** Hyperliquid has no 15s candles, so S15 reads 1m candles. */
    val hyperliquidInterval: String get() = if (this == S15) "1m" else label
}
