package standin

import com.example.data.model.CoinGeckoTrendingResponse
import com.example.data.model.CryptoNewsResponse
import com.example.data.model.DexPairsResponse
import com.example.data.model.DexTokenBoost
import com.example.data.model.RedditListingResponse
import com.example.data.model.UpbitTicker
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The app's own JSON models read the stand-in's answers. */
class WebStandInAppModelsTest {
    @Test fun appModelsParseTheAnswers() {
        val standIn = WebStandIn.start(null)
        try {
            val client = OkHttpClient()
            fun get(u: String) = client.newCall(Request.Builder().url(u).build()).execute().use { it.body.string() }
            val moshi = Moshi.Builder().build()
            val pair = moshi.adapter(DexPairsResponse::class.java).fromJson(get("https://api.dexscreener.com/latest/dex/search?q=FROG"))!!.pairs!!.single()
            assertEquals("FROGGY", pair.baseToken!!.symbol)
            assertEquals("0.00371", pair.priceUsd)
            assertEquals(142_000.0, pair.liquidity!!.usd!!, 0.01)
            // A 3.5-hour-old pool: its 24h counts are its 6h counts.
            assertEquals(1900, pair.txns!!.h24!!.buys)
            val boosts = moshi.adapter<List<DexTokenBoost>>(Types.newParameterizedType(List::class.java, DexTokenBoost::class.java))
                .fromJson(get("https://api.dexscreener.com/token-boosts/latest/v1"))!!
            assertEquals(listOf("MOONCAT", "CAKEPUP", "PANDAX", "WIF").filter { s -> standIn.data.tokens.any { it.symbol == s && it.boost != null } },
                boosts.map { b -> standIn.data.tokens.first { it.address == b.tokenAddress }.symbol })
            val reddit = moshi.adapter(RedditListingResponse::class.java).fromJson(get("https://www.reddit.com/r/solana+memecoins/new.json?limit=25"))!!
            assertEquals(listOf("solana", "memecoins"), reddit.data!!.children!!.map { it.data!!.subreddit })
            val news = moshi.adapter(CryptoNewsResponse::class.java).fromJson(get("https://min-api.cryptocompare.com/data/v2/news/?lang=EN"))!!
            assertEquals(4, news.data!!.size)
            val trending = moshi.adapter(CoinGeckoTrendingResponse::class.java).fromJson(get("https://api.coingecko.com/api/v3/search/trending"))!!
            assertEquals("SOL", trending.coins!!.first().item!!.symbol)
            val upbit = moshi.adapter<List<UpbitTicker>>(Types.newParameterizedType(List::class.java, UpbitTicker::class.java))
                .fromJson(get("https://api.upbit.com/v1/ticker?markets=KRW-BTC,KRW-ETH,KRW-SOL,KRW-BONK"))!!
            assertEquals(listOf("KRW-SOL", "KRW-BONK"), upbit.map { it.market })
            assertEquals(142.5 * 1385, upbit.first().tradePrice!!, 0.01)
            val ct = get("https://news.google.com/rss/search?q=(site:x.com+OR+%22Crypto+Twitter%22+OR+%22on+X%22)+(memecoin+OR+solana+OR+pump.fun+OR+pumpswap+OR+bonk)&hl=en-US&gl=US&ceid=US:en")
            assertEquals(listOf("CT is buzzing about a new Solana memecoin on pump.fun - X"), Regex("<item><title>([^<]*)").findAll(ct).map { it.groupValues[1] }.toList())
            val kr = get("https://news.google.com/rss/search?q=(Korea+crypto+OR+Upbit+OR+Bithumb+OR+%22South+Korea%22)+(memecoin+OR+altcoin+OR+Solana)&hl=en-US&gl=US&ceid=US:en")
            assertTrue(kr.contains("Upbit lists new Solana altcoin"))
        } finally {
            standIn.stop()
        }
    }
}
