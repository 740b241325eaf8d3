/*
 * Comparator that orders live pool trades newest first by millisecond timestamp.
 */
package com.example.data.repository

import com.example.data.model.LivePoolTrade

internal val tradeTimestampDescending = compareByDescending<LivePoolTrade> { it.timestampMs }
