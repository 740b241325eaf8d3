/*
 * Unit tests for SolPerpsEngine: signal consensus over a synthetic candle series, position
 * creation, memecoin perp scoring, strategy backtests and venue routing. The candles helper builds
 * a steadily rising or falling series, and snapshot wraps it with mark and oracle both at the last
 * close. consensus calls the engine with default config, paper mode and the last bar's time as
 * now.
 */
package com.example.ui.viewmodel

import com.example.data.model.PerpCandle
import com.example.data.model.PerpSide
import com.example.data.model.PerpsExecutionMode
import com.example.data.model.PerpsVenue
import com.example.data.model.SolPerpConfig
import com.example.data.model.SolPerpMarketSnapshot
import com.example.data.model.SolPerpSecurityState
import com.example.data.model.SolPerpPosition
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SolPerpsEngineTest {
    /** Bars that alternate a larger step in [trend] direction with a smaller step back. */
    private fun candles(start: Double, up: Double, down: Double, bars: Int): List<PerpCandle> {
        var price = start
        return (0 until bars).map { i ->
            val open = price
            price *= if (i % 2 == 0) 1.0 + up else 1.0 - down
            PerpCandle(
                timestampMs = 1_700_000_000_000L + i * 60_000L,
                open = open,
                high = maxOf(open, price) * 1.0005,
                low = minOf(open, price) * 0.9995,
                close = price,
                volume = 1_000.0 + i * 10.0
            )
        }
    }

    private fun snapshot(series: List<PerpCandle>) = SolPerpMarketSnapshot(
        markPriceUsd = series.last().close,
        pythOraclePriceUsd = series.last().close,
        fundingRate8h = 0.0001,
        candles = series
    )

    private fun consensus(series: List<PerpCandle>, open: List<SolPerpPosition> = emptyList()) =
        SolPerpsEngine.evaluatePerpSignalConsensus(
            snapshot(series), SolPerpConfig(), open, SolPerpSecurityState(),
            PerpsExecutionMode.PAPER_SIMULATION, series.last().timestampMs
        )

    @Test
    fun risingSeriesGivesApprovedLongAndFallingSeriesApprovedShort() {
        val up = consensus(candles(150.0, 0.004, 0.0025, 40))
        assertEquals(PerpSide.LONG, up.recommendedSide)
        assertTrue(up.approvedForEntry)
        // A rising series must order the EMAs 9 over 21 over 50.
        assertTrue(up.ema9 > up.ema21 && up.ema21 > up.ema50)
        assertEquals(PerpSide.LONG, up.votes.first { it.engineName == "Trend EMA+VWAP" }.signal)
        assertTrue(up.confluenceScore >= SolPerpConfig().minConfluenceScore)
        assertTrue(up.summary.startsWith("LONG SOL-PERP APPROVED"))

        val down = consensus(candles(150.0, 0.0025, 0.004, 40))
        assertEquals(PerpSide.SHORT, down.recommendedSide)
        assertTrue(down.approvedForEntry)
        assertTrue(down.rsi14 < 50.0)
        // The falling series must score exactly 99, so any change in weighting shows up here.
        assertEquals(99, down.confluenceScore)
        assertTrue(down.blockingVetoes.isEmpty())
    }

    @Test
    fun shortHistoryWaitsAndOppositeOpenPositionVetoesTheEntry() {
        // Ten bars are too few: no side, no entry and a single veto asking for more candles.
        val waiting = consensus(candles(150.0, 0.004, 0.0025, 10))
        assertNull(waiting.recommendedSide)
        assertFalse(waiting.approvedForEntry)
        assertTrue(waiting.blockingVetoes.single().startsWith("Waiting for live SOL-PERP candles"))

        val series = candles(150.0, 0.004, 0.0025, 40)
        // A paper SHORT with 0.15 collateral at 5x leverage, opened at the last close with an
        // empty signature.
        val openShort = SolPerpsEngine.createPosition(
            mode = PerpsExecutionMode.PAPER_SIMULATION, side = PerpSide.SHORT, collateralSol = 0.15,
            leverage = 5.0, markPriceUsd = series.last().close, config = SolPerpConfig(),
            entryReason = "test", txSignature = "", nowMs = series.last().timestampMs
        )
        val vetoed = consensus(series, listOf(openShort))
        // The veto blocks entry without changing the recommended side, which stays LONG.
        assertEquals(PerpSide.LONG, vetoed.recommendedSide)
        assertFalse(vetoed.approvedForEntry)
        assertEquals("Opposite-side SOL-PERP position already open", vetoed.blockingVetoes.single())
        assertTrue(vetoed.summary.startsWith("SHIELD VETO"))
    }

    @Test
    fun candleSeriesScoresAMemecoinContractAndBacktestsStrategies() {
        // A lowercase query with a leading $ and a -perp suffix still resolves to the WIF-PERP
        // contract.
        val wif = SolPerpsEngine.findContract("\$wif-perp")
        assertEquals("WIF-PERP", wif.displaySymbol)
        val series = candles(2.0, 0.004, 0.0025, 40)
        val side = consensus(series).recommendedSide
        // The consensus side from the same series is passed as confirmation and must appear in
        // signalReason.
        val opp = SolPerpsEngine.scoreMemeDefiPerpOpportunity(
            contract = wif, markPriceUsd = series.last().close, oraclePriceUsd = series.last().close,
            change24hPct = 9.0, fundingRate8hPct = 0.01, openInterestUsd = 20_000_000.0,
            volume24hUsd = 60_000_000.0, solChange24hPct = 2.0,
            recentPriceHistory = series.map { it.close }, config = SolPerpConfig(),
            candleSideConfirmation = side, nowMs = series.last().timestampMs
        )
        assertEquals(PerpSide.LONG, opp.recommendedSide)
        assertTrue(opp.approvedForFastAuto)
        assertTrue(opp.longAlphaScore > opp.shortAlphaScore)
        // Relative strength is the 24h change minus SOL's: 9.0 − 2.0 = 7.0.
        assertEquals(7.0, opp.relativeStrengthVsSolPct, 1e-9)
        assertTrue(opp.signalReason.contains("Candle EMA+VWAP LONG"))

        // Every strategy is replayed over the series; the best net PnL is the one recommended.
        val results = SolPerpsEngine.runLiveStrategyBacktest(series, 0.0001, SolPerpConfig())
        // Seven strategies are replayed, and exactly one is recommended. The recommended one has
        // the highest netPnlSol, and for this series it is also the first in the list, with at
        // least one trade.
        assertEquals(7, results.size)
        assertEquals(results.maxOf { it.netPnlSol }, results.single { it.isRecommended }.netPnlSol, 0.0)
        assertTrue(results.first().isRecommended && results.first().tradesCount > 0)
    }

    @Test
    fun autoRouteSendsASolanaMemecoinToTheCheapestOnChainVenueAndWithoutItToTheCheapestCompatible() {
        val wif = SolPerpsEngine.findContract("WIF")
        // The configured venue (Jupiter Perps) lists no memecoin perps.
        assertEquals(PerpsVenue.DRIFT_PROTOCOL, SolPerpsEngine.resolveBestVenueForContract(wif, SolPerpConfig()))
        // Turning off autoRouteAllMemeVenues sends WIF to HYPERLIQUID instead of DRIFT_PROTOCOL,
        // while the SOL contract stays on JUPITER_PERPS under the default config.
        assertEquals(PerpsVenue.HYPERLIQUID, SolPerpsEngine.resolveBestVenueForContract(wif, SolPerpConfig(autoRouteAllMemeVenues = false)))
        assertEquals(PerpsVenue.JUPITER_PERPS, SolPerpsEngine.resolveBestVenueForContract(SolPerpsEngine.SOL_CONTRACT, SolPerpConfig()))
    }
}
