/*
 * Runs MarketRepository's radar feed, token search, pair parsing and SOL and BNB price calls
 * against a WebStandIn. The WebStandIn is started before each test and stopped after it, and the
 * results are compared with the StandInData it serves. Prices are matched within one part in a
 * million of the expected value.
 */
package com.example.data.repository

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInData
import standin.WebStandIn

/**
 * The radar feed path (MarketRepository.fetchLiveMarketFeed, the call RunMarketFeedRefresh and the
 * background monitor make) and the token search, answered by the web stand-in on its sample file.
 */
@RunWith(RobolectricTestRunner::class)
class MarketRadarFeedTest {
    private lateinit var standIn: WebStandIn
    private lateinit var data: StandInData

    @Before fun start() {
        standIn = WebStandIn.start(null)
        data = standIn.data
    }

    @After fun stop() = standIn.stop()

    @Test fun radarFeedReturnsTheFileTokensWithPriceAndLiquidity() = runBlocking {
        val items = MarketRepository().fetchLiveMarketFeed().getOrThrow()
        val bySymbol = items.associateBy { it.symbol }
        // Wrapped natives (wrapped SOL, WBNB) are left out of the radar; every other token of the file is in it.
        val expected = data.tokens.filter { !MarketRepository.isWrappedOrNativeBaseToken(it.address, it.symbol) }
        // Guards against a vacuous pass: if the filter removed every token, the loop below would
        // check nothing.
        assertTrue("feed: ${bySymbol.keys}", expected.isNotEmpty())
        for (t in expected) {
            val item = bySymbol[t.symbol] ?: throw AssertionError("${t.symbol} missing from feed ${bySymbol.keys}")
            // Addresses are compared case-insensitively, so EVM addresses returned in checksum
            // case still match.
            assertEquals(t.address.lowercase(), item.tokenAddress.lowercase())
            assertEquals(t.chain, item.chainId)
            assertEquals(t.priceUsd, item.priceUsd, t.priceUsd * 1e-6)
            // Liquidity gets an absolute tolerance of one dollar. The price tolerance above scales
            // with the price, for example 1e-9 for a price of 0.001.
            assertEquals(t.liquidityUsd, item.liquidityUsd, 1.0)
        }
        // Besides the file-driven check, WBNB and this Solana address are excluded directly by
        // symbol and address.
        assertTrue(items.none { it.symbol == "WBNB" || it.tokenAddress == "So11111111111111111111111111111111111111112" })
    }

    @Test fun aPairWithANullPriceChangeStillParses() {
        val body = """{"pairs":[{"chainId":"solana","pairAddress":"P1","priceChange":{"m5":null,"h1":2.5}}]}"""
        val response = com.squareup.moshi.Moshi.Builder().build().adapter(com.example.data.model.DexPairsResponse::class.java).fromJson(body)!!
        // A null m5 must decode to null rather than failing the whole response.
        assertEquals(com.example.data.model.DexPriceChange(m5 = null, h1 = 2.5), response.pairs!!.single().priceChange)
    }

    @Test fun tokenSearchReturnsOnlyTheMatchingToken() = runBlocking {
        val items = MarketRepository().searchTokens("MOONCAT").getOrThrow()
        // distinct lets the search return several MOONCAT pairs while still ruling out any other
        // symbol.
        assertEquals(listOf("MOONCAT"), items.map { it.symbol }.distinct())
        val mooncat = data.tokens.first { it.symbol == "MOONCAT" }
        assertEquals(mooncat.priceUsd, items.first().priceUsd, mooncat.priceUsd * 1e-6)
    }

    @Test fun livePricesOfSolAndBnbComeFromTheFile() = runBlocking {
        val repo = MarketRepository()
        val sol = data.tokens.first { it.symbol == "SOL" }.priceUsd
        val bnb = data.tokens.first { it.symbol == "WBNB" }.priceUsd
        // forceRefresh is true for both calls. The BNB price is expected to equal the file's WBNB
        // price.
        assertEquals(sol, repo.fetchLiveSolUsdPrice(forceRefresh = true)!!, sol * 1e-6)
        assertEquals(bnb, repo.fetchLiveBnbUsdPrice(true)!!, bnb * 1e-6)
    }
}
