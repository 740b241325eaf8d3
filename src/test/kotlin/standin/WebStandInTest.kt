package standin

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import java.io.IOException

/** The web stand-in on the sample data, reached through the standard proxy and trust-store settings only. */
class WebStandInTest {
    companion object {
        private lateinit var standIn: WebStandIn
        private lateinit var client: OkHttpClient

        @BeforeClass @JvmStatic fun start() {
            standIn = WebStandIn.start(null)
            // Built after start: picks up the proxy and the trust store from the System properties.
            client = OkHttpClient()
        }

        @AfterClass @JvmStatic fun stop() = standIn.stop()
    }

    private fun get(url: String): Pair<Int, String> = client.newCall(Request.Builder().url(url).build()).execute().use { it.code to it.body.string() }

    private fun post(url: String, json: String): Pair<Int, String> =
        client.newCall(Request.Builder().url(url).post(json.toRequestBody("application/json".toMediaType())).build()).execute().use { it.code to it.body.string() }

    @Test fun dexScreenerSearchReturnsTheMatchingTokens() {
        val (code, body) = get("https://api.dexscreener.com/latest/dex/search?q=bonk")
        assertEquals(200, code)
        val pairs = parseJson(body).obj()["pairs"].arr().map { it.obj() }
        assertEquals(listOf("BONK"), pairs.map { it["baseToken"].obj()["symbol"] })
        assertEquals("0.0000231", pairs[0]["priceUsd"])
        assertEquals(5_200_000.0, pairs[0]["liquidity"].obj()["usd"].num()!!, 0.01)
        val (_, all) = get("https://api.dexscreener.com/latest/dex/search?q=o")
        assertEquals(setOf("SOL", "WIF", "BONK", "FROGGY", "MOONCAT"), parseJson(all).obj()["pairs"].arr().map { it.obj()["baseToken"].obj()["symbol"] }.toSet())
    }

    @Test fun unknownPathIs404AndUnknownHostFails() {
        assertEquals(404, get("https://api.dexscreener.com/no/such/path").first)
        val failed = try { get("https://unknown.example.com/"); false } catch (e: IOException) { true }
        assertTrue(failed)
    }

    @Test fun boostsProfilesAndTokenLookups() {
        val boosts = parseJson(get("https://api.dexscreener.com/token-boosts/top/v1").second).arr().map { it.obj()["tokenAddress"] }
        assertEquals(3, boosts.size)
        val byToken = parseJson(get("https://api.dexscreener.com/latest/dex/tokens/EKpQGSJtjMFqKZ9KQanSqYXRcF8fBopzLHYxdM65zcjm").second).obj()["pairs"].arr()
        assertEquals("WIF", byToken.single().obj()["baseToken"].obj()["symbol"])
    }

    @Test fun geckoTerminalPoolsAndOhlcv() {
        val pools = parseJson(get("https://api.geckoterminal.com/api/v2/networks/solana/new_pools?page=1").second).obj()["data"].arr().map { it.obj() }
        assertEquals("MOONCAT / SOL", pools.first()["attributes"].obj()["name"])
        val pool = pools.first()["attributes"].obj()["address"]
        val ohlcv = parseJson(get("https://api.geckoterminal.com/api/v2/networks/solana/pools/$pool/ohlcv/minute?aggregate=5&limit=56").second)
            .obj()["data"].obj()["attributes"].obj()["ohlcv_list"].arr()
        // 45 minutes old: nine or ten 5-minute candles, newest first, ending at the current price.
        assertTrue(ohlcv.size in 9..10)
        assertEquals(0.000412, ohlcv.first().arr()[4].num()!!, 1e-9)
    }

    @Test fun perpsSnapshotSources() {
        val kl = parseJson(get("https://fapi.binance.com/fapi/v1/klines?symbol=SOLUSDT&interval=1m&limit=70").second).arr()
        assertEquals(70, kl.size)
        assertEquals("142.5", kl.last().arr()[4])
        val prem = parseJson(get("https://fapi.binance.com/fapi/v1/premiumIndex?symbol=SOLUSDT").second).obj()
        assertEquals("0.0001", prem["lastFundingRate"])
        val meta = parseJson(post("https://api.hyperliquid.xyz/info", """{"type":"metaAndAssetCtxs"}""").second).arr()
        assertEquals("SOL", meta[0].obj()["universe"].arr()[0].obj()["name"])
        val now = System.currentTimeMillis()
        val candles = parseJson(post("https://api.hyperliquid.xyz/info",
            """{"type":"candleSnapshot","req":{"coin":"SOL","interval":"5m","startTime":${now - 72 * 300_000L},"endTime":$now}}""").second).arr()
        assertTrue(candles.size in 72..73)
        val okx = parseJson(get("https://www.okx.com/api/v5/market/candles?instId=SOL-USDT-SWAP&bar=1m&limit=70").second).obj()["data"].arr()
        assertEquals(70, okx.size)
        assertEquals(400, get("https://fapi.binance.com/fapi/v1/klines?symbol=SOLUSDT&interval=15s&limit=70").first)
    }

