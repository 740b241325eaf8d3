// Stand-in for the market-data web APIs (DexScreener, GeckoTerminal, Jupiter token and price lists,
// Raydium pool lists, CoinGecko, Binance spot tickers, Upbit): answers computed from the data file.
package standin

import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlin.math.roundToInt

fun iso(ms: Long): String = Instant.ofEpochMilli(ms).truncatedTo(ChronoUnit.SECONDS).toString()

fun round2(d: Double) = Math.round(d * 100) / 100.0

/** USD traded in the last [sec] seconds (the rate is even inside each window while the pool was open). */
fun Token.volumeWithin(sec: Long): Double = amountWithin(volume, sec, ageSec)

/**
 * Amount (volume, buys or sells) in the last [sec] seconds from the per-window totals, spread
 * evenly inside each window over the part of it the pool was open ([openSec]).
 */
fun amountWithin(totals: Map<String, Double>, sec: Long, openSec: Long = Long.MAX_VALUE): Double {
    var total = 0.0
    var prev = 0L
    var prevTotal = 0.0
    for ((w, len) in WINDOWS) {
        val c = totals[w] ?: 0.0
        val upTo = minOf(len, sec, openSec)
        val span = minOf(len, openSec) - minOf(prev, openSec)
        if (upTo > minOf(prev, openSec) && span > 0) total += (c - prevTotal).coerceAtLeast(0.0) * (upTo - minOf(prev, openSec)) / span
        prev = len
        prevTotal = c
        if (sec <= len) break
    }
    return total
}

/** Buys or sells in the last [sec] seconds. */
fun Token.countWithin(counts: Map<String, Double>, sec: Long): Int = amountWithin(counts, sec, ageSec).roundToInt()

class MarketRoutes(private val data: StandInData) {
    private fun now() = System.currentTimeMillis()

    // ---------- DexScreener ----------

    fun links(t: Token): List<Map<String, Any?>> =
        t.websites.map { mapOf("label" to "Website", "url" to it) } + t.socials.map { (k, v) -> mapOf("type" to k, "url" to v) }

    // `liquidity.base` and `liquidity.quote` are each half the USD liquidity divided by a price,
    // so both sides always hold equal USD. DexScreener reports the pool's actual reserves.
    fun pairJson(t: Token, now: Long = now()): Map<String, Any?> {
        val quotePrice = data.priceOf(t.chain, t.quote.address)
        return linkedMapOf(
            "chainId" to t.chain,
            "dexId" to t.dexId,
            "url" to "https://dexscreener.com/${t.chain}/${t.pairAddress.lowercase()}",
            "pairAddress" to t.pairAddress,
            "baseToken" to mapOf("address" to t.address, "name" to t.name, "symbol" to t.symbol),
            "quoteToken" to mapOf("address" to t.quote.address, "name" to t.quote.name, "symbol" to t.quote.symbol),
            "priceNative" to plain(t.priceNative(data)),
            "priceUsd" to plain(t.priceUsd),
            "txns" to WINDOWS.keys.associateWith { w -> mapOf("buys" to (t.buys[w] ?: 0.0).roundToInt(), "sells" to (t.sells[w] ?: 0.0).roundToInt()) },
            "volume" to WINDOWS.keys.associateWith { w -> round2(t.volume[w] ?: 0.0) },
            "priceChange" to WINDOWS.keys.associateWith { w -> round2(t.change(w, now)) },
            "liquidity" to mapOf(
                "usd" to round2(t.liquidityUsd),
                "base" to (if (t.priceUsd > 0) t.liquidityUsd / 2 / t.priceUsd else 0.0),
                "quote" to (if (quotePrice != null && quotePrice > 0) t.liquidityUsd / 2 / quotePrice else 0.0),
            ),
            "fdv" to t.fdv,
            "marketCap" to t.marketCap,
            "pairCreatedAt" to t.pairCreatedAt,
        ).apply {
            if (t.hasProfile) put("info", mapOf(
                "imageUrl" to t.imageUrl, "header" to t.header,
                "websites" to t.websites.map { mapOf("label" to "Website", "url" to it) },
                "socials" to t.socials.map { (k, v) -> mapOf("type" to k, "url" to v) },
            ))
            t.boost?.let { put("boosts", mapOf("active" to it.roundToInt())) }
        }
    }

    private fun pairs(list: List<Token>) = mapOf("schemaVersion" to "1.0.0", "pairs" to list.sortedByDescending { it.liquidityUsd }.take(30).map { pairJson(it) })

    private fun byTokenAddresses(addresses: List<String>): List<Token> =
        data.tokens.filter { t -> addresses.any { a -> t.address.equals(a, t.chain != "solana") || t.quote.address.equals(a, t.chain != "solana") } }

