// Stand-in for the web APIs (part of the local web stand-in): the data file the answers are computed from.
package standin

import java.io.File
import java.math.BigDecimal
import java.math.BigInteger
import java.util.concurrent.ConcurrentHashMap

const val WSOL_MINT = "So11111111111111111111111111111111111111112"
const val USDC_MINT = "EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v"
const val WBNB_BSC = "0xbb4CdB9CBd36B01bD1cBaEBF2De08d9173bc095c"
const val USDT_BSC = "0x55d398326f99059fF775485246999027B3197955"

/** Time windows the market APIs report, with their length in seconds. */
val WINDOWS = linkedMapOf("m5" to 300L, "h1" to 3_600L, "h6" to 21_600L, "h24" to 86_400L)

/** The quote side of a token's pool. */
class QuoteToken(val address: String, val symbol: String, val name: String)

/**
 * One token with its main pool, as the person running the app describes it in the data file.
 * Missing windows (volume, transactions) are scaled from the nearest given one by window length.
 */
class Token(val raw: Map<String, Any?>, loadedAtMs: Long) {
    private val loadedAtMsField = loadedAtMs
    val chain: String = (raw["chain"] ?: raw["chainId"]).str()?.lowercase() ?: "solana"
    val address: String = raw["address"].str() ?: error("token without address: $raw")
    val symbol: String = raw["symbol"].str() ?: "?"
    val name: String = raw["name"].str() ?: symbol
    val isSol = chain == "solana" && address == WSOL_MINT
    val decimals: Int = raw["decimals"].num()?.toInt() ?: when {
        isSol -> 9
        chain == "solana" -> 6
        else -> 18
    }
    val priceUsd: Double = raw["priceUsd"].num() ?: raw["price"].num() ?: raw["series"].obj()["prices"].arr().lastOrNull().num() ?: 0.0
    val liquidityUsd: Double = (raw["liquidityUsd"] ?: raw["liquidity"].obj()["usd"] ?: raw["liquidity"]).num() ?: 0.0
    val fdv: Double = raw["fdv"].num() ?: raw["marketCap"].num() ?: (raw["supply"].num()?.times(priceUsd) ?: 0.0)
    val marketCap: Double = raw["marketCap"].num() ?: fdv
    val supply: Double = raw["supply"].num() ?: if (priceUsd > 0) fdv / priceUsd else 0.0
    val priceChange: Map<String, Double> = raw["priceChange"].obj().mapNotNull { (k, v) -> v.num()?.let { k to it } }.toMap()
    val pairCreatedAt: Long = raw["pairCreatedAt"].num()?.toLong()
        ?: raw["ageHours"].num()?.let { loadedAtMs - (it * 3_600_000).toLong() }
        ?: raw["ageMinutes"].num()?.let { loadedAtMs - (it * 60_000).toLong() }
        ?: (loadedAtMs - 30L * 86_400_000L)
    /** Seconds the pool had been open when the file was loaded. */
    val ageSec: Long get() = ((loadedAtMsField - pairCreatedAt) / 1000).coerceAtLeast(1)
    val volume: Map<String, Double> = fillWindows(
        (raw["volume"] as? Map<*, *>)?.let { m -> m.entries.mapNotNull { (k, v) -> v.num()?.let { k.toString() to it } }.toMap() }
            ?: raw["volume24h"].num()?.let { mapOf("h24" to it) } ?: emptyMap(),
        ageSec,
    )
    val buys: Map<String, Double> = fillWindows(txnSide("buys"), ageSec)
    val sells: Map<String, Double> = fillWindows(txnSide("sells"), ageSec)
    val pairAddress: String = raw["pairAddress"].str() ?: address
    val dexId: String = raw["dexId"].str() ?: if (chain == "solana") "raydium" else "pancakeswap"
    val quote: QuoteToken = raw["quote"].obj().let { q ->
        val default = when {
            isSol -> QuoteToken(USDC_MINT, "USDC", "USD Coin")
            chain == "solana" -> QuoteToken(WSOL_MINT, "SOL", "Wrapped SOL")
            address.equals(WBNB_BSC, ignoreCase = true) -> QuoteToken(USDT_BSC, "USDT", "Tether USD")
            else -> QuoteToken(WBNB_BSC, "WBNB", "Wrapped BNB")
        }
        QuoteToken(q["address"].str() ?: default.address, q["symbol"].str() ?: default.symbol, q["name"].str() ?: default.name)
    }
    val boost: Double? = raw["boost"].num()
    val description: String? = raw["description"].str()
    val imageUrl: String? = raw["imageUrl"].str()
    val header: String? = raw["header"].str()
    val websites: List<String> = raw["websites"].arr().mapNotNull { it.str() } + listOfNotNull(raw["website"].str())
    val socials: Map<String, String> = raw["socials"].obj().mapNotNull { (k, v) -> v.str()?.let { k to it } }.toMap()
    val hasProfile: Boolean = description != null || imageUrl != null || websites.isNotEmpty() || socials.isNotEmpty()
    val risk: Map<String, Any?> = raw["risk"].obj()
    val holders: Int? = raw["holders"].num()?.toInt()
    val seriesPrices: List<Double> = raw["series"].obj()["prices"].arr().mapNotNull { it.num() }
    val seriesStepSec: Long = raw["series"].obj()["stepSeconds"].num()?.toLong() ?: 60L

