/*
 * Unit tests for DayTraderEngine's scoring and gating functions and for DayTradeConfig's ticket
 * sizing, built on two hand-made tokens at opposite ends of quality. The item helper fills every
 * MemecoinMarketItem field, so each test controls only liquidity, flow, price moves and market
 * cap. The strong and weak fixtures go to the setup scorer, and the scorer's result is passed into
 * the Fear/Chop entry gate as its score argument.
 */
package com.example.ui.viewmodel

import com.example.data.model.DayTradeConfig
import com.example.data.model.MemecoinMarketItem
import com.example.data.model.RiskTier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DayTraderEngineTest {

    /**
     * Fields not passed in are fixed or derived. Hourly buys and sells are eight times the 5m
     * counts (strong: 720 and 200), 24h volume is ten times the hourly volume, the 6h and 24h
     * price changes copy the 1h value, and the pair is three hours old.
     */
    private fun item(
        symbol: String,
        liquidityUsd: Double,
        volume5m: Double,
        volume1h: Double,
        buys5m: Int,
        sells5m: Int,
        buyPressureRatio: Double,
        priceChange5m: Double,
        priceChange1h: Double,
        marketCapUsd: Double,
    ) = MemecoinMarketItem(
        id = "pair-$symbol", chainId = "solana", tokenAddress = "${symbol}Mint1111111111111111111111111111pump",
        pairAddress = "${symbol}Pair111111111111111111111111111", dexId = "raydium",
        dexUrl = "https://dexscreener.com/solana/$symbol", symbol = symbol, name = "$symbol Token",
        iconUrl = "https://dd.dexscreener.com/ds-data/tokens/solana/${symbol.lowercase()}.png", description = null,
        priceUsd = 0.0012, priceChange5m = priceChange5m, priceChange1h = priceChange1h,
        priceChange6h = priceChange1h, priceChange24h = priceChange1h,
        volume5m = volume5m, volume1h = volume1h, volume24h = volume1h * 10,
        buys5m = buys5m, sells5m = sells5m, buys1h = buys5m * 8, sells1h = sells5m * 8,
        liquidityUsd = liquidityUsd, fdvUsd = marketCapUsd, marketCapUsd = marketCapUsd,
        pairCreatedAtMs = System.currentTimeMillis() - 3 * 3_600_000L, isNewLaunch = false, boostActive = 0,
        socialLinks = listOf("https://x.com/${symbol.lowercase()}"),
        buyPressureRatio = buyPressureRatio, spikeIntensityScore = 40, gemPotentialScore = 60,
        isSuddenSpike = false, riskTier = RiskTier.values().first(),
    )

    // Deep pool, heavy two-sided flow led by buyers, a healthy 5m push inside a rising hour.
    private val strong = item("STRNG", 150_000.0, 30_000.0, 120_000.0, 90, 25, 0.74, 8.5, 22.0, 900_000.0)
    // Thin pool, sellers in control, price bleeding.
    private val weak = item("WEAK", 9_000.0, 900.0, 6_000.0, 3, 9, 0.31, -4.0, -18.0, 400_000.0)

    @Test
    fun scoresStrongAndWeakSetupsApart() {
        val strongScore = DayTraderEngine.scoreAPlusSetup(strong)
        val weakScore = DayTraderEngine.scoreAPlusSetup(weak)
        // Both bounds must hold: the strong token scores at least 76 and leads the weak one by 30
        // or more, and a failure prints both scores.
        assertTrue("strong $strongScore vs weak $weakScore", strongScore >= 76 && strongScore - weakScore >= 30)
    }

    @Test
    fun fearChopGatePassesTheStrongAndBlocksTheWeakWithItsReason() {
        val config = DayTradeConfig()
        val (strongPass, strongReason) = DayTraderEngine.evaluateChopFearSTierEntryGate(
            strong, config, isChopOrFearRegime = true, setupScore = DayTraderEngine.scoreAPlusSetup(strong)
        )
        // A passing gate returns a null reason, so the pair reads as (true, null).
        assertTrue(strongPass); assertNull(strongReason)

        val (weakPass, weakReason) = DayTraderEngine.evaluateChopFearSTierEntryGate(
            weak, config, isChopOrFearRegime = true, setupScore = DayTraderEngine.scoreAPlusSetup(weak)
        )
        assertFalse(weakPass)
        // The weak pool's 9_000 USD of liquidity is shown rounded to thousands and compared with
        // the default config's 40K floor, so changing that default or the number format changes
        // this exact text.
        assertEquals("Fear/Chop Deep-LP Gate: LP \$9K < \$40K min", weakReason)

        // Outside Fear/Chop the gate stays open even for the weak token.
        assertEquals(true to null, DayTraderEngine.evaluateChopFearSTierEntryGate(weak, config, false, 10))
    }

    @Test
    fun runnerRiderTicketAboveTenDollarsKeepsItsSize() {
        // With strict auto buy-in off and runner mode on, an auto-triggered 20.0 ticket at
        // confluence 80 must come back unchanged as 20.0.
        val config = DayTradeConfig(tradeAmountUsd = 20.0, strictAutoBuyInUsd = false, asymmetricRunnerRiderMode = true)
        assertEquals(20.0, config.resolveCohortAdaptiveTicketUsd(isAutoTriggered = true, confluenceScore = 80), 1e-9)
    }
}
