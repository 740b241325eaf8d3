// Stand-in for the futures market-data APIs (Binance Futures, OKX, Bybit, Hyperliquid, Pyth Hermes):
// prices, candles, funding and open interest of the data file's perps contracts, priced by the token of the same symbol.
package standin

class PerpsRoutes(private val data: StandInData) {
    private fun now() = System.currentTimeMillis()

    /** The contract's underlying price path: the token with the coin's symbol (SOL: the SOL token), shifted by the file's mark premium. */
    private fun underlying(coin: String): Token? = data.tokenBySymbol(coin)

    private fun perp(coin: String): Pair<Perp, Token>? {
        val p = data.perps.firstOrNull { it.coin.equals(coin, true) } ?: return null
        val t = underlying(p.coin) ?: return null
        return p to t
    }

    private fun mark(p: Perp, t: Token) = t.priceUsd * (1 + p.basisPct / 100)

    /** Mark price of the file's perp on [coin], or null when the file has none. */
    fun markOf(coin: String): Double? = perp(coin)?.let { (p, t) -> mark(p, t) }

    /** 24h notional: the file's volume24hUsd for the perp, else the token's 24h volume. */
    private fun vol24(p: Perp, t: Token) = p.volume24hUsd ?: (t.volume["h24"] ?: 0.0)

    private fun perpCandles(p: Perp, t: Token, intervalSec: Long, limit: Int, endMs: Long = now()): List<Candle> {
        val now = now()
        val rate = vol24(p, t) / 86_400.0
        return candles(t.track(now), intervalSec, limit, endMs, now) { rate }
    }

    private fun nextFunding(now: Long, periodH: Long = 8): Long = (now / (periodH * 3_600_000) + 1) * periodH * 3_600_000

    private fun stats24(p: Perp, t: Token): DoubleArray {
        val now = now()
        val track = t.track(now)
        val (o, h, l, c) = track.ohlc(now - 86_400_000, now).toList()
        return doubleArrayOf(o, h, l, c)
    }

    private fun coinOf(symbol: String?): String? = symbol?.uppercase()?.removeSuffix("USDT")?.removeSuffix("-USDT-SWAP")

    private val binanceIntervals = mapOf("1m" to 60L, "3m" to 180L, "5m" to 300L, "15m" to 900L, "30m" to 1_800L, "1h" to 3_600L, "2h" to 7_200L,
        "4h" to 14_400L, "6h" to 21_600L, "8h" to 28_800L, "12h" to 43_200L, "1d" to 86_400L)