    private fun profileJson(t: Token) = mapOf(
        "url" to "https://dexscreener.com/${t.chain}/${t.address.lowercase()}",
        "chainId" to t.chain, "tokenAddress" to t.address, "icon" to t.imageUrl, "header" to t.header,
        "description" to t.description, "links" to links(t),
    )

    private fun boostJson(t: Token) = profileJson(t) + mapOf("amount" to t.boost, "totalAmount" to t.boost)

    fun dexScreener(r: Req): Resp? {
        val seg = r.url.pathSegments
        return when {
            r.path == "/latest/dex/search" -> {
                val q = r.q("q").orEmpty()
                Resp.json(pairs(data.tokens.filter { t -> q.split(Regex("\\s+")).filter { it.isNotBlank() }.let { terms -> terms.isNotEmpty() && terms.all { t.matches(it) } } }))
            }
            r.path.startsWith("/latest/dex/tokens/") -> Resp.json(pairs(byTokenAddresses(seg.last().split(','))))
            r.path.startsWith("/latest/dex/pairs/") && seg.size == 5 -> {
                val list = data.tokens.filter { t -> t.chain == seg[3] && seg[4].split(',').any { it.equals(t.pairAddress, true) } }.map { pairJson(it) }
                Resp.json(mapOf("schemaVersion" to "1.0.0", "pairs" to list, "pair" to list.firstOrNull()))
            }
            r.path.startsWith("/tokens/v1/") && seg.size == 4 ->
                Resp.json(byTokenAddresses(seg[3].split(',')).filter { it.chain == seg[2] }.map { pairJson(it) })
            r.path.startsWith("/token-pairs/v1/") && seg.size == 4 ->
                Resp.json(byTokenAddresses(listOf(seg[3])).filter { it.chain == seg[2] }.map { pairJson(it) })
            r.path == "/token-profiles/latest/v1" ->
                Resp.json(data.tokens.filter { it.hasProfile }.sortedByDescending { it.pairCreatedAt }.map { profileJson(it) })
            r.path == "/token-boosts/latest/v1" ->
                Resp.json(data.tokens.filter { (it.boost ?: 0.0) > 0 }.sortedByDescending { it.pairCreatedAt }.map { boostJson(it) })
            r.path == "/token-boosts/top/v1" ->
                Resp.json(data.tokens.filter { (it.boost ?: 0.0) > 0 }.sortedByDescending { it.boost }.map { boostJson(it) })
            else -> null
        }
    }

    // ---------- GeckoTerminal ----------

    private fun nativeUsd(chain: String): Double = when (chain) {
        "solana" -> data.solUsd()
        "bsc" -> data.token("bsc", WBNB_BSC)?.priceUsd ?: 0.0
        else -> data.tokenBySymbol("WETH")?.priceUsd ?: data.tokenBySymbol("ETH")?.priceUsd ?: 0.0
    }

    private val geckoWindows = linkedMapOf("m5" to 300L, "m15" to 900L, "m30" to 1_800L, "h1" to 3_600L, "h6" to 21_600L, "h24" to 86_400L)

    fun poolJson(t: Token, now: Long = now()): Map<String, Any?> {
        val net = t.gtNetwork
        val quotePrice = data.priceOf(t.chain, t.quote.address) ?: 0.0
        val nat = nativeUsd(t.chain)
        val track = t.track(now)
        return mapOf(
            "id" to "${net}_${t.pairAddress}",
            "type" to "pool",
            "attributes" to mapOf(
                "base_token_price_usd" to plain(t.priceUsd),
                "base_token_price_native_currency" to plain(if (nat > 0) t.priceUsd / nat else 0.0),
                "quote_token_price_usd" to plain(quotePrice),
                "quote_token_price_native_currency" to plain(if (nat > 0) quotePrice / nat else 0.0),
                "base_token_price_quote_token" to plain(if (quotePrice > 0) t.priceUsd / quotePrice else 0.0),
                "quote_token_price_base_token" to plain(if (t.priceUsd > 0) quotePrice / t.priceUsd else 0.0),
                "address" to t.pairAddress,
                "name" to "${t.symbol} / ${t.quote.symbol}",
                "pool_created_at" to iso(t.pairCreatedAt),
                "fdv_usd" to plain(t.fdv),
                "market_cap_usd" to plain(t.marketCap),
                "price_change_percentage" to geckoWindows.mapValues { (_, s) ->
                    val then = track.at(now - s * 1000)
                    plain(round2(if (then > 0) (t.priceUsd / then - 1) * 100 else 0.0))
                },
                "transactions" to geckoWindows.mapValues { (_, s) ->
                    val b = t.countWithin(t.buys, s)
                    val se = t.countWithin(t.sells, s)
                    // `buyers` and `sellers` copy the trade counts here. GeckoTerminal counts
                    // distinct wallets, which can be fewer than the trades.
                    mapOf("buys" to b, "sells" to se, "buyers" to b, "sellers" to se)
                },
                "volume_usd" to geckoWindows.mapValues { (_, s) -> plain(round2(t.volumeWithin(s))) },
                "reserve_in_usd" to plain(round2(t.liquidityUsd)),
            ),
            "relationships" to mapOf(
                "base_token" to mapOf("data" to mapOf("id" to "${net}_${t.address}", "type" to "token")),
                "quote_token" to mapOf("data" to mapOf("id" to "${net}_${t.quote.address}", "type" to "token")),
                "dex" to mapOf("data" to mapOf("id" to t.dexId, "type" to "dex")),
            ),
        )
    }

