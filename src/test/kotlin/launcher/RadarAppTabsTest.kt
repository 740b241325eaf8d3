package launcher

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import com.example.MainActivity
import com.example.core.NotificationHelper
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.WebStandIn
import java.io.File

/** One walk a tab: from MainActivity's start through sign-in to the tab and one of its controls. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class RadarAppTabsTest {
    private val shots = File("target/screens/tabs")
    private lateinit var standIn: WebStandIn

    @Before
    fun start() {
        standIn = WebStandIn.start()
        Firebase.auth.signOut()
    }

    @After
    fun stop() = standIn.stop()

    private fun DeviceLauncher.signIn() {
        launch(MainActivity::class.java)
        tap("Sign in with Google")
        waitFor("Memecoin Radar")
    }

    @Test
    fun radarSearchNarrowsTheFeed() = runOnDevice(shots) {
        signIn()
        waitFor("BONK")
        type("Search tokens", "dogwifhat")
        waitFor("WIF")
        ui.onNodeWithText("BONK", substring = true).assertDoesNotExist()
    }

    @Test
    fun allowedNotificationsShowTheFeedsSpike() = runOnDevice(shots) {
        signIn()   // the launcher taps Allow on the permission MainActivity asks for
        waitForNotification("MOONCAT spike")
    }

    @Test
    fun radarSwitchTurnsByItsLabel() = runOnDevice(shots) {
        signIn()
        tap("Moving up")
        ui.onNode(isToggleable() and hasText("Moving up")).assertIsOn()
    }

    @Test
    fun notificationsDestinationOpensItsTab() = runOnDevice(shots) {
        launch(MainActivity::class.java, mapOf(NotificationHelper.EXTRA_OPEN_DESTINATION to NotificationHelper.DEST_TRADE_BOT))
        tap("Sign in with Google")
        waitFor("Pro Day Trader")
    }

    @Test
    fun tradeBotDevWalletGenerates() = runOnDevice(shots) {
        signIn()
        tap("Trade Bot")
        tap("Generate wallet")
        waitFor("BSC 0x")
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
        Thread({ throw IllegalStateException("chart renderer died") }, "crash-worker").apply { start(); join() }
        launch(MainActivity::class.java)
        tap("Vault")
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