    fun binanceFutures(r: Req): Resp? {
        val sym = r.q("symbol")
        val (p, t) = perp(coinOf(sym).orEmpty()) ?: return if (r.path.startsWith("/fapi/")) Resp.json(mapOf("code" to -1121, "msg" to "Invalid symbol."), 400) else null
        val now = now()
        val mark = mark(p, t)
        // The /fapi/v1/fundingRate branch repeats one rate and the current mark price for every
        // past period, whereas Binance returns the rate and mark price recorded for each
        // settlement.
        return when (r.path) {
            "/fapi/v1/premiumIndex" -> Resp.json(mapOf("symbol" to sym, "markPrice" to plain(mark), "indexPrice" to plain(t.priceUsd),
                "estimatedSettlePrice" to plain(t.priceUsd), "lastFundingRate" to plain(p.fundingRate8h), "interestRate" to "0.00010000",
                "nextFundingTime" to nextFunding(now), "time" to now))
            "/fapi/v1/ticker/24hr" -> {
                val (o, h, l, _) = stats24(p, t).toList()
                Resp.json(mapOf("symbol" to sym, "priceChange" to plain(t.priceUsd - o), "priceChangePercent" to plain(round2(if (o > 0) (t.priceUsd / o - 1) * 100 else 0.0)),
                    "lastPrice" to plain(t.priceUsd), "openPrice" to plain(o), "highPrice" to plain(h), "lowPrice" to plain(l),
                    "volume" to plain(vol24(p, t) / t.priceUsd), "quoteVolume" to plain(vol24(p, t)), "openTime" to now - 86_400_000, "closeTime" to now))
            }
            "/fapi/v1/openInterest" -> Resp.json(mapOf("openInterest" to plain(p.openInterest), "symbol" to sym, "time" to now))
            "/fapi/v1/fundingRate" -> Resp.json((0 until (r.q("limit")?.toIntOrNull() ?: 10).coerceIn(1, 100)).map { i ->
                mapOf("symbol" to sym, "fundingTime" to nextFunding(now) - (i + 1) * 28_800_000L, "fundingRate" to plain(p.fundingRate8h), "markPrice" to plain(mark))
            }.reversed())
            "/fapi/v1/klines" -> {
                val iv = binanceIntervals[r.q("interval")] ?: return Resp.json(mapOf("code" to -1120, "msg" to "Invalid interval."), 400)
                val limit = (r.q("limit")?.toIntOrNull() ?: 500).coerceIn(1, 1500)
                // Taker buy base and quote volumes are set to half of each candle's volume and the
                // trade count to 0, whereas Binance reports the actual taker buy volume and number
                // of trades in each kline.
                Resp.json(perpCandles(p, t, iv, limit, r.q("endTime")?.toLongOrNull() ?: now).map { c ->
                    listOf(c.t, plain(c.o), plain(c.h), plain(c.l), plain(c.c), plain(c.volBase), c.t + iv * 1000 - 1, plain(c.volUsd), 0, plain(c.volBase / 2), plain(c.volUsd / 2), "0")
                })
            }
            else -> null
        }
    }

    private val okxBars = mapOf("1s" to 1L, "1m" to 60L, "3m" to 180L, "5m" to 300L, "15m" to 900L, "30m" to 1_800L, "1H" to 3_600L, "4H" to 14_400L, "1D" to 86_400L)

    private fun okx(data: List<Any?>) = Resp.json(mapOf("code" to "0", "msg" to "", "data" to data))

    fun okx(r: Req): Resp? {
        val inst = r.q("instId")
        val (p, t) = perp(coinOf(inst).orEmpty()) ?: return if (r.path.startsWith("/api/v5/")) Resp.json(mapOf("code" to "51001", "msg" to "Instrument ID does not exist", "data" to emptyList<Any>()), 400) else null
        val now = now()
        return when (r.path) {
            "/api/v5/market/ticker" -> {
                val (o, h, l, _) = stats24(p, t).toList()
                okx(listOf(mapOf("instType" to "SWAP", "instId" to inst, "last" to plain(t.priceUsd), "open24h" to plain(o), "high24h" to plain(h), "low24h" to plain(l),
                    "volCcy24h" to plain(vol24(p, t) / t.priceUsd), "vol24h" to plain(vol24(p, t) / t.priceUsd), "ts" to now.toString())))
            }
            "/api/v5/public/funding-rate" -> okx(listOf(mapOf("instType" to "SWAP", "instId" to inst, "fundingRate" to plain(p.fundingRate8h),
                "nextFundingRate" to "", "fundingTime" to nextFunding(now).toString(), "nextFundingTime" to (nextFunding(now) + 28_800_000).toString())))
            "/api/v5/public/open-interest" -> okx(listOf(mapOf("instType" to "SWAP", "instId" to inst, "oi" to plain(p.openInterest), "oiCcy" to plain(p.openInterest),
                "oiUsd" to plain(p.openInterest * mark(p, t)), "ts" to now.toString())))
            "/api/v5/market/candles", "/api/v5/market/history-candles" -> {
                val iv = okxBars[r.q("bar") ?: "1m"] ?: return Resp.json(mapOf("code" to "51000", "msg" to "Parameter bar error", "data" to emptyList<Any>()), 400)
                val limit = (r.q("limit")?.toIntOrNull() ?: 100).coerceIn(1, 300)
                val end = r.q("after")?.toLongOrNull()?.minus(1) ?: now
                okx(perpCandles(p, t, iv, limit, end).reversed().map { c ->
                    listOf(c.t.toString(), plain(c.o), plain(c.h), plain(c.l), plain(c.c), plain(c.volBase), plain(c.volBase), plain(c.volUsd), if (c.t + iv * 1000 <= now) "1" else "0")
                })
            }
            else -> null
        }
    }