    val gtNetwork: String get() = geckoNetwork(chain)

    /** Price of one token in its quote token. */
    fun priceNative(data: StandInData): Double = data.priceOf(chain, quote.address)?.let { q -> if (q > 0) priceUsd / q else 0.0 } ?: 0.0

    /** Matches a search text the way the pair search does: symbol or name contain it, or it is one of the addresses. */
    fun matches(q: String): Boolean {
        val t = q.trim()
        if (t.isEmpty()) return false
        return symbol.contains(t, true) || name.contains(t, true) ||
            address.equals(t, true) || pairAddress.equals(t, true)
    }

    private fun txnSide(side: String): Map<String, Double> =
        raw["txns"].obj().mapNotNull { (k, v) -> v.obj()[side].num()?.let { k to it } }.toMap()
}

/**
 * Scales given window values to the missing windows by the time each window covers since the pool
 * opened (e.g. m5 = h24 * 5 / 1440 for an old pool; h24 = h6 for a pool younger than six hours).
 */
fun fillWindows(given: Map<String, Double>, ageSec: Long = Long.MAX_VALUE): Map<String, Double> {
    if (given.isEmpty()) return WINDOWS.keys.associateWith { 0.0 }
    fun covered(len: Long) = minOf(len, ageSec).toDouble()
    return WINDOWS.mapValues { (k, len) ->
        given[k] ?: run {
            val nearest = given.keys.filter { it in WINDOWS }.minByOrNull { Math.abs(Math.log(WINDOWS[it]!!.toDouble() / len)) }
                ?: return@run 0.0
            given[nearest]!! * covered(len) / covered(WINDOWS[nearest]!!)
        }
    }
}

fun geckoNetwork(chain: String) = when (chain) {
    "ethereum" -> "eth"
    else -> chain
}

fun dexChain(network: String) = when (network) {
    "eth" -> "ethereum"
    else -> network
}

/** A perpetual contract (coin against USD) with its funding and open interest; its price comes from the token with its symbol. */
class Perp(val raw: Map<String, Any?>) {
    val coin: String = raw["coin"].str()?.uppercase() ?: "SOL"
    val fundingRate8h: Double = raw["fundingRate8h"].num() ?: raw["fundingRate"].num() ?: 0.0
    val openInterest: Double = raw["openInterest"].num() ?: 0.0
    val volume24hUsd: Double? = raw["volume24hUsd"].num()
    val maxLeverage: Int = raw["maxLeverage"].num()?.toInt() ?: 20
    val szDecimals: Int = raw["szDecimals"].num()?.toInt() ?: 2
    val confidenceUsd: Double = raw["oracleConfidenceUsd"].num() ?: 0.0
    val basisPct: Double = raw["markPremiumPct"].num() ?: 0.0
}

/** A post for the social feeds: a Reddit post or a news/RSS item. */
class Post(val raw: Map<String, Any?>, loadedAtMs: Long, index: Int) {
    val source: String = raw["source"].str()?.lowercase() ?: "news"
    val title: String = raw["title"].str() ?: ""
    val text: String = raw["text"].str() ?: ""
    val url: String = raw["url"].str() ?: ""
    val subreddit: String = raw["subreddit"].str() ?: "CryptoCurrency"
    val publisher: String = raw["publisher"].str() ?: subreddit
    val score: Int = raw["score"].num()?.toInt() ?: 0
    val comments: Int = raw["comments"].num()?.toInt() ?: 0
    val createdMs: Long = raw["createdAt"].num()?.toLong()
        ?: raw["ageMinutes"].num()?.let { loadedAtMs - (it * 60_000).toLong() } ?: loadedAtMs
    val id: String = raw["id"].str() ?: base36(hashBytes("$source|$title|$index").take(5))
    val categories: String = raw["categories"].str() ?: ""
}

/**
 * The data file, loaded once: tokens (each with its main pool), perps, posts, wallets and a few
 * settings (fx rates, gas price). Wallet balances change as the stand-in accepts transactions.
 */
class StandInData(root: Map<String, Any?>, val loadedAtMs: Long = System.currentTimeMillis()) {
    val tokens: List<Token> = root["tokens"].arr().map { Token(it.obj(), loadedAtMs) }
    val perps: List<Perp> = root["perps"].arr().map { Perp(it.obj()) }
    val posts: List<Post> = root["posts"].arr().mapIndexed { i, p -> Post(p.obj(), loadedAtMs, i) }
    val fx: Map<String, Double> = root["fx"].obj().mapNotNull { (k, v) -> v.num()?.let { k.uppercase() to it } }.toMap()
    val gasPriceGwei: Map<String, Double> = root["gasPriceGwei"].obj().mapNotNull { (k, v) -> v.num()?.let { k to it } }.toMap()
    val fearGreed: Int? = root["fearGreed"].num()?.toInt()
    /** Host of the perps order gateway the person types in the app (https://HOST), answered by the stand-in. */
    val perpsGatewayHost: String? = root["perpsGateway"].str()?.lowercase()

