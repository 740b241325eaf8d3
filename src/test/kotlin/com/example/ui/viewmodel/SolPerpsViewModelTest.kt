/*
 * Drives SolPerpsViewModel under Robolectric against one WebStandIn that the whole class shares.
 * Each test builds a view model on the application context, calls its actions, then polls uiState
 * through runUntil. runUntil steps the paused main looper so work posted to Main runs while
 * background work goes on in real time. fundedViewModel seeds a SOL balance for the perps wallet
 * address before the view model exists, so the model's first balance read sees it. The tests cover
 * paper and live opens and closes, sector filtering, supervisor health, persistence and wallet
 * import.
 */
package com.example.ui.viewmodel

import android.content.Context
import android.os.Looper
import com.example.data.model.PerpMarketCategory
import com.example.data.model.PerpSide
import com.example.data.model.PerpSmartTraderIntel
import com.example.data.model.PerpStrategyId
import com.example.data.model.PerpsExecutionMode
import com.example.data.model.SolPerpConfig
import com.example.data.model.SolPerpPosition
import com.example.data.model.SolPerpUiState
import com.example.data.security.SecurityVaultManager
import com.example.data.wallet.SolanaDevWalletManager
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.WebStandIn
import java.math.BigInteger
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SolPerpsViewModelTest {
    companion object {
        /**
         * Started once in start and stopped once in stop, so every test in the class sees the same
         * instance and all data added to it.
         */
        private lateinit var standIn: WebStandIn
        @BeforeClass @JvmStatic fun start() { standIn = WebStandIn.start() }
        @AfterClass @JvmStatic fun stop() { standIn.stop() }
    }

    /**
     * A getter, so each access returns the application Robolectric set up for the current test.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()

    /** Runs the main looper (Dispatchers.Main) until [done] holds, while IO work finishes on its threads. */
    private fun runUntil(seconds: Int = 30, done: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        // The multiplier is a Long literal, so the product cannot overflow an Int: 30 s gives
        // 30_000_000_000 ns, well past Int's 2_147_483_647.
        val end = System.nanoTime() + seconds * 1_000_000_000L
        while (System.nanoTime() < end) {
            // Advances the looper's clock by 100 ms and runs what falls due, so delayed Main work
            // also fires.
            looper.idleFor(Duration.ofMillis(100))
            if (done()) return
            // A real sleep gives background threads time to finish before the next check.
            Thread.sleep(20)
        }
        throw AssertionError("condition not reached in $seconds s")
    }

    /** A view model whose stored perps wallet the stand-in funds with [sol], once it has read that balance and its first feed. */
    private fun fundedViewModel(sol: Double): SolPerpsViewModel {
        // Uses the perps prefs name and keystore alias and creates the wallet if none is stored,
        // so the view model built below loads this same address.
        val address = SolanaDevWalletManager(context, SolanaDevWalletManager.PERPS_PREFS_NAME, SolanaDevWalletManager.PERPS_KEYSTORE_ALIAS)
            .getOrCreateWalletInfo().publicAddress
        // SOL becomes lamports at 1e9 per SOL: 3.0 gives 3_000_000_000.
        standIn.data.addNative("solana", address, BigInteger.valueOf((sol * 1e9).toLong()))
        // Waits for both the exact balance and the first feed, so each test starts from a loaded
        // state.
        return SolPerpsViewModel(context).also { vm -> runUntil { vm.uiState.value.perpsWalletState.onChainBalanceSol == sol && !vm.uiState.value.isLoadingFeed } }
    }

    @Test
    fun refreshBuildsTheSnapshotAndAManualLongGoesToBreakevenThenPanicCloses() {
        val vm = SolPerpsViewModel(context)
        runUntil { !vm.uiState.value.isLoadingFeed }
        val s = vm.uiState.value
        assertTrue("mark from the stand-in", s.market.markPriceUsd > 0.0)
        assertTrue("candles", s.market.candles.isNotEmpty())
        assertTrue("contract list", s.memeDefiOpportunities.isNotEmpty())

        // No mode was set, so the position opens in paper mode, as asserted below.
        vm.openManualPositionForContract("SOL", PerpSide.LONG)
        runUntil { vm.uiState.value.openPositionsForCurrentMode.isNotEmpty() }
        val opened = vm.uiState.value.openPositionsForCurrentMode.single()
        assertEquals(PerpsExecutionMode.PAPER_SIMULATION, opened.mode)
        // Paper funds start at 5.0 (see the net check below), so the margin this position locks
        // drops them below that.
        assertTrue(vm.uiState.value.security.paperAvailableSol < 5.0)

        vm.movePositionToBreakeven(opened.id)
        // Read straight after the call with no waiting: the move to breakeven shows up at once.
        val moved = vm.uiState.value.positions.single { it.id == opened.id }
        assertNotEquals(opened.stopLossPriceUsd, moved.stopLossPriceUsd, 1e-12)

        vm.panicCloseAllAndHalt()
        runUntil { vm.uiState.value.openPositionsForCurrentMode.isEmpty() }
        val after = vm.uiState.value
        assertEquals(1, after.closedPositionsForCurrentMode.size)
        assertEquals(0.0, after.security.lockedMarginSol, 1e-9)
        // Worked case: a net of -0.02 SOL over the closed history must leave 4.98 spendable once
        // no margin stays locked.
        assertEquals("spendable is the start plus the history's net", 5.0 + after.stats.netPnlSol, after.security.paperAvailableSol, 1e-6)
        assertTrue(after.stats.toString(), after.stats != com.example.data.model.SolPerpStats())
        // The single close must raise the generation by exactly one over a default
        // PerpSmartTraderIntel.
        assertEquals(PerpSmartTraderIntel().aiEvolutionGeneration + 1, after.smartTraderIntel.aiEvolutionGeneration)
    }

    @Test
    fun storedFundedPerpsWalletTradesLiveOnTheRoutedVenueAtTheLeverageJustSet() {
        val vm = fundedViewModel(3.0)
        vm.setExecutionMode(PerpsExecutionMode.LIVE_SOL_PERPS)
        // Checked with no wait: switching to live makes spendable 3.0 minus the gas reserve at
        // once.
        assertEquals(3.0 - SolPerpUiState.LIVE_SOL_GAS_RESERVE, vm.uiState.value.spendableSol, 1e-9)

        vm.selectActivePerpContract("WIF")
        // A source label that names WIF shows the feed has switched to the selected contract.
        runUntil { !vm.uiState.value.isLoadingFeed && vm.uiState.value.market.sourceLabel.contains("WIF") }
        // Raising the leverage by one just before the open checks that the position takes the
        // newest config value.
        vm.updateConfig { it.copy(leverage = it.leverage + 1.0) }
        vm.openManualPositionForContract("WIF", PerpSide.LONG)
        runUntil { vm.uiState.value.openPositionsForCurrentMode.isNotEmpty() }
        val s = vm.uiState.value
        val p = s.openPositionsForCurrentMode.single()
        assertEquals(PerpsExecutionMode.LIVE_SOL_PERPS, p.mode)
        assertEquals(s.config.leverage, p.leverage, 1e-9)
        // The venue must come from the engine's per-contract routing, which here differs from the
        // config's own venue.
        assertEquals(SolPerpsEngine.resolveBestVenueForContract(SolPerpsEngine.findContract("WIF"), s.config), p.venue)
        assertNotEquals(s.config.venue, p.venue)
        assertTrue(p.executionRouteLabel, p.executionRouteLabel.endsWith("(Jupiter Direct)"))
        runUntil { vm.uiState.value.perpsWalletState.onChainBalanceSol!! < 3.0 }
        // The wallet is expected down by exactly 0.150005 SOL, leaving 2.849995.
        assertEquals(3.0 - 0.15 - 0.000005, vm.uiState.value.security.onChainSolBalance, 1e-9)
    }

    @Test
    fun liveClosesGoByTheOpeningRouteAndARefusedOneLeavesThePositionOpen() {
        val vm = fundedViewModel(1.0)
        vm.setExecutionMode(PerpsExecutionMode.LIVE_SOL_PERPS)
        vm.selectActivePerpContract("WIF")
        runUntil { !vm.uiState.value.isLoadingFeed && vm.uiState.value.market.sourceLabel.contains("WIF") }
        vm.openManualPositionForContract("WIF", PerpSide.LONG)
        // A balance under 0.9 shows the opening spend has landed on chain.
        runUntil { vm.uiState.value.openPositionsForCurrentMode.isNotEmpty() && vm.uiState.value.security.onChainSolBalance < 0.9 }
        val p = vm.uiState.value.openPositionsForCurrentMode.single()
        val owner = vm.uiState.value.security.walletAddress
        val held = standIn.data.tokenBalance("solana", owner, p.liveCollateralMint)
        // A Gateway URL is saved now, yet the closes below must still use the route the position
        // opened on.
        vm.updateGatewayUrl("http://plain-http.example.org")

        // The WIF gone from the wallet, the venue refuses the close: the position stays open.
        standIn.data.addToken("solana", owner, p.liveCollateralMint, held.negate())
        // Adding held.negate() above zeroed that mint's balance, so this close fails and logs
        // PANIC_CLOSE.
        vm.panicCloseAllAndHalt()
        runUntil { vm.uiState.value.diagnosticErrors.any { it.tag == "PANIC_CLOSE" } }
        assertEquals(listOf(p.id), vm.uiState.value.openPositionsForCurrentMode.map { it.id })

        // With it back, the stop the next tick crosses is closed at the venue by the direct route and the SOL comes back;
        // a second refresh at the same time sends no second close.
        standIn.data.addToken("solana", owner, p.liveCollateralMint, held)
        // A stop at breakeven lets the next refreshed tick cross it and close the position.
        vm.movePositionToBreakeven(p.id)
        vm.refreshNow()
        // Two refreshes go out with no looper run between them.
        vm.refreshNow()
        // Both feeds come in before either refresh goes on to its close.
        shadowOf(Looper.getMainLooper()).idle()
        // The main looper stays paused during this real sleep, so background fetches finish but
        // nothing posted to Main runs yet.
        Thread.sleep(2_000)
        // A balance above 0.99 shows the collateral came back after the close.
        runUntil { vm.uiState.value.openPositionsForCurrentMode.isEmpty() && vm.uiState.value.security.onChainSolBalance > 0.99 }
        val settled = System.nanoTime() + 3_000_000_000L
        // runUntil works here only as a 3-second timer, giving a stray second close time to report
        // an error.
        runUntil { System.nanoTime() > settled }
        // Comparing against an empty list makes a failure print the error messages.
        assertEquals(emptyList<String>(), vm.uiState.value.diagnosticErrors.filter { it.tag == "LIVE_CLOSE" }.map { it.message })
    }

    @Test
    fun aCloseAfterATrimSellsOnlyItsRemainderAndAGatewayPositionClosesOnlyAtAGateway() {
        // A gateway WIF long from an earlier session, with no Gateway URL saved now.
        val gateway = SolPerpsEngine.createPosition(
            PerpsExecutionMode.LIVE_SOL_PERPS, PerpSide.LONG, 0.1, 3.0, 1.92, SolPerpConfig(), "Manual LONG", "gateway-tx",
            executionRouteLabel = "Drift (Gateway)", contract = SolPerpsEngine.findContract("WIF"), solPriceUsd = 142.5
        )
        // Saved before the view model exists, so it loads this gateway position when it starts.
        SecurityVaultManager(context).saveSolPerpsStateJson(SolPerpsEngine.encodeStateJson(
            SolPerpsEngine.PersistedSolPerpsBundle(mode = PerpsExecutionMode.LIVE_SOL_PERPS, positions = listOf(gateway))
        ))
        val vm = fundedViewModel(1.0)
        vm.selectActivePerpContract("WIF")
        runUntil { !vm.uiState.value.isLoadingFeed && vm.uiState.value.market.sourceLabel.contains("WIF") }
        val owner = vm.uiState.value.security.walletAddress
        val wifMint = standIn.data.tokenBySymbol("WIF")!!.address
        fun wif() = standIn.data.tokenBalance("solana", owner, wifMint)
        // Waits for the position count and a rise in WIF held, then returns the first open
        // position, which the test treats as the one just opened.
        fun open(count: Int): SolPerpPosition {
            val before = wif()
            vm.openManualPositionForContract("WIF", PerpSide.LONG)
            runUntil { vm.uiState.value.openPositionsForCurrentMode.size == count && wif() > before }
            return vm.uiState.value.openPositionsForCurrentMode.first()
        }

        // A take-profit below the entry fees' ROE: the next tick trims the direct long at TP1; the gateway one's trim is refused.
        val takeProfit = vm.uiState.value.config.takeProfitRoePct
        // Any ROE above -10% counts as take-profit, so the fees alone trigger TP1 on the next
        // tick.
        vm.updateConfig { it.copy(takeProfitRoePct = -10.0) }
        val trimmed = open(2)
        vm.refreshNow()
        fun refused(tag: String) = vm.uiState.value.diagnosticErrors.any { it.tag == tag && it.message.startsWith("No Gateway URL saved") }
        // The direct long's trim shows as a remainingFraction under 1, while the gateway long's
        // trim is refused with the no-URL message.
        runUntil { vm.uiState.value.positions.single { it.id == trimmed.id }.remainingFraction < 1.0 && refused("LIVE_CLOSE") }
        // Restores the saved take-profit so the next long is not trimmed at once.
        vm.updateConfig { it.copy(takeProfitRoePct = takeProfit) }
        val other = open(3)

        // The trimmed long's stop (at breakeven since TP1) closes its remainder; the other's tokens stay whole.
        vm.refreshNow()
        // Two remain: the gateway long and the newest one.
        runUntil { vm.uiState.value.openPositionsForCurrentMode.size == 2 }
        // The wallet holds exactly the newest long's entry amount, so the trimmed long's close
        // sold only its own remainder.
        assertEquals(BigInteger(other.liveEntryTokenAmountAtomic), wif())

        // Panic close sells exactly what the other holds and leaves the gateway position open, named on the banner.
        vm.panicCloseAllAndHalt()
        runUntil { refused("PANIC_CLOSE") && vm.uiState.value.openPositionsForCurrentMode.size == 1 }
        // Zero WIF left: the panic close sold the newest long's whole amount.
        assertEquals(BigInteger.ZERO, wif())
        assertEquals(gateway.id, vm.uiState.value.openPositionsForCurrentMode.single().id)
        assertTrue(vm.uiState.value.lastActionBanner!!, vm.uiState.value.lastActionBanner!!.contains("(Gateway)"))
    }

    @Test
    fun sectorChipRefiltersTheContractListAtOnce() {
        val vm = SolPerpsViewModel(context)
        runUntil { vm.uiState.value.memeDefiOpportunities.isNotEmpty() }
        // A filter change is read back with no wait; DEFI_ONLY leaves nothing because the list
        // holds only SOL and WIF.
        vm.setMemeDefiSectorFilter(PerpMarketCategory.DEFI_ONLY)
        assertTrue(vm.uiState.value.memeDefiOpportunities.isEmpty())
        vm.setMemeDefiSectorFilter(PerpMarketCategory.ALL_MARKETS)
        assertEquals(setOf("SOL", "WIF"), vm.uiState.value.memeDefiOpportunities.map { it.contract.coin }.toSet())
    }

    @Test
    fun aFailedLiveOrderLowersSupervisorHealthAndTheSwitchStopsItsTicks() {
        val vm = fundedViewModel(1.0)
        // Clears earlier errors so the supervisor's count starts from this test's failure.
        vm.clearPerpsErrors()
        runUntil { !vm.uiState.value.isLoadingFeed }
        vm.setExecutionMode(PerpsExecutionMode.LIVE_SOL_PERPS)
        vm.updateGatewayUrl("http://plain-http.example.org")
        vm.openManualPositionForContract("SOL", PerpSide.LONG)
        // The live open fails and logs LIVE_OPEN.
        runUntil { vm.uiState.value.diagnosticErrors.any { it.tag == "LIVE_OPEN" } }
        vm.refreshNow()
        runUntil { vm.uiState.value.aiSupervisor.errorCount == 1 }
        // After this one error, health is expected at 90.
        assertEquals(90, vm.uiState.value.aiSupervisor.healthScore)

        vm.togglePerpsAiSupervisor()
        val ticks = vm.uiState.value.aiSupervisor.tickCount
        vm.refreshNow()
        // A scan newer than the last tick shows a refresh ran without a supervisor tick.
        runUntil { vm.uiState.value.lastAlphaScanMs > vm.uiState.value.aiSupervisor.lastTickAtMs }
        assertEquals(ticks, vm.uiState.value.aiSupervisor.tickCount)
    }

    @Test
    fun configAndStrategyPersistAcrossANewViewModel() {
        val vm = SolPerpsViewModel(context)
        // Picks the last enum entry so the choice differs from a default wherever one sits.
        vm.updateStrategy(PerpStrategyId.entries.last())
        vm.updateConfig { it.copy(leverage = 7.0) }
        // Built with no waiting, so both updates must be stored synchronously.
        val again = SolPerpsViewModel(context)
        assertEquals(PerpStrategyId.entries.last(), again.uiState.value.config.activeStrategy)
        assertEquals(7.0, again.uiState.value.config.leverage, 1e-9)
    }

    @Test
    fun generatedPerpsWalletImportsBackToTheSameAddress() {
        val vm = SolPerpsViewModel(context)
        val stored = vm.uiState.value.perpsWalletState.walletInfo!!.publicAddress
        vm.generateFreshPerpsWallet()
        // A new address shows the fresh wallet has replaced the stored one.
        runUntil { vm.uiState.value.perpsWalletState.walletInfo?.publicAddress != stored }
        val address = vm.uiState.value.perpsWalletState.walletInfo!!.publicAddress
        vm.revealPerpsWalletSecrets()
        val phrase = vm.uiState.value.perpsWalletState.secrets?.mnemonicPhrase
        assertNotNull(phrase)

        vm.generateFreshPerpsWallet()
        runUntil { vm.uiState.value.perpsWalletState.walletInfo?.publicAddress != address }
        // Importing the phrase revealed earlier must restore the wallet at the address captured
        // above.
        vm.importPerpsWalletInput(phrase!!)
        runUntil { vm.uiState.value.perpsWalletState.walletInfo?.publicAddress == address }
        vm.hidePerpsWalletSecrets()
        assertEquals(null, vm.uiState.value.perpsWalletState.secrets)
    }
}
