package com.example.ui.components

// Chart timeframe options: display label, GeckoTerminal timeframe and aggregate count.
enum class ChartTimeframe(val label: String, val geckoTf: String, val aggregate: Int) {
    /**
     * Each candle spans aggregate units of geckoTf, e.g. M15 covers 15 minutes.
     */
    M1("1m", "minute", 1),
    M5("5m", "minute", 5),
    M15("15m", "minute", 15),
    H1("1h", "hour", 1),
    H6("4h", "hour", 4)
}
