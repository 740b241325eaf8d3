package com.example.data.repository

import com.example.data.model.CtRegion
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.WebStandIn

/** The social and news pulse (job 7) over the web stand-in's sample posts: RSS, CryptoCompare, CoinGecko, Upbit. */
@RunWith(RobolectricTestRunner::class)
class SocialPulseStreamTest {
    private lateinit var standIn: WebStandIn

    @Before fun start() { standIn = WebStandIn.start(null) }

    @After fun stop() = standIn.stop()

    @Test fun pulseMergesTheNewsOfTheFile() = runBlocking {
        val repo = MarketRepository()
        val emissions = repo.fetchSocialAndNewsPulseStream().toList()
        assertTrue(emissions.isNotEmpty())
        val last = emissions.last()
        // Each emission holds everything so far, so the lists only grow.
        assertTrue(emissions.zipWithNext().all { (a, b) -> b.size >= a.size })
        val titles = last.map { it.title }
        val newsTitles = standIn.data.posts.filter { it.source != "reddit" }.map { it.title }
        assertTrue("pulse: $titles", newsTitles.all { t -> titles.any { it.contains(t) } })
        assertTrue(last.any { it.region == CtRegion.KOREAN_CT })
        // Newest first (CN/KR CT items get their fixed boost, so compare the global news only).
        val news = last.filter { it.isNews && it.region == CtRegion.GLOBAL }
        assertTrue(news.zipWithNext().all { (a, b) -> a.publishedEpochSec >= b.publishedEpochSec })
        // The $TICKERs of the pulse (CoinGecko trending) resolve to the file's tokens at the file's prices.
        val coins = repo.resolveCtPulseTokensToMarket(last, 12)
        val bySymbol = standIn.data.tokens.associateBy { it.symbol }
        assertTrue("coins: ${coins.map { it.symbol }}", coins.isNotEmpty())
        for (c in coins) {
            val t = bySymbol[c.symbol] ?: throw AssertionError("${c.symbol} is not in the file")
            assertTrue(c.symbol, kotlin.math.abs(c.priceUsd - t.priceUsd) <= t.priceUsd * 1e-6)
        }
    }
}
