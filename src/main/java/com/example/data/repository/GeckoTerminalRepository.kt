package com.example.data.repository

import com.example.data.model.DexPair
import com.example.data.model.LivePoolTrade
import com.example.data.model.OhlcvCandle
import com.example.data.remote.GeckoTerminalApi
import com.example.data.remote.NetworkModule
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.DeserializationFeature
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.jackson.jackson
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/** DexScreener `latest/dex/tokens` body as read by the direct price look-ups. */
data class DexResponseDto(
    val pairs: List<DexPair>? = null
)

/** Binance `ticker/price` body. The price is sent as a string. */
data class BinanceTickerPriceDto(
    val symbol: String? = null,
    val price: String? = null
)

/** One entry of a `simple/token_price` body, keyed by contract address. */
data class TokenPriceDataDto(
    @param:JsonProperty("usd") val price_usd: Double? = null,
    @param:JsonProperty("usd_24h_change") val change24hPct: Double? = null
)

/**
 * GeckoTerminal access shared by the market repository: the Retrofit API, the parsers for its
 * JSON:API bodies, and a ktor client for the direct price look-ups.
 */
open class GeckoTerminalRepository {
    internal val geckoApi: GeckoTerminalApi = NetworkModule.geckoTerminalApi

    protected val client: HttpClient by lazy {
        HttpClient(OkHttp) {
            expectSuccess = false
            install(ContentNegotiation) {
                jackson { configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false) }
            }
        }
    }

    /** The pair with the most USD liquidity; null for an empty list. */
    protected fun bestLiquidPair(pairs: List<DexPair>): DexPair? =
        pairs.maxByOrNull { it.liquidity?.usd ?: 0.0 }

    /**
     * Base token addresses of a pool list (trending, new or per-DEX pools), in list order without
     * repeats. Token ids read "network_address", so the network prefix is cut.
     */
    internal fun parseGeckoBaseTokenAddresses(raw: String, network: String): List<String> {
        val data = JSONObject(raw).optJSONArray("data") ?: return emptyList()
        val out = LinkedHashSet<String>()
        for (i in 0 until data.length()) {
            val id = data.optJSONObject(i)
                ?.optJSONObject("relationships")
                ?.optJSONObject("base_token")
                ?.optJSONObject("data")
                ?.optString("id")
                .orEmpty()
            val addr = (if (id.startsWith("${network}_")) id.removePrefix("${network}_") else id.substringAfter('_')).trim()
            if (addr.isNotBlank()) out.add(addr)
        }
        return out.toList()
    }

    /** Base token addresses of a pool search, whatever network each pool is on. */
    internal fun parseGeckoSearchBaseAddresses(raw: String): List<String> {
        val data = JSONObject(raw).optJSONArray("data") ?: return emptyList()
        val out = LinkedHashSet<String>()
        for (i in 0 until data.length()) {
            val id = data.optJSONObject(i)
                ?.optJSONObject("relationships")
                ?.optJSONObject("base_token")
                ?.optJSONObject("data")
                ?.optString("id")
                .orEmpty()
            val addr = id.substringAfter('_').trim()
            if (addr.isNotBlank()) out.add(addr)
        }
        return out.toList()
    }

    /** Address of the first (top) pool of a token's pool list, or null when there is none. */
    internal fun parseTopPoolAddress(raw: String): String? {
        val first = JSONObject(raw).optJSONArray("data")?.optJSONObject(0) ?: return null
        val address = first.optJSONObject("attributes")?.optString("address").orEmpty()
        return address.ifBlank { first.optString("id").substringAfter('_') }.takeIf { it.isNotBlank() }
    }

    /** Candles of an `ohlcv_list` ([ts, open, high, low, close, volume] rows), oldest first. */
    internal fun parseGeckoOhlcv(raw: String): List<OhlcvCandle> {
        val rows: JSONArray = JSONObject(raw).optJSONObject("data")
            ?.optJSONObject("attributes")
            ?.optJSONArray("ohlcv_list") ?: return emptyList()
        val candles = ArrayList<OhlcvCandle>(rows.length())
        for (i in 0 until rows.length()) {
            val row = rows.optJSONArray(i) ?: continue
            if (row.length() < 6) continue
            candles.add(
                OhlcvCandle(
                    timestampSec = row.optLong(0),
                    open = row.optDouble(1, 0.0),
                    high = row.optDouble(2, 0.0),
                    low = row.optDouble(3, 0.0),
                    close = row.optDouble(4, 0.0),
                    volumeUsd = row.optDouble(5, 0.0)
                )
            )
        }
        return candles.sortedWith(candleTimestampOrder)
    }

    /**
     * Recent trades of a pool, newest first. A buy receives the token (the "to" side), a sell
     * gives it (the "from" side).
     */
    internal fun parseGeckoTrades(raw: String): List<LivePoolTrade> {
        val data = JSONObject(raw).optJSONArray("data") ?: return emptyList()
        val trades = ArrayList<LivePoolTrade>(data.length())
        for (i in 0 until data.length()) {
            val row = data.optJSONObject(i) ?: continue
            val a = row.optJSONObject("attributes") ?: continue
            val kind = a.optString("kind").lowercase()
            val isBuy = kind == "buy"
            val tokenAmount = (if (isBuy) a.optString("to_token_amount") else a.optString("from_token_amount")).toDoubleOrNull() ?: 0.0
            val priceUsd = (if (isBuy) a.optString("price_to_in_usd") else a.optString("price_from_in_usd")).toDoubleOrNull() ?: 0.0
            val maker = a.optString("tx_from_address")
            val ts = runCatching { Instant.parse(a.optString("block_timestamp")).toEpochMilli() }.getOrDefault(0L)
            trades.add(
                LivePoolTrade(
                    id = row.optString("id"),
                    kind = kind,
                    volumeUsd = a.optString("volume_in_usd").toDoubleOrNull() ?: 0.0,
                    priceUsd = priceUsd,
                    tokenAmount = tokenAmount,
                    makerShort = if (maker.length > 8) maker.take(4) + "…" + maker.takeLast(4) else maker,
                    timestampMs = ts,
                    txHash = a.optString("tx_hash")
                )
            )
        }
        return trades.sortedWith(tradeTimestampDescending)
    }
}