    private val bybitIntervals = mapOf("1" to 60L, "3" to 180L, "5" to 300L, "15" to 900L, "30" to 1_800L, "60" to 3_600L, "120" to 7_200L, "240" to 14_400L, "D" to 86_400L)

    fun bybit(r: Req): Resp? {
        val sym = r.q("symbol")
        val now = now()
        val (p, t) = perp(coinOf(sym).orEmpty()) ?: return if (r.path.startsWith("/v5/")) Resp.json(mapOf("retCode" to 10001, "retMsg" to "params error: symbol invalid", "result" to emptyMap<String, Any>(), "time" to now)) else null
        return when (r.path) {
            "/v5/market/tickers" -> {
                val (o, h, l, _) = stats24(p, t).toList()
                val mark = mark(p, t)
                Resp.json(mapOf("retCode" to 0, "retMsg" to "OK", "result" to mapOf("category" to "linear", "list" to listOf(mapOf(
                    "symbol" to sym, "lastPrice" to plain(t.priceUsd), "indexPrice" to plain(t.priceUsd), "markPrice" to plain(mark), "prevPrice24h" to plain(o),
                    "price24hPcnt" to plain(if (o > 0) t.priceUsd / o - 1 else 0.0), "highPrice24h" to plain(h), "lowPrice24h" to plain(l),
                    "turnover24h" to plain(vol24(p, t)), "volume24h" to plain(vol24(p, t) / t.priceUsd), "fundingRate" to plain(p.fundingRate8h),
                    "nextFundingTime" to nextFunding(now).toString(), "openInterest" to plain(p.openInterest), "openInterestValue" to plain(p.openInterest * mark),
                ))), "time" to now))
            }
            "/v5/market/kline" -> {
                val iv = bybitIntervals[r.q("interval")] ?: return Resp.json(mapOf("retCode" to 10001, "retMsg" to "Invalid period!", "result" to emptyMap<String, Any>(), "time" to now))
                val limit = (r.q("limit")?.toIntOrNull() ?: 200).coerceIn(1, 1000)
                Resp.json(mapOf("retCode" to 0, "retMsg" to "OK", "result" to mapOf("symbol" to sym, "category" to "linear",
                    "list" to perpCandles(p, t, iv, limit, r.q("end")?.toLongOrNull() ?: now).reversed().map { c ->
                        listOf(c.t.toString(), plain(c.o), plain(c.h), plain(c.l), plain(c.c), plain(c.volBase), plain(c.volUsd))
                    }), "time" to now))
            }
            else -> null
        }
    }

    private val hlIntervals = mapOf("1m" to 60L, "3m" to 180L, "5m" to 300L, "15m" to 900L, "30m" to 1_800L, "1h" to 3_600L, "2h" to 7_200L, "4h" to 14_400L,
        "8h" to 28_800L, "12h" to 43_200L, "1d" to 86_400L)

    private fun hlUniverse() = data.perps.filter { underlying(it.coin) != null }

