package com.example.ui.viewmodel

import android.content.Context
import android.os.Looper
import com.example.data.model.PerpSide
import com.example.data.model.PerpStrategyId
import com.example.data.model.PerpsExecutionMode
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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SolPerpsViewModelTest {
    companion object {
        private lateinit var standIn: WebStandIn
        @BeforeClass @JvmStatic fun start() { standIn = WebStandIn.start() }
        @AfterClass @JvmStatic fun stop() { standIn.stop() }
    }

    private val context: Context get() = RuntimeEnvironment.getApplication()

    /** Runs the main looper (Dispatchers.Main) until [done] holds, while IO work finishes on its threads. */
    private fun runUntil(seconds: Int = 30, done: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.nanoTime() + seconds * 1_000_000_000L
        while (System.nanoTime() < end) {
            looper.idleFor(Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("condition not reached in $seconds s")
    }

    @Test
    fun refreshBuildsTheSnapshotAndAManualLongGoesToBreakevenThenPanicCloses() {
        val vm = SolPerpsViewModel(context)
        runUntil { !vm.uiState.value.isLoadingFeed }
        val s = vm.uiState.value
        assertTrue("mark from the stand-in", s.market.markPriceUsd > 0.0)
        assertTrue("candles", s.market.candles.isNotEmpty())
        assertTrue("contract list", s.memeDefiOpportunities.isNotEmpty())

        vm.openManualPositionForContract("SOL", PerpSide.LONG)
        runUntil { vm.uiState.value.openPositionsForCurrentMode.isNotEmpty() }
        val opened = vm.uiState.value.openPositionsForCurrentMode.single()
        assertEquals(PerpsExecutionMode.PAPER_SIMULATION, opened.mode)
        assertTrue(vm.uiState.value.security.paperAvailableSol < 5.0)

        vm.movePositionToBreakeven(opened.id)
        val moved = vm.uiState.value.positions.single { it.id == opened.id }
        assertNotEquals(opened.stopLossPriceUsd, moved.stopLossPriceUsd, 1e-12)

        vm.panicCloseAllAndHalt()
        runUntil { vm.uiState.value.openPositionsForCurrentMode.isEmpty() }
        val after = vm.uiState.value
        assertEquals(1, after.closedPositionsForCurrentMode.size)
        assertEquals(0.0, after.security.lockedMarginSol, 1e-9)
        assertTrue(after.stats.toString(), after.stats != com.example.data.model.SolPerpStats())
    }

    @Test
    fun configAndStrategyPersistAcrossANewViewModel() {
        val vm = SolPerpsViewModel(context)
        vm.updateStrategy(PerpStrategyId.entries.last())
        vm.updateConfig { it.copy(leverage = 7.0) }
        val again = SolPerpsViewModel(context)
        assertEquals(PerpStrategyId.entries.last(), again.uiState.value.config.activeStrategy)
        assertEquals(7.0, again.uiState.value.config.leverage, 1e-9)
    }

    @Test
    fun generatedPerpsWalletImportsBackToTheSameAddress() {
        val vm = SolPerpsViewModel(context)
        vm.generateFreshPerpsWallet()
        runUntil { vm.uiState.value.perpsWalletState.walletInfo != null }
        val address = vm.uiState.value.perpsWalletState.walletInfo!!.publicAddress
        vm.revealPerpsWalletSecrets()
        val phrase = vm.uiState.value.perpsWalletState.secrets?.mnemonicPhrase
        assertNotNull(phrase)

        vm.generateFreshPerpsWallet()
        runUntil { vm.uiState.value.perpsWalletState.walletInfo?.publicAddress != address }
        vm.importPerpsWalletInput(phrase!!)
        runUntil { vm.uiState.value.perpsWalletState.walletInfo?.publicAddress == address }
        vm.hidePerpsWalletSecrets()
        assertEquals(null, vm.uiState.value.perpsWalletState.secrets)
    }
}
