package com.example.data.repository

import android.util.Log
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class MarketRepository : GeckoTerminalRepository() {
    /**
     * Queries Dexscreener, Binance and GeckoTerminal in parallel and returns the first price above 10 USD.
     * A cached price younger than 45 s is reused unless [forceRefresh] is set; when no source answers,
     * the cached price is returned if it is above 10 USD.
     */
    private suspend fun fetchLiveBnbUsdPrice(forceRefresh: Boolean): Double? = coroutineScope {
        val nowMs = System.currentTimeMillis()
        if (!forceRefresh && cachedBnbUsdPrice > 10.0 && nowMs - lastBnbFetchMs < 45_000L) return@coroutineScope cachedBnbUsdPrice

        val candidates = coroutineScope {
            val dex = async {
                runCatching {
                    val resp = client.get("$DEX_TOKEN_URL/$WBNB_ADDRESS")
                    // Non-OK status yields null without logging.
                    if (resp.status != HttpStatusCode.OK) return@async null
                    val dto: DexResponseDto = resp.body()
                    bestLiquidPair(dto.pairs?.filter { it.chainId == "bsc" } ?: emptyList())
                        ?.priceUsd
                        ?.toDoubleOrNull()
                        ?.takeIf { it > 1.0 }
                }.onFailure { Log.w(TAG, "BNB USD price via Dexscreener failed: ${it.message}") }.getOrNull()
            }
            val binance = async {
                runCatching {
                    val resp = client.get(BINANCE_BASE_URL) {
                        parameter("symbol", "BNBUSDT")
                    }
                    if (resp.status != HttpStatusCode.OK) return@async null
                    resp.body<BinanceTickerPriceDto>().price?.toDoubleOrNull()?.takeIf { it > 1.0 }
                }.onFailure { Log.w(TAG, "BNB USD price via Binance failed: ${it.message}") }.getOrNull()
            }
            val gecko = async {
                runCatching {
                    val url =
                        "$BASE_URL/simple/token_price/bsc?contract_addresses=${WBNB_ADDRESS.lowercase()}&vs_currencies=usd&include_24hr_change=true"
                    val resp = client.get(url)
                    if (resp.status != HttpStatusCode.OK) return@async null
                    // Lowercased to match the key sent in the URL.
                    resp.body<Map<String, TokenPriceDataDto>>()[WBNB_ADDRESS.lowercase()]
                        ?.price_usd
                        ?.takeIf { it > 1.0 }
                }.onFailure { Log.w(TAG, "BNB USD price via GeckoTerminal failed: ${it.message}") }.getOrNull()
            }
            listOf(dex.await(), binance.await(), gecko.await())
        }

        // Takes the first usable price in list order, not the first to arrive, so Dexscreener wins
        // over Binance and Binance over GeckoTerminal. Each source only drops prices of 1.0 or
        // less, so this stricter 10.0 floor is the real filter.
        val resolved = candidates.firstOrNull { it != null && it > 10.0 }
        if (resolved != null && resolved > 10.0) {
            cachedBnbUsdPrice = resolved
            // nowMs was read before the requests, so the 45 s cache age counts from the start of
            // this fetch.
            lastBnbFetchMs = nowMs
        }
        // A stale cached price of any age is returned when every source fails; null only if no
        // price above 10 was ever cached.
        resolved ?: cachedBnbUsdPrice.takeIf { it > 10.0 }
    }
}
