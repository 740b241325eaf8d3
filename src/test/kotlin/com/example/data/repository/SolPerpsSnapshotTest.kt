/*
 * Checks SolPerpsRepository.fetchLiveSolPerpSnapshot on the M1 timeframe against a WebStandIn. The
 * snapshot must report a valid feed and a mark price within 1% of the file's SOL price. It must
 * also hold at least ten candles with strictly rising timestamps and carry a source label starting
 * with Hyperliquid.
 */
package com.example.data.repository

import com.example.data.model.PerpTimeframe
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.WebStandIn

/** SolPerpsRepository's SOL snapshot, answered by the web stand-in from the sample file's SOL series. */
@RunWith(RobolectricTestRunner::class)
class SolPerpsSnapshotTest {
    private lateinit var standIn: WebStandIn

    @Before fun start() { standIn = WebStandIn.start(null) }

    @After fun stop() = standIn.stop()

    @Test fun solSnapshotFromTheFileSeries() = runBlocking {
        val snap = SolPerpsRepository().fetchLiveSolPerpSnapshot(PerpTimeframe.M1).getOrThrow()
        val sol = standIn.data.tokens.first { it.symbol == "SOL" }
        assertTrue(snap.hasValidFeed)
        // The tolerance is 1% of the file price, for example 1.5 for a price of 150.
        assertEquals(sol.priceUsd, snap.markPriceUsd, sol.priceUsd * 0.01)
        assertTrue("candles: ${snap.candles.size}", snap.candles.size >= 10)
        assertTrue(snap.candles.zipWithNext().all { (a, b) -> a.timestampMs < b.timestampMs })
        assertTrue(snap.sourceLabel, snap.sourceLabel.startsWith("Hyperliquid"))
    }
}