    /** The wallet each PumpPortal API key trades for (a wallet's "pumpPortalKey"): its Lightning trades move that wallet's balances. */
    val lightningWallets: Map<String, String> = root["wallets"].obj().mapNotNull { (a, w) -> w.obj()["pumpPortalKey"].str()?.let { it to a } }.toMap()
    /** Native balances in atomic units (lamports, wei), by chain then address (EVM lowercased). */
    val native = ConcurrentHashMap<String, ConcurrentHashMap<String, BigInteger>>()
    /** Token balances in atomic units, by chain then "owner|token" (EVM lowercased). */
    val tokenBalances = ConcurrentHashMap<String, ConcurrentHashMap<String, BigInteger>>()

    init {
        for ((addr, w) in root["wallets"].obj()) {
            val wallet = w.obj()
            val evm = addr.startsWith("0x")
            val nativeUi = if (evm) mapOf("bsc" to wallet["bnb"].num(), "base" to wallet["eth"].num()) else mapOf("solana" to wallet["sol"].num())
            for ((chain, amount) in nativeUi) {
                native.getOrPut(chain) { ConcurrentHashMap() }[key(chain, addr)] = atomic(amount ?: 0.0, if (evm) 18 else 9)
            }
            for ((mint, amount) in wallet["tokens"].obj()) {
                if (evm != mint.startsWith("0x")) continue
                val t = tokens.firstOrNull { it.address.equals(mint, ignoreCase = evm) && (it.chain == "solana") != evm }
                val chain = t?.chain ?: if (evm) "bsc" else "solana"
                val d = t?.decimals ?: if (evm) 18 else 6
                tokenBalances.getOrPut(chain) { ConcurrentHashMap() }["${key(chain, addr)}|${key(chain, mint)}"] = atomic(amount.num() ?: 0.0, d)
            }
        }
    }

    fun key(chain: String, address: String) = if (chain == "solana") address else address.lowercase()

    fun token(chain: String, address: String): Token? =
        tokens.firstOrNull { it.chain == chain && it.address.equals(address, ignoreCase = chain != "solana") }

    fun tokenAnyChain(address: String): Token? = tokens.firstOrNull { it.address.equals(address, ignoreCase = it.chain != "solana") }

    fun tokenBySymbol(symbol: String): Token? =
        tokens.filter { it.symbol.equals(symbol, true) }.maxByOrNull { it.liquidityUsd }
            ?: if (symbol.equals("BNB", true)) tokenBySymbol("WBNB") else null

    /** USD price of a token by address: a token of the file, or a quote token priced by a token of the file. */
    fun priceOf(chain: String, address: String): Double? {
        token(chain, address)?.let { return it.priceUsd }
        if (address == USDC_MINT || address.equals(USDT_BSC, true)) return 1.0
        return null
    }

    fun solUsd(): Double = token("solana", WSOL_MINT)?.priceUsd ?: tokenBySymbol("SOL")?.priceUsd ?: 0.0

    fun nativeBalance(chain: String, address: String): BigInteger = native[chain]?.get(key(chain, address)) ?: BigInteger.ZERO

    fun tokenBalance(chain: String, owner: String, token: String): BigInteger =
        tokenBalances[chain]?.get("${key(chain, owner)}|${key(chain, token)}") ?: BigInteger.ZERO

    fun holdings(chain: String, owner: String): Map<String, BigInteger> {
        val prefix = key(chain, owner) + "|"
        return tokenBalances[chain].orEmpty().filterKeys { it.startsWith(prefix) }.mapKeys { it.key.removePrefix(prefix) }
    }

    fun addNative(chain: String, address: String, delta: BigInteger) {
        native.getOrPut(chain) { ConcurrentHashMap() }.merge(key(chain, address), delta, BigInteger::add)
    }

    fun addToken(chain: String, owner: String, token: String, delta: BigInteger) {
        tokenBalances.getOrPut(chain) { ConcurrentHashMap() }.merge("${key(chain, owner)}|${key(chain, token)}", delta, BigInteger::add)
    }

    companion object {
        fun load(file: File): StandInData = StandInData(parseJson(file.readText()).obj())
        fun parse(text: String): StandInData = StandInData(parseJson(text).obj())
    }
}

fun atomic(ui: Double, decimals: Int): BigInteger =
    BigDecimal.valueOf(ui).movePointRight(decimals).toBigInteger()

fun ui(atomic: BigInteger, decimals: Int): Double = BigDecimal(atomic).movePointLeft(decimals).toDouble()

fun hashBytes(s: String): ByteArray = java.security.MessageDigest.getInstance("SHA-256").digest(s.toByteArray())

fun base36(bytes: List<Byte>): String = BigInteger(1, bytes.toByteArray()).toString(36)
