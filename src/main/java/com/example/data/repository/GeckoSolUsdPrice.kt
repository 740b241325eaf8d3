package com.example.data.repository

import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/** SOL→USD via the CoinGecko price endpoint; null on error or timeout. */
internal suspend fun MarketRepository.fetchGeckoSolUsdPrice(): Double? {
    return withTimeoutOrNull(2600) {
        runCatching {
            val raw = socialApi.getSolUsdPrice().string()
            val json = JSONObject(raw)
            // A missing "solana" object gives null, but a missing "usd" field gives 0.0.
            json.optJSONObject("solana")?.optDouble("usd", 0.0)
        }.getOrNull()
    }
}