    // `coingecko_coin_id` is always null here, whereas GeckoTerminal gives the CoinGecko id for
    // tokens listed there.
    private fun geckoTokenJson(chain: String, address: String, now: Long): Map<String, Any?> {
        val t = data.token(chain, address)
        val net = geckoNetwork(chain)
        val pools = data.tokens.filter { it.chain == chain && (it.address.equals(address, chain != "solana") || it.quote.address.equals(address, chain != "solana")) }
        return mapOf(
            "id" to "${net}_$address", "type" to "token",
            "attributes" to mapOf(
                "address" to address,
                "name" to (t?.name ?: pools.firstOrNull()?.quote?.name),
                "symbol" to (t?.symbol ?: pools.firstOrNull()?.quote?.symbol),
                "decimals" to (t?.decimals ?: if (chain == "solana") 6 else 18),
                "image_url" to t?.imageUrl,
                "coingecko_coin_id" to null,
                "price_usd" to (data.priceOf(chain, address)?.let { plain(it) }),
                "fdv_usd" to t?.fdv?.let { plain(it) },
                "market_cap_usd" to t?.marketCap?.let { plain(it) },
                "total_reserve_in_usd" to plain(pools.sumOf { it.liquidityUsd }),
                "volume_usd" to mapOf("h24" to plain(t?.volume?.get("h24") ?: 0.0)),
            ),
            "relationships" to mapOf("top_pools" to mapOf("data" to pools.map { mapOf("id" to "${net}_${it.pairAddress}", "type" to "pool") })),
        )
    }

