package com.example.data.repository

/** Single candle POST to the Hyperliquid info endpoint. */
internal suspend fun SolPerpsRepository.fetchCandlesWithDebug(
    candlePayload: String,
): Result<String> {
    // Any thrown exception, cancellation included, becomes a failed Result instead of propagating.
    return runCatching {
        httpPostJson("https://api.hyperliquid.xyz/info", candlePayload)
    }
}
