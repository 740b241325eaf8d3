/*
 * Exercises TradingBotEngine's functions on one fixed simulated deployment: 1 SOL invested for
 * 1,000,000 tokens at a 10,000 USD cap, with a 100,000-token moonbag. Each step passes a new cap
 * to applyNewMarketCap and checks the returned deployment, realized SOL and sell percentage. A
 * 200-step walk with computeMarketCapStep checks bounds and totals.
 */
package com.example.ui.viewmodel

import com.example.data.model.ActiveBotDeployment
import com.example.data.model.BotExecutionMode
import com.example.data.model.BotLaunchPackage
import com.example.data.model.BotLifecyclePhase
import com.example.data.model.BotStrategyConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TradingBotEngineTest {
    /**
     * A fresh deployment on each call, so no test sees another's changes.
     */
    private fun deployment() = ActiveBotDeployment(
        id = "bot-1",
        mode = BotExecutionMode.SIMULATION_CURVE,
        phase = BotLifecyclePhase.ACTIVE_MONITORING,
        launchPackage = BotLaunchPackage(
            ticker = "TEST", name = "Test Coin", narrativeThesis = "t", tokenDescription = "d",
            xHandle = "@t", xLaunchPost = "p", xThreadReply = "r", xComposeUrl = "u",
            telegramUrl = "tg", telegramRaidMsg = "m", websiteUrl = "w", imagePrompt = "i",
            originalityProof = "o"
        ),
        config = BotStrategyConfig(), // TP1 +80% sells 40%, TP2 +220%, stop -25%, 10% moonbag
        mintAddress = "Mint111",
        investedSol = 1.0,
        initialTokenBalance = 1_000_000.0,
        remainingTokenBalance = 1_000_000.0,
        moonbagTokenBalance = 100_000.0,
        entryMarketCapUsd = 10_000.0,
        currentMarketCapUsd = 10_000.0,
        peakMarketCapUsd = 10_000.0,
        marketCapHistoryUsd = listOf(10_000.0)
    )

    @Test
    fun pumpTakesTp1ThenPullbackBanksTradableBagAndLocksMoonbag() {
        // +90%: TP1 sells 40% of the lot at 1.9x less the 1% fee.
        val tp1 = TradingBotEngine.applyNewMarketCap(deployment(), 19_000.0)
        val afterTp1 = tp1.deployment
        assertEquals(BotLifecyclePhase.TP_SCALING, afterTp1.phase)
        assertTrue(afterTp1.tp1Triggered)
        // 40% of 1,000,000 tokens sold leaves 600,000.
        assertEquals(600_000.0, afterTp1.remainingTokenBalance, 1e-6)
        // 0.4 × 1.9 × 0.99 = 0.7524 SOL.
        assertEquals(0.4 * 1.9 * 0.99, tp1.realizedSolGained, 1e-9)
        assertEquals(40, tp1.sellPctTriggered)
        assertEquals("TP1 AUTO-SELL", afterTp1.logs.first().stage)
        // Each applied cap is added to the history.
        assertEquals(listOf(10_000.0, 19_000.0), afterTp1.marketCapHistoryUsd)

        // Back to +10%: below the +32% trailing floor set by the +90% peak, so the tradable bag
        // above the moonbag is sold and the moonbag is locked.
        val pullback = TradingBotEngine.applyNewMarketCap(afterTp1, 11_000.0)
        val end = pullback.deployment
        assertEquals(BotLifecyclePhase.MOONBAG_RIDING, end.phase)
        assertTrue(end.moonbagLocked)
        // 500,000 of the 600,000 left are sold, leaving the 100,000 moonbag.
        assertEquals(100_000.0, end.remainingTokenBalance, 1e-6)
        // 0.5 × 1.1 × 0.99 = 0.5445 SOL.
        assertEquals(0.5 * 1.1 * 0.99, pullback.realizedSolGained, 1e-9)
        // 500,000 / 600,000 is 83.3% of what was held, reported as 83.
        assertEquals(83, pullback.sellPctTriggered)
        assertTrue(pullback.eventMessage!!.startsWith("TEST Trailing Profit Guard (+32%)"))
        assertEquals(tp1.realizedSolGained + pullback.realizedSolGained, end.realizedSol, 1e-9)
        // The pullback leaves the peak at 19,000.
        assertEquals(19_000.0, end.peakMarketCapUsd, 0.0)
    }

    @Test
    fun dropThroughStopLossExitsEverythingAndStops() {
        // 7,000 is -30%, past the -25% stop.
        val step = TradingBotEngine.applyNewMarketCap(deployment(), 7_000.0)
        val d = step.deployment
        assertEquals(BotLifecyclePhase.STOPPED, d.phase)
        assertTrue(d.stopTriggered)
        assertEquals(0.0, d.remainingTokenBalance, 0.0)
        assertEquals(0.0, d.moonbagTokenBalance, 0.0)
        assertEquals(100, step.sellPctTriggered)
        // The whole lot at 0.7x less 1%: 0.693 SOL.
        assertEquals(0.7 * 0.99, step.realizedSolGained, 1e-9)
        assertFalse(d.logs.first().isSuccess)

        // A stopped deployment ignores further moves.
        val after = TradingBotEngine.applyNewMarketCap(d, 50_000.0)
        // Equal to the stopped deployment: nothing changes, even on a fivefold rise.
        assertEquals(d, after.deployment)
    }

    @Test
    fun randomWalkOfMarketCapStepsKeepsTheDeploymentConsistent() {
        var d = deployment()
        var realized = 0.0
        repeat(200) {
            val next = TradingBotEngine.computeMarketCapStep(d, marketMomentumBias = 0.01)
            // Every generated cap must fall within these bounds.
            assertTrue(next in 1_800.0..25_000_000.0)
            val step = TradingBotEngine.applyNewMarketCap(d, next)
            realized += step.realizedSolGained
            d = step.deployment
            assertTrue(d.remainingTokenBalance >= 0.0)
            // History and logs must stay within these caps across all 200 steps.
            assertTrue(d.marketCapHistoryUsd.size <= 48)
            assertTrue(d.logs.size <= 30)
        }
        // The deployment's realized SOL equals the sum of every step's gain.
        assertEquals(realized, d.realizedSol, 1e-9)
    }
}
