/*
 * Renders ActiveBotDeploymentCard for one simulated deployment inside MoonPulseTheme and a
 * scrolling Column. It checks that the card and its market-cap chart are displayed. Tapping pump,
 * dip, pause, keep-moonbag and sell-all must fire the matching callbacks in tap order. Each
 * callback appends a fixed word to a list that is compared at the end.
 */
package com.example.ui.screens

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.Modifier
import com.example.data.model.ActiveBotDeployment
import com.example.data.model.BotExecutionMode
import com.example.data.model.BotLaunchPackage
import com.example.data.model.BotLifecyclePhase
import com.example.data.model.BotStrategyConfig
import com.example.ui.theme.MoonPulseTheme
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ActiveBotDeploymentCardTest {

    /**
     * The dollar sign in the ticker is escaped; otherwise Kotlin would read $ORBIT as a string
     * template.
     */
    private val pkg = BotLaunchPackage(
        ticker = "\$ORBIT",
        name = "Orbit Cat",
        narrativeThesis = "Cats in orbit",
        tokenDescription = "The first cat in orbit",
        xHandle = "@orbitcat",
        xLaunchPost = "Orbit Cat is live",
        xThreadReply = "CA below",
        xComposeUrl = "https://x.com/intent/tweet?text=orbit",
        telegramUrl = "https://t.me/orbitcat",
        telegramRaidMsg = "Raid!",
        websiteUrl = "https://orbitcat.example",
        imagePrompt = "a cat in orbit",
        originalityProof = "no other ORBIT on the DEXs"
    )

    /**
     * Entry market cap is 30,000 USD and current is 54,000, a 1.8x move below the 61,000 peak. The
     * history runs 30,000, 38,000, 61,000, 54,000, so it touches the peak and ends at the current
     * value. Of 1,000,000 tokens, 800,000 remain and 100,000 are counted as moonbag.
     */
    private val deployment = ActiveBotDeployment(
        id = "dep-1",
        mode = BotExecutionMode.SIMULATION_CURVE,
        phase = BotLifecyclePhase.ACTIVE_MONITORING,
        launchPackage = pkg,
        config = BotStrategyConfig(),
        mintAddress = "OrbitMint1111111111111111111111111111111pump",
        deployerAddress = "DevWallet11111111111111111111111111111111",
        investedSol = 0.5,
        initialTokenBalance = 1_000_000.0,
        remainingTokenBalance = 800_000.0,
        moonbagTokenBalance = 100_000.0,
        entryMarketCapUsd = 30_000.0,
        currentMarketCapUsd = 54_000.0,
        peakMarketCapUsd = 61_000.0,
        marketCapHistoryUsd = listOf(30_000.0, 38_000.0, 61_000.0, 54_000.0)
    )

    @Test
    fun showsTheDeploymentAndItsControlsCallBack() = runComposeUiTest {
        val calls = mutableListOf<String>()
        val context = RuntimeEnvironment.getApplication()
        val view = android.widget.FrameLayout(context)
        // An application context and a plain FrameLayout are provided as LocalContext and
        // LocalView, so anything in the card that reads them gets Robolectric-backed Android
        // objects.
        setContent {
            CompositionLocalProvider(LocalContext provides context, LocalView provides view) {
                MoonPulseTheme {
                    // performScrollTo needs a scrollable ancestor, so the card sits in a
                    // vertically scrolling Column. Without it, controls below the visible area
                    // could not be reached.
                    Column(Modifier.verticalScroll(rememberScrollState())) {
                        ActiveBotDeploymentCard(
                            deployment = deployment,
                            solPriceUsd = 150.0,
                            onSimulatePump = { calls += "pump" },
                            onSimulateDip = { calls += "dip" },
                            onTogglePause = { calls += "pause" },
                            onSellToMoonbag = { calls += "moonbag" },
                            onCloseAll = { calls += "close" },
                            onRegenLogo = { calls += "logo" },
                            onDismiss = { calls += "dismiss" }
                        )
                    }
                }
            }
        }
        waitForIdle()

        onNodeWithTag("bot_deployment_card_orbit").assertIsDisplayed()
        onNodeWithTag("bot_mc_chart_canvas").performScrollTo().assertIsDisplayed()
        onNodeWithTag("bot_sim_pump").performScrollTo().performClick()
        onNodeWithTag("bot_sim_dip").performScrollTo().performClick()
        // The pause control is found by its label rather than a tag, so changing that text breaks
        // the test.
        onNodeWithText("Pause").performScrollTo().performClick()
        onNodeWithTag("bot_bank_keep_moonbag").performScrollTo().performClick()
        onNodeWithTag("bot_sell_all").performScrollTo().performClick()
        waitForIdle()
        // Only the five tapped callbacks may fire, in tap order. Logo regeneration and dismiss are
        // wired but never tapped, so their words would show that a tap reached the wrong callback.
        assertEquals(listOf("pump", "dip", "pause", "moonbag", "close"), calls)
    }
}
