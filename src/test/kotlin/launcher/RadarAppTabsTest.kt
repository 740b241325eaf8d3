/*
 * Drives MainActivity through runOnDevice with one test for each tab or control, and saves shots
 * under target/screens/tabs. Before each test a WebStandIn is started and Firebase.auth is signed
 * out, so every test begins signed out. After each test the WebStandIn is stopped. The steps find
 * the screen's nodes by their labels and shown texts. Direct Compose test checks on ui cover
 * toggle state and absence. The number helper reads a decimal out of shown text, so that amounts
 * on two screens can be compared.
 */
package launcher

import android.content.ClipDescription
import android.content.ClipboardManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import com.example.MainActivity
import com.example.core.NotificationHelper
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.WebStandIn
import java.io.File
import java.time.Duration

/** One walk a tab: from MainActivity's start through sign-in to the tab and one of its controls. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class RadarAppTabsTest {
    /**
     * The folder passed to every runOnDevice call here, relative to the working directory and
     * shared by all tests.
     */
    private val shots = File("target/screens/tabs")
    private lateinit var standIn: WebStandIn

    @Before
    fun start() {
        standIn = WebStandIn.start()
        // Without this, a user signed in by an earlier test could remain, and the Sign in with
        // Google tap in the next test would find no button.
        Firebase.auth.signOut()
    }

    /**
     * JUnit runs this after each test, whether it passed or failed, so each WebStandIn started in
     * start is stopped.
     */
    @After
    fun stop() = standIn.stop()

    /**
     * The opening most tests share. Launching without extras and waiting for the radar title means
     * the later steps run on the signed-in main screen.
     */
    private fun DeviceLauncher.signIn() {
        launch(MainActivity::class.java)
        tap("Sign in with Google")
        waitFor("Memecoin Radar")
    }

    @Test
    fun radarSearchNarrowsTheFeed() = runOnDevice(shots) {
        signIn()
        // The feed must have loaded BONK first, or the absence check below would pass even if
        // search did nothing.
        waitFor("BONK")
        type("Search tokens", "dogwifhat")
        waitFor("WIF •")
        // Fails if any node still holds text containing BONK • after WIF has shown.
        ui.onNodeWithText("BONK •", substring = true).assertDoesNotExist()
    }

    /** The first number [pattern] captures in a shown text that contains [text]. */
    private fun DeviceLauncher.number(text: String, pattern: Regex): Double =
        ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
            .firstNotNullOf { pattern.find(it.text)?.groupValues?.get(1)?.toDouble() }

    @Test
    fun allowedNotificationsShowTheFeedsSpike() = runOnDevice(shots) {
        signIn()   // the launcher taps Allow on the permission MainActivity asks for
        waitForNotification("MOONCAT spike")
    }

    @Test
    fun radarSwitchTurnsByItsLabel() = runOnDevice(shots) {
        signIn()
        tap("Moving up")
        // isToggleable keeps out a plain text node with the same label, so this proves that
        // tapping the label text turned the switch itself.
        ui.onNode(isToggleable() and hasText("Moving up")).assertIsOn()
    }

    @Test
    fun notificationsDestinationOpensItsTab() = runOnDevice(shots) {
        // Signs in by hand here, because signIn would launch again without this destination extra.
        launch(MainActivity::class.java, mapOf(NotificationHelper.EXTRA_OPEN_DESTINATION to NotificationHelper.DEST_TRADE_BOT))
        tap("Sign in with Google")
        // No tab is tapped, so only the extra can have opened the trade bot tab.
        waitFor("Pro Day Trader")
    }

    @Test
    fun tradeBotDevWalletGeneratesAndAnEmptySendSaysWhy() = runOnDevice(shots) {
        signIn()
        tap("Trade Bot")
        tap("Generate wallet")
        waitFor("BSC 0x")
        // Reset, then an address with no amount, so Send SOL has to refuse and explain why.
        tap("Reset transfer")
        type("Send to address", "BUsa2y1WXjJQ7YFydRUgLmvB1SZHiCrj6ABegbDLuUu4")
        tap("Send SOL")
        waitFor("Enter a SOL amount greater than 0.")
    }

    @Test
    fun devDeployBotSearchesLaunchesWhatTheDevBuySaysAndShowsDeployerKeys() = runOnDevice(shots) {
        signIn()
        tap("Trade Bot")
        tap("Dev Deploy Bot")
        type("Bot omni-search", "FROG")
        waitFor("FROGGY •")
        // The amount is read from the screen after one step up rather than assumed, so the test
        // does not depend on the starting dev buy.
        tap("Dev buy +0.01")
        val devBuy = number("Dev buy", Regex("Dev buy ([0-9.]+) SOL"))
        type("Guru or theme", "space cats")
        tap("Launch & trade")
        waitFor("Simulated launch")
        // The launch message must repeat the dev buy shown before launch. The 0.001 SOL tolerance
        // absorbs decimal formatting.
        assertEquals(devBuy, number("Simulated launch", Regex("with ([0-9.]+) SOL dev buy")), 0.001)
        tap("Keys & Seed")
        waitFor("deployer wallet")
        waitFor("Seed:")
    }

    @Test
    fun solPerpsOpensAPaperLong() = runOnDevice(shots) {
        signIn()
        tap("SOL Perps")
        waitFor("Hyperliquid")
        tap("Open LONG")
        waitFor("Opened LONG")
    }

    @Test
    fun solPerpsWalletCopiesItsPrivateKeyAsSensitiveAndClearsIt() = runOnDevice(shots) {
        signIn()
        tap("SOL Perps")
        waitFor("Refresh perps")
        tap("Generate wallet")
        waitFor("Export Keys")
        tap("Export Keys")
        waitFor("Private key (base58)")
        tap("Copy private key")
        waitFor("Private key copied")
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)!!
        // The !! make the test fail if the clip has no description or no extras, as well as when
        // the flag is false.
        assertTrue(clipboard.primaryClipDescription!!.extras!!.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE))
        // Runs every task posted on the main looper within the next 61 seconds, so a delayed clear
        // of the clipboard has happened before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertFalse(clipboard.hasPrimaryClip())
    }

    @Test
    fun studioGeneratesTickerIdeas() = runOnDevice(shots) {
        signIn()
        tap("Studio")
        type("Theme or trend", "frogs")
        tap("Generate tickers")
        waitFor("Save idea")
    }

    @Test
    fun vaultShowsTheLastCrashAfterARestart() = runOnDevice(shots) {
        signIn()
        // An exception thrown on its own thread goes to that thread's uncaught-exception handler
        // rather than failing the test. join waits until it has been thrown.
        Thread({ throw IllegalStateException("chart renderer died") }, "crash-worker").apply { start(); join() }
        // Launching again stands for the restart after which the crash should show in Vault.
        launch(MainActivity::class.java)
        tap("Vault")
        // Scrolls the single scrollable node until the Last crash line is composed, before its
        // text is waited on.
        ui.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Last crash:", substring = true))
        waitFor("IllegalStateException: chart renderer died")
    }

    @Test
    fun vaultAppendsABugReport() = runOnDevice(shots) {
        signIn()
        tap("Vault")
        type("What went wrong?", "chart froze")
        tap("Append report")
        waitFor("chart froze")
    }
}
