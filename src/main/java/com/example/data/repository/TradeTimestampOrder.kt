package com.example.data.repository

import com.example.data.model.LivePoolTrade

/**
 * Newest trade first; these timestamps are milliseconds, unlike candle seconds.
 */
private val tradeTimestampDescending = compareByDescending<LivePoolTrade> { it.timestampMs }