    @Test fun jsonRpcReadsBodiesAndAcceptsTransactions() {
        val wallet = standIn.data.native["solana"]!!.keys.first()
        val bal = parseJson(post("https://api.mainnet-beta.solana.com", """{"jsonrpc":"2.0","id":1,"method":"getBalance","params":["$wallet"]}""").second)
        assertEquals(2_500_000_000.0, bal.obj()["result"].obj()["value"].num()!!, 0.5)
        val quote = get("https://lite-api.jup.ag/swap/v1/quote?inputMint=So11111111111111111111111111111111111111112&outputMint=DezXAZ8z7PnrnRJjz3wXBoRgixCa6xjnB7YaB1pPB263&amount=100000000&slippageBps=50")
        assertEquals(200, quote.first)
        val out = parseJson(quote.second).obj()["outAmount"].str()!!.toLong()
        // 0.1 SOL = 14.25 USD of BONK at 0.0000231, less the 0.25% fee and a tiny impact; 5 decimals.
        assertTrue(out in 61_000_000_000L..61_700_000_000L)
        // Swap 0.1 SOL into BONK: build, sign (any non-zero signature), submit; the balances follow.
        val swap = parseJson(post("https://lite-api.jup.ag/swap/v1/swap", """{"quoteResponse":${quote.second},"userPublicKey":"$wallet"}""").second).obj()
        val tx = java.util.Base64.getDecoder().decode(swap["swapTransaction"].str())
        for (i in 1..64) tx[i] = i.toByte()
        val sent = parseJson(post("https://solana-rpc.publicnode.com",
            """{"jsonrpc":"2.0","id":2,"method":"sendTransaction","params":["${java.util.Base64.getEncoder().encodeToString(tx)}",{"encoding":"base64"}]}""").second).obj()
        assertEquals(base58(ByteArray(64) { (it + 1).toByte() }), sent["result"])
        val after = parseJson(post("https://api.mainnet-beta.solana.com", """{"jsonrpc":"2.0","id":3,"method":"getBalance","params":["$wallet"]}""").second)
        assertEquals(2_500_000_000.0 - 100_000_000 - 5_000, after.obj()["result"].obj()["value"].num()!!, 0.5)
        val accounts = parseJson(post("https://api.mainnet-beta.solana.com", """{"jsonrpc":"2.0","id":4,"method":"getTokenAccountsByOwner","params":["$wallet",{"mint":"DezXAZ8z7PnrnRJjz3wXBoRgixCa6xjnB7YaB1pPB263"},{"encoding":"jsonParsed"}]}""").second)
            .obj()["result"].obj()["value"].arr()
        val amount = accounts.single().obj()["account"].obj()["data"].obj()["parsed"].obj()["info"].obj()["tokenAmount"].obj()["amount"].str()!!.toLong()
        assertEquals(150_000_000_000L + out, amount)
        val status = parseJson(post("https://api.mainnet-beta.solana.com", """{"jsonrpc":"2.0","id":5,"method":"getSignatureStatuses","params":[["${sent["result"]}"]]}""").second)
        assertEquals("finalized", status.obj()["result"].obj()["value"].arr()[0].obj()["confirmationStatus"])
        val bsc = parseJson(post("https://bsc-dataseed.binance.org", """{"jsonrpc":"2.0","id":1,"method":"eth_chainId","params":[]}""").second)
        assertEquals("0x38", bsc.obj()["result"])
    }

    @Test fun feeds() {
        val rss = get("https://news.google.com/rss/search?q=(Solana+memecoin+OR+pump.fun+OR+Raydium+OR+WIF+OR+BONK)&hl=en-US&gl=US&ceid=US:en").second
        assertTrue(rss.contains("Solana memecoin activity rebounds"))
        assertTrue(!rss.contains("Hyperliquid perpetuals"))
        val reddit = parseJson(get("https://www.reddit.com/r/solana/hot.json?limit=10").second).obj()["data"].obj()["children"].arr()
        assertEquals(1, reddit.size)
    }
}
