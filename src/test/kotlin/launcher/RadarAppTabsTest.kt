package launcher

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import com.example.MainActivity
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
        waitFor("WIF •")
        ui.onNodeWithText("BONK •", substring = true).assertDoesNotExist()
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
    fun vaultAppendsABugReport() = runOnDevice(shots) {
        signIn()
        tap("Vault")
        type("What went wrong?", "chart froze")
        tap("Append report")
        waitFor("chart froze")
    }
}