    fun hyperliquid(r: Req): Resp? {
        if (r.path != "/info" || r.method != "POST") return null
        val body = r.json.obj()
        val now = now()
        val meta = mapOf("universe" to hlUniverse().map { mapOf("name" to it.coin, "szDecimals" to it.szDecimals, "maxLeverage" to it.maxLeverage) })
        return when (body["type"].str()) {
            "meta" -> Resp.json(meta)
            "metaAndAssetCtxs" -> Resp.json(listOf(meta, hlUniverse().map { p ->
                val t = underlying(p.coin)!!
                val mark = mark(p, t)
                // midPx and both impactPxs repeat the mark price, whereas Hyperliquid derives them
                // from its order book, so the bid and ask impact prices normally differ.
                mapOf("funding" to plain(p.fundingRate8h / 8), "openInterest" to plain(p.openInterest), "prevDayPx" to plain(t.priceAgo(86_400, now)),
                    "dayNtlVlm" to plain(vol24(p, t)), "premium" to plain(p.basisPct / 100), "oraclePx" to plain(t.priceUsd), "markPx" to plain(mark),
                    "midPx" to plain(mark), "impactPxs" to listOf(plain(mark), plain(mark)), "dayBaseVlm" to plain(vol24(p, t) / t.priceUsd))
            }))
            "allMids" -> Resp.json(hlUniverse().associate { it.coin to plain(mark(it, underlying(it.coin)!!)) })
            "candleSnapshot" -> {
                val req = body["req"].obj()
                val (p, t) = perp(req["coin"].str().orEmpty()) ?: return Resp.json(emptyList<Any>())
                val iv = hlIntervals[req["interval"].str()] ?: return Resp.json(mapOf("error" to "invalid interval"), 422)
                val start = req["startTime"].num()?.toLong() ?: (now - iv * 1000 * 100)
                val end = (req["endTime"].num()?.toLong() ?: now).coerceAtMost(now)
                val limit = ((end - start) / (iv * 1000) + 1).toInt().coerceIn(1, 5000)
                // The trade count n is always 0 here, unlike Hyperliquid, which reports the number
                // of trades in each candle.
                Resp.json(perpCandles(p, t, iv, limit, end).filter { it.t + iv * 1000 > start }.map { c ->
                    mapOf("t" to c.t, "T" to c.t + iv * 1000 - 1, "s" to p.coin, "i" to req["interval"].str(), "o" to plain(c.o), "c" to plain(c.c),
                        "h" to plain(c.h), "l" to plain(c.l), "v" to plain(c.volBase), "n" to 0)
                })
            }
            else -> null
        }
    }

    /** Pyth price feed ids the code names, by coin. */
    private val pythIds = mapOf("ef0d8b6fda2ceba41da15d4095d1da392a0d2f8ed0c6c7bc0f4cfac8c280b56d" to "SOL")

    fun pyth(r: Req): Resp? {
        if (r.path != "/v2/updates/price/latest") return null
        val now = now()
        val ids = (r.url.queryParameterValues("ids[]") + r.url.queryParameterValues("ids")).filterNotNull().map { it.removePrefix("0x").lowercase() }
        val parsed = ids.mapNotNull { id ->
            val coin = pythIds[id] ?: return@mapNotNull null
            val p = data.perps.firstOrNull { it.coin == coin }
            val t = underlying(coin) ?: return@mapNotNull null
            val expo = -8
            fun scaled(d: Double) = Math.round(d * 1e8).toString()
            val price = mapOf("price" to scaled(t.priceUsd), "conf" to scaled(p?.confidenceUsd ?: 0.0), "expo" to expo, "publish_time" to now / 1000)
            // ema_price repeats the latest price and confidence, whereas Hermes reports a
            // separately computed exponential moving average.
            mapOf("id" to id, "price" to price, "ema_price" to price, "metadata" to mapOf("slot" to now / 400, "proof_available_time" to now / 1000, "prev_publish_time" to now / 1000 - 1))
        }
        if (parsed.isEmpty()) return Resp.text("Price ids not found: ${ids.joinToString()}", "text/plain", 404)
        // binary.data is always an empty list, whereas Hermes returns hex-encoded price update
        // data for the requested feeds.
        return Resp.json(mapOf("binary" to mapOf("encoding" to "hex", "data" to emptyList<String>()), "parsed" to parsed))
    }
}
