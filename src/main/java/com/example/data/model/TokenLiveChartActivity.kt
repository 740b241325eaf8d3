package com.example.data.model

/** Chart candles and pool trades; [isRealOhlcv] tells whether the candles are real OHLCV data. */
data class TokenLiveChartActivity(
    val candles: List<OhlcvCandle>,
    val trades: List<LivePoolTrade>,
    val isRealOhlcv: Boolean,
    val lastUpdatedMs: Long
)