    private fun poolList(r: Req, list: List<Token>): Resp {
        val page = (r.q("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val now = now()
        val slice = list.drop((page - 1) * 20).take(20)
        val out = linkedMapOf<String, Any?>("data" to slice.map { poolJson(it, now) })
        val include = r.q("include").orEmpty().split(',')
        if (include.any { it == "base_token" || it == "quote_token" || it == "dex" }) {
            val inc = ArrayList<Any?>()
            if ("base_token" in include) slice.distinctBy { it.address }.forEach { inc += geckoTokenJson(it.chain, it.address, now) }
            if ("quote_token" in include) slice.distinctBy { it.quote.address }.forEach { inc += geckoTokenJson(it.chain, it.quote.address, now) }
            if ("dex" in include) slice.map { it.dexId }.distinct().forEach { inc += mapOf("id" to it, "type" to "dex", "attributes" to mapOf("name" to it)) }
            out["included"] = inc
        }
        return Resp.json(out)
    }

    private fun activity(t: Token) = (t.buys["h1"] ?: 0.0) + (t.sells["h1"] ?: 0.0)

    private fun onNetwork(net: String?) = data.tokens.filter { net == null || it.gtNetwork == net }

    private fun ohlcv(r: Req, t: Token, timeframe: String): Resp {
        val agg = (r.q("aggregate")?.toIntOrNull() ?: 1).coerceAtLeast(1)
        // Any `aggregate` of 1 or more is accepted. GeckoTerminal allows only a few values per
        // timeframe, for example 1, 4 or 12 for hours.
        val unit = when (timeframe) { "day" -> 86_400L; "hour" -> 3_600L; "minute" -> 60L; "second" -> 1L; else -> return geckoError(400, "Invalid timeframe") }
        val limit = (r.q("limit")?.toIntOrNull() ?: 100).coerceIn(1, 1000)
        val now = now()
        val end = r.q("before_timestamp")?.toLongOrNull()?.let { it * 1000 - 1 } ?: now
        val quotePrice = if (r.q("currency") == "token") data.priceOf(t.chain, t.quote.address) ?: 1.0 else 1.0
        val list = t.candles(unit * agg, limit, now, end).reversed().map { c ->
            listOf(c.t / 1000, c.o / quotePrice, c.h / quotePrice, c.l / quotePrice, c.c / quotePrice, round2(c.volUsd))
        }
        return Resp.json(mapOf(
            "data" to mapOf("id" to java.util.UUID.nameUUIDFromBytes("${t.pairAddress}$timeframe$agg$end".toByteArray()).toString(),
                "type" to "ohlcv_request_response", "attributes" to mapOf("ohlcv_list" to list)),
            "meta" to mapOf(
                "base" to mapOf("address" to t.address, "name" to t.name, "symbol" to t.symbol, "coingecko_coin_id" to null),
                "quote" to mapOf("address" to t.quote.address, "name" to t.quote.name, "symbol" to t.quote.symbol, "coingecko_coin_id" to null),
            ),
        ))
    }

    /**
     * The last hour's trades: as many as the file's h1 buys and sells (newest 100), evenly spaced,
     * buys and sells interleaved in their proportion, each an equal share of the h1 volume, at the path's price.
     */
    fun tradesOf(t: Token, now: Long): List<Map<String, Any?>> {
        // Trades cover only the last hour and at most 100. GeckoTerminal returns up to 300 trades
        // from the last 24 hours.
        val buys = t.countWithin(t.buys, 3_600)
        val sells = t.countWithin(t.sells, 3_600)
        val count = buys + sells
        if (count == 0) return emptyList()
        val n = minOf(count, 100)
        val spanMs = 3_600_000L * n / count
        val usdEach = t.volumeWithin(3_600) / count
        val track = t.track(now)
        val quotePrice = data.priceOf(t.chain, t.quote.address) ?: 0.0
        val f = buys.toDouble() / count
        val evm = t.chain != "solana"
        return (0 until n).map { i ->
            val ts = now - ((i + 0.5) * spanMs / n).toLong()
            val isBuy = Math.floor((i + 1) * f) > Math.floor(i * f)
            val price = track.at(ts)
            val baseAmt = if (price > 0) usdEach / price else 0.0
            val quoteAmt = if (quotePrice > 0) usdEach / quotePrice else 0.0
            val seed = hashBytes("${t.pairAddress}|$ts|$i")
            val txHash = if (evm) "0x" + seed.joinToString("") { "%02x".format(it) } else base58(seed + hashBytes("sig|$ts|$i"))
            val trader = if (evm) "0x" + hashBytes("trader|${t.pairAddress}|${i % 7}").take(20).joinToString("") { "%02x".format(it) } else base58(hashBytes("trader|${t.pairAddress}|${i % 7}"))
            mapOf("id" to "${t.gtNetwork}_${ts / 1000}_${txHash.take(16)}", "type" to "trade", "attributes" to mapOf(
                "block_number" to ts / 400, "tx_hash" to txHash, "tx_from_address" to trader,
                "from_token_amount" to plain(if (isBuy) quoteAmt else baseAmt),
                "to_token_amount" to plain(if (isBuy) baseAmt else quoteAmt),
                "price_from_in_currency_token" to "1", "price_to_in_currency_token" to "1",
                "price_from_in_usd" to plain(if (isBuy) quotePrice else price),
                "price_to_in_usd" to plain(if (isBuy) price else quotePrice),
                "block_timestamp" to iso(ts), "kind" to if (isBuy) "buy" else "sell",
                "volume_in_usd" to plain(round2(usdEach)),
                "from_token_address" to if (isBuy) t.quote.address else t.address,
                "to_token_address" to if (isBuy) t.address else t.quote.address,
            ))
        }
    }

    private fun geckoError(code: Int, title: String) = Resp.json(mapOf("errors" to listOf(mapOf("status" to code.toString(), "title" to title))), code)

    fun geckoTerminal(r: Req): Resp? {
        val seg = r.url.pathSegments.let { if (it.size >= 2 && it[0] == "api" && it[1] == "v2") it.drop(2) else return null }
        val now = now()
        fun pool(net: String, addr: String) = data.tokens.firstOrNull { it.gtNetwork == net && it.pairAddress.equals(addr, net != "solana") }
        return when {
            seg == listOf("networks", "trending_pools") -> poolList(r, data.tokens.sortedByDescending { activity(it) })
            seg == listOf("networks", "new_pools") -> poolList(r, data.tokens.sortedByDescending { it.pairCreatedAt })
            seg.size == 2 && seg[0] == "search" && seg[1] == "pools" -> {
                val q = r.q("query").orEmpty()
                poolList(r, onNetwork(r.q("network")).filter { it.matches(q) }.sortedByDescending { it.liquidityUsd })
            }
            seg.size >= 3 && seg[0] == "networks" -> {
                val net = seg[1]
                val rest = seg.drop(2)
                when {
                    rest == listOf("trending_pools") -> poolList(r, onNetwork(net).sortedByDescending { activity(it) })
                    rest == listOf("new_pools") -> poolList(r, onNetwork(net).sortedByDescending { it.pairCreatedAt })
                    rest == listOf("pools") -> poolList(r, onNetwork(net).sortedByDescending { it.volume["h24"] ?: 0.0 })
                    rest.size == 3 && rest[0] == "dexes" && rest[2] == "pools" ->
                        poolList(r, onNetwork(net).filter { it.dexId.equals(rest[1], true) }.sortedByDescending { it.volume["h24"] ?: 0.0 })
                    rest.size == 3 && rest[0] == "tokens" && rest[2] == "pools" -> poolList(r, onNetwork(net).filter {
                        it.address.equals(rest[1], net != "solana") || it.quote.address.equals(rest[1], net != "solana")
                    }.sortedByDescending { it.liquidityUsd })
                    rest.size == 3 && rest[0] == "pools" && rest[1] == "multi" ->
                        Resp.json(mapOf("data" to rest[2].split(',').mapNotNull { pool(net, it) }.map { poolJson(it, now) }))
                    rest.size == 2 && rest[0] == "pools" -> pool(net, rest[1])?.let { Resp.json(mapOf("data" to poolJson(it, now))) } ?: geckoError(404, "Not Found")
                    rest.size == 4 && rest[0] == "pools" && rest[2] == "ohlcv" -> pool(net, rest[1])?.let { ohlcv(r, it, rest[3]) } ?: geckoError(404, "Not Found")
                    rest.size == 3 && rest[0] == "pools" && rest[2] == "trades" ->
                        pool(net, rest[1])?.let { Resp.json(mapOf("data" to tradesOf(it, now))) } ?: geckoError(404, "Not Found")
                    rest.size == 3 && rest[0] == "tokens" && rest[1] == "multi" ->
                        Resp.json(mapOf("data" to rest[2].split(',').filter { data.priceOf(dexChain(net), it) != null }.map { geckoTokenJson(dexChain(net), it, now) }))
                    rest.size == 2 && rest[0] == "tokens" ->
                        if (data.priceOf(dexChain(net), rest[1]) != null) Resp.json(mapOf("data" to geckoTokenJson(dexChain(net), rest[1], now))) else geckoError(404, "Not Found")
                    else -> null
                }
            }
            seg.size == 5 && seg[0] == "simple" && seg[1] == "networks" && seg[3] == "token_price" -> {
                val chain = dexChain(seg[2])
                val prices = seg[4].split(',').mapNotNull { a -> data.priceOf(chain, a)?.let { a.lowercase() to plain(it) } }.toMap()
                Resp.json(mapOf("data" to mapOf("id" to java.util.UUID.nameUUIDFromBytes(seg[4].toByteArray()).toString(),
                    "type" to "simple_token_price", "attributes" to mapOf("token_prices" to prices))))
            }
            else -> null
        }
    }

    // ---------- Jupiter token lists and prices ----------

    private val jupWindows = linkedMapOf("5m" to "m5", "1h" to "h1", "6h" to "h6", "24h" to "h24")

    // `tokenProgram` is fixed to the classic SPL token program for every token. Jupiter reports
    // Token-2022 mints with their own program id.
    fun jupTokenJson(t: Token, now: Long): Map<String, Any?> = linkedMapOf(
        "id" to t.address, "name" to t.name, "symbol" to t.symbol, "icon" to t.imageUrl, "decimals" to t.decimals,
        "twitter" to t.socials["twitter"], "website" to t.websites.firstOrNull(),
        "circSupply" to (if (t.priceUsd > 0) t.marketCap / t.priceUsd else t.supply), "totalSupply" to t.supply,
        "tokenProgram" to "TokenkegQfeZyiNwAJbNbGKPFXCWuBvf9Ss623VQ5DA",
        "firstPool" to mapOf("id" to t.pairAddress, "createdAt" to iso(t.pairCreatedAt)),
        "holderCount" to t.holders,
        "organicScore" to t.raw["organicScore"].num(),
        "tags" to t.raw["tags"].arr(),
        "fdv" to t.fdv, "mcap" to t.marketCap, "usdPrice" to t.priceUsd, "liquidity" to t.liquidityUsd,
    ).apply {
        for ((jw, w) in jupWindows) {
            val b = t.buys[w] ?: 0.0
            val s = t.sells[w] ?: 0.0
            val v = t.volume[w] ?: 0.0
            val bf = if (b + s > 0) b / (b + s) else 0.5
            put("stats$jw", mapOf("priceChange" to round2(t.change(w, now)), "buyVolume" to round2(v * bf), "sellVolume" to round2(v * (1 - bf)),
                "numBuys" to b.roundToInt(), "numSells" to s.roundToInt()))
        }
        put("updatedAt", iso(now))
    }

    private fun jupList(r: Req, list: List<Token>) = Resp.json(list.take((r.q("limit")?.toIntOrNull() ?: 50).coerceIn(1, 100)).map { jupTokenJson(it, now()) })

    fun jupiterTokens(r: Req): Resp? {
        val sol = data.tokens.filter { it.chain == "solana" }
        val seg = r.url.pathSegments
        if (seg.size < 3 || seg[0] != "tokens" || seg[1] != "v2") return null
        return when (seg[2]) {
            "search" -> {
                val q = r.q("query").orEmpty()
                val terms = q.split(',').map { it.trim() }.filter { it.isNotEmpty() }
                Resp.json(sol.filter { t -> terms.any { t.matches(it) } }.sortedByDescending { it.liquidityUsd }.take(20).map { jupTokenJson(it, now()) })
            }
            "toptrending", "toptraded", "toporganicscore" -> {
                val w = jupWindows[seg.getOrNull(3) ?: "1h"] ?: return null
                jupList(r, when (seg[2]) {
                    "toptraded" -> sol.sortedByDescending { it.volume[w] ?: 0.0 }
                    "toporganicscore" -> sol.sortedByDescending { it.raw["organicScore"].num() ?: 0.0 }
                    else -> sol.sortedByDescending { (it.buys[w] ?: 0.0) + (it.sells[w] ?: 0.0) }
                })
            }
            "recent" -> jupList(r, sol.sortedByDescending { it.pairCreatedAt })
            "tag" -> { val tag = r.q("query").orEmpty(); jupList(r, sol.filter { t -> t.raw["tags"].arr().any { it.str() == tag } }) }
            else -> null
        }
    }

    fun jupiterPrice(r: Req): Resp? {
        val ids = r.q("ids").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        val now = now()
        return when (r.path) {
            "/price/v3" -> Resp.json(ids.mapNotNull { id ->
                val t = data.token("solana", id)
                (t?.priceUsd ?: data.priceOf("solana", id))?.let { p ->
                    id to mapOf("usdPrice" to p, "blockId" to now / 400, "decimals" to (t?.decimals ?: 6), "priceChange24h" to t?.change("h24", now))
                }
            }.toMap())
            "/price/v2" -> Resp.json(mapOf("data" to ids.associateWith { id -> data.priceOf("solana", id)?.let { mapOf("id" to id, "type" to "derivedPrice", "price" to plain(it)) } }, "timeTaken" to 0.001))
            else -> null
        }
    }

    // ---------- Raydium pool lists ----------

    private fun raydiumMint(address: String, symbol: String, name: String, decimals: Int) = mapOf(
        "chainId" to 101, "address" to address, "programId" to "TokenkegQfeZyiNwAJbNbGKPFXCWuBvf9Ss623VQ5DA",
        "logoURI" to data.token("solana", address)?.imageUrl.orEmpty(), "symbol" to symbol, "name" to name, "decimals" to decimals, "tags" to emptyList<String>(), "extensions" to emptyMap<String, Any>())

    // Every pool is reported as a Standard pool with one program id and a fixed 0.25% fee. Raydium
    // also lists concentrated pools and several fee tiers.
    private fun raydiumPool(t: Token): Map<String, Any?> {
        val quotePrice = data.priceOf("solana", t.quote.address) ?: 0.0
        val qDec = data.token("solana", t.quote.address)?.decimals ?: if (t.quote.address == WSOL_MINT) 9 else 6
        return mapOf(
            "type" to "Standard", "programId" to "675kPX9MHTjS2zt1qfr1NYHuzeLXfQM9H24wFSUt1Mp8", "id" to t.pairAddress,
            "mintA" to raydiumMint(t.address, t.symbol, t.name, t.decimals),
            "mintB" to raydiumMint(t.quote.address, t.quote.symbol, t.quote.name, qDec),
            "price" to (if (quotePrice > 0) t.priceUsd / quotePrice else 0.0),
            "mintAmountA" to (if (t.priceUsd > 0) t.liquidityUsd / 2 / t.priceUsd else 0.0),
            "mintAmountB" to (if (quotePrice > 0) t.liquidityUsd / 2 / quotePrice else 0.0),
            "feeRate" to 0.0025, "openTime" to (t.pairCreatedAt / 1000).toString(), "tvl" to t.liquidityUsd,
            "day" to mapOf("volume" to (t.volume["h24"] ?: 0.0), "volumeQuote" to (if (quotePrice > 0) (t.volume["h24"] ?: 0.0) / quotePrice else 0.0),
                "volumeFee" to (t.volume["h24"] ?: 0.0) * 0.0025, "priceMin" to t.candles(86_400, 1, now()).firstOrNull()?.l, "priceMax" to t.candles(86_400, 1, now()).firstOrNull()?.h),
            "pooltype" to emptyList<String>(),
        )
    }

    fun raydiumApi(r: Req): Resp? {
        val sol = data.tokens.filter { it.chain == "solana" && it.dexId.startsWith("raydium") }
        val size = (r.q("pageSize")?.toIntOrNull() ?: 100).coerceIn(1, 1000)
        val page = (r.q("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
        // `volume7d` and `volume30d` sort by 24-hour volume, the same as `volume24h`. Raydium
        // sorts by the named period.
        fun sorted(list: List<Token>) = when (r.q("poolSortField")) {
            "liquidity" -> list.sortedBy { it.liquidityUsd }
            "volume24h", "volume7d", "volume30d", "default", null -> list.sortedBy { it.volume["h24"] ?: 0.0 }
            else -> list.sortedBy { it.liquidityUsd }
        }.let { if (r.q("sortType") == "asc") it else it.reversed() }
        fun page(list: List<Token>) = Resp.json(mapOf("id" to java.util.UUID.randomUUID().toString(), "success" to true, "data" to mapOf(
            "count" to list.size, "data" to list.drop((page - 1) * size).take(size).map { raydiumPool(it) }, "hasNextPage" to (list.size > page * size))))
        return when (r.path) {
            "/pools/info/list" -> page(sorted(sol))
            "/pools/info/mint" -> {
                val m1 = r.q("mint1").orEmpty()
                val m2 = r.q("mint2")
                page(sorted(sol.filter { t -> listOf(t.address, t.quote.address).contains(m1) && (m2.isNullOrBlank() || listOf(t.address, t.quote.address).contains(m2)) }))
            }
            "/pools/info/ids" -> Resp.json(mapOf("id" to java.util.UUID.randomUUID().toString(), "success" to true,
                "data" to r.q("ids").orEmpty().split(',').map { id -> sol.firstOrNull { it.pairAddress == id }?.let { raydiumPool(it) } }))
            "/mint/price" -> Resp.json(mapOf("id" to java.util.UUID.randomUUID().toString(), "success" to true,
                "data" to r.q("mints").orEmpty().split(',').associateWith { m -> data.priceOf("solana", m)?.let { plain(it) } }))
            else -> null
        }
    }

    // ---------- CoinGecko, Binance spot, Upbit ----------

    private fun coinGeckoId(t: Token): String = t.raw["coingeckoId"].str() ?: when {
        t.isSol -> "solana"
        t.address.equals(WBNB_BSC, true) -> "binancecoin"
        else -> t.name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')
    }

    private fun byCoinGeckoId(id: String) = data.tokens.filter { coinGeckoId(it) == id }.maxByOrNull { it.liquidityUsd }

    fun coinGecko(r: Req): Resp? {
        val now = now()
        val seg = r.url.pathSegments
        if (seg.size < 3 || seg[0] != "api" || seg[1] != "v3") return null
        val withChange = r.q("include_24hr_change") == "true"
        return when {
            r.path == "/api/v3/ping" -> Resp.json(mapOf("gecko_says" to "(V3) To the Moon!"))
            // `vs_currencies` is ignored and prices come only in usd. CoinGecko answers in each
            // currency the request lists.
            r.path == "/api/v3/simple/price" -> Resp.json(r.q("ids").orEmpty().split(',').mapNotNull { id ->
                byCoinGeckoId(id.trim())?.let { t -> id.trim() to (mapOf("usd" to t.priceUsd) + if (withChange) mapOf("usd_24h_change" to t.change("h24", now)) else emptyMap()) }
            }.toMap())
            seg.size == 5 && seg[2] == "simple" && seg[3] == "token_price" -> {
                val chain = when (seg[4]) { "binance-smart-chain" -> "bsc"; "ethereum" -> "ethereum"; else -> seg[4] }
                Resp.json(r.q("contract_addresses").orEmpty().split(',').mapNotNull { a ->
                    data.token(chain, a.trim())?.let { t -> a.trim().lowercase() to (mapOf("usd" to t.priceUsd) + if (withChange) mapOf("usd_24h_change" to t.change("h24", now)) else emptyMap()) }
                }.toMap())
            }
            r.path == "/api/v3/search/trending" -> Resp.json(mapOf(
                "coins" to data.tokens.sortedByDescending { it.volume["h24"] ?: 0.0 }.take(15).mapIndexed { i, t ->
                    mapOf("item" to mapOf("id" to coinGeckoId(t), "coin_id" to i + 1, "name" to t.name, "symbol" to t.symbol,
                        "market_cap_rank" to (data.tokens.sortedByDescending { it.marketCap }.indexOf(t) + 1), "thumb" to t.imageUrl.orEmpty(),
                        "small" to t.imageUrl.orEmpty(), "large" to t.imageUrl.orEmpty(), "slug" to coinGeckoId(t), "score" to i,
                        "data" to mapOf("price" to t.priceUsd, "price_change_percentage_24h" to mapOf("usd" to t.change("h24", now)),
                            "market_cap" to "$" + plain(Math.round(t.marketCap).toDouble()), "total_volume" to "$" + plain(Math.round(t.volume["h24"] ?: 0.0).toDouble()))))
                },
                "nfts" to emptyList<Any>(),
                "categories" to data.tokens.map { it.chain }.distinct().mapIndexed { i, c -> mapOf("id" to i + 1, "name" to "${c.replaceFirstChar { it.uppercase() }} Meme", "slug" to "$c-meme") },
            ))
            // Only usd totals are given, and fields such as `market_cap_percentage` are absent.
            // CoinGecko's global endpoint includes them.
            r.path == "/api/v3/global" -> {
                val capNow = data.tokens.sumOf { it.marketCap }
                val capThen = data.tokens.sumOf { t -> t.marketCap / (1 + t.change("h24", now) / 100) }
                Resp.json(mapOf("data" to mapOf(
                    "active_cryptocurrencies" to data.tokens.size,
                    "total_market_cap" to mapOf("usd" to capNow),
                    "total_volume" to mapOf("usd" to data.tokens.sumOf { it.volume["h24"] ?: 0.0 }),
                    "market_cap_change_percentage_24h_usd" to (if (capThen > 0) (capNow / capThen - 1) * 100 else 0.0),
                    "updated_at" to now / 1000,
                )))
            }
            else -> null
        }
    }

    fun marketChange24h(): Double {
        val now = now()
        val capNow = data.tokens.sumOf { it.marketCap }
        val capThen = data.tokens.sumOf { t -> t.marketCap / (1 + t.change("h24", now) / 100) }
        return if (capThen > 0) (capNow / capThen - 1) * 100 else 0.0
    }

    private fun binanceSymbol(sym: String): Token? =
        sym.uppercase().takeIf { it.endsWith("USDT") }?.removeSuffix("USDT")?.let { data.tokenBySymbol(it) }

    fun binanceSpot(r: Req): Resp? {
        val now = now()
        val sym = r.q("symbol")
        // Only symbols ending in USDT are recognised, and a call without `symbol` gets the -1121
        // error. Binance returns every symbol's price in that case and accepts other quote assets.
        return when (r.path) {
            "/api/v3/ticker/price" -> binanceSymbol(sym.orEmpty())?.let { Resp.json(mapOf("symbol" to sym, "price" to plain(it.priceUsd))) }
                ?: Resp.json(mapOf("code" to -1121, "msg" to "Invalid symbol."), 400)
            "/api/v3/ticker/24hr" -> binanceSymbol(sym.orEmpty())?.let { t ->
                val c = t.candles(86_400, 1, now).firstOrNull()
                val open = t.priceAgo(86_400, now)
                // This 24hr ticker lacks fields Binance sends, such as `weightedAvgPrice`,
                // `bidPrice`, `askPrice` and `count`.
                Resp.json(mapOf("symbol" to sym, "priceChange" to plain(t.priceUsd - open), "priceChangePercent" to plain(round2(t.change("h24", now))),
                    "lastPrice" to plain(t.priceUsd), "openPrice" to plain(open), "highPrice" to plain(c?.h ?: t.priceUsd), "lowPrice" to plain(c?.l ?: t.priceUsd),
                    "volume" to plain((t.volume["h24"] ?: 0.0) / t.priceUsd), "quoteVolume" to plain(t.volume["h24"] ?: 0.0), "openTime" to now - 86_400_000, "closeTime" to now))
            } ?: Resp.json(mapOf("code" to -1121, "msg" to "Invalid symbol."), 400)
            else -> null
        }
    }

    fun upbit(r: Req): Resp? {
        if (r.path != "/v1/ticker") return null
        // Without a KRW rate in the data file, every request gets the not-found answer. Upbit
        // gives that answer only for unknown markets.
        val krw = data.fx["KRW"] ?: return Resp.json(mapOf("error" to mapOf("name" to "404", "message" to "Code not found")), 404)
        val now = now()
        val list = r.q("markets").orEmpty().split(',').mapNotNull { m ->
            val parts = m.trim().split('-')
            if (parts.size != 2 || parts[0] != "KRW") return@mapNotNull null
            data.tokenBySymbol(parts[1])?.let { t ->
                mapOf("market" to m.trim(), "trade_price" to t.priceUsd * krw, "signed_change_rate" to t.change("h24", now) / 100,
                    "acc_trade_price_24h" to (t.volume["h24"] ?: 0.0) * krw, "timestamp" to now)
            }
        }
        return if (list.isEmpty()) Resp.json(mapOf("error" to mapOf("name" to "404", "message" to "Code not found")), 404) else Resp.json(list)
    }
}
