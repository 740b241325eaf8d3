/*
 * Holds an immutable snapshot of two stream connections' status, their event counters and the
 * latest event; the defaults describe a fresh, not-yet-connected state.
 */
package com.example.data.model

data class WsStreamTelemetry(
    val isPumpPortalConnected: Boolean = false,
    val isSolanaLogsConnected: Boolean = false,
    val activeEndpointLabel: String = "Connecting...",
    val migrationsCount: Int = 0,
    val buyBurstsCount: Int = 0,
    val liveTradeTicksCount: Int = 0,
    val chainAlertsCount: Int = 0,
    val watchedMintsCount: Int = 0,
    val lastHotSymbol: String = "",
    val lastEventAtMs: Long = 0L,
    val reconnectCount: Int = 0
)
