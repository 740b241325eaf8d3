package com.example.data.security

/** Hành động nhạy cảm đang chờ xác thực. */
enum class PendingSensitiveAction {
    /**
     * Sentinel value meaning no sensitive action is awaiting authentication.
     */
    NONE,
    UNLOCK_APP,
    REVEAL_SECRETS,
    EXPORT_WALLET,
    VIEW_TICKER_KEYS,
    SEND_SOL,
    REPLACE_WALLET,
    LIVE_TRADE_SIGN
}
