/*
 * Renders TokenDetailBottomSheet for one Solana token with OHLCV candles, two live trades and an
 * open paper trade, then checks what is shown and what the callbacks receive. The first test
 * covers the header, timeframe buttons, trade tape, watchlist save and paper ticket defaults. The
 * second test supplies a UriHandler that records each URI and then throws, and checks that four
 * links are still attempted in turn. Both tests provide context and view locals and wait for idle
 * before asserting.
 */
package com.example.ui.screens

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import com.example.data.model.LivePoolTrade
import com.example.data.model.MemecoinMarketItem
import com.example.data.model.OhlcvCandle
import com.example.data.model.PaperTrade
import com.example.data.model.RiskTier
import com.example.data.model.SocialPulseItem
import com.example.data.model.TokenLiveChartActivity
import com.example.ui.theme.MoonPulseTheme
import com.example.ui.viewmodel.SentimentUiState
import com.example.ui.viewmodel.TokenActivityUiState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class TokenDetailBottomSheetTest {

    /**
     * One clock reading is shared by every fixture, so ages stay fixed relative to each other. The
     * pair was created 3 hours earlier, the trades 20 and 65 seconds earlier, and the paper trade
     * opened 125 seconds earlier.
     */
    private val now = System.currentTimeMillis()

    /**
     * priceUsd 0.00123 is what the header shows as $0.00123, and marketCapUsd 1,230,000 as MC
     * $1.23M. RiskTier.entries.first() takes whichever tier is declared first.
     */
    private val token = MemecoinMarketItem(
        id = "solana:PAIRabc",
        chainId = "solana",
        tokenAddress = "MintAbc123",
        pairAddress = "PAIRabc",
        dexId = "raydium",
        dexUrl = "https://dexscreener.com/solana/PAIRabc",
        symbol = "MOON",
        name = "Moon Cat",
        iconUrl = null,
        description = null,
        priceUsd = 0.00123,
        priceChange5m = 4.2,
        priceChange1h = 12.5,
        priceChange6h = -3.0,
        priceChange24h = 48.0,
        volume5m = 12_000.0,
        volume1h = 95_000.0,
        volume24h = 1_250_000.0,
        buys5m = 40,
        sells5m = 12,
        buys1h = 310,
        sells1h = 140,
        liquidityUsd = 180_000.0,
        fdvUsd = 1_230_000.0,
        marketCapUsd = 1_230_000.0,
        pairCreatedAtMs = now - 3 * 3_600_000L,
        isNewLaunch = false,
        boostActive = 0,
        socialLinks = listOf("https://x.com/mooncat"),
        buyPressureRatio = 2.2,
        spikeIntensityScore = 71,
        gemPotentialScore = 64,
        isSuddenSpike = true,
        riskTier = RiskTier.entries.first()
    )

    /**
     * Thirty 5-minute candles, oldest first, with the newest starting 300 seconds before now.
     * Candle i opens at 0.0010 + i × 0.00001, so the last (i = 29) opens at 0.00129. Each candle's
     * high is 4% above its open, its low 3% below and its close 1% above.
     */
    private val candles = (0 until 30).map { i ->
        val open = 0.0010 + i * 0.00001
        OhlcvCandle(
            timestampSec = now / 1000 - (30 - i) * 300L,
            open = open,
            high = open * 1.04,
            low = open * 0.97,
            close = open * 1.01,
            volumeUsd = 5_000.0 + i * 100
        )
    }

    /**
     * Token amounts equal USD value divided by price, for example 1,500 / 0.00123 ≈ 1,219,512. The
     * first trade's short wallet is looked for on the tape later.
     */
    private val trades = listOf(
        LivePoolTrade("t1", "buy", 1_500.0, 0.00123, 1_219_512.0, "7xKX…9fQp", now - 20_000L, "sig1"),
        LivePoolTrade("t2", "sell", 320.0, 0.00122, 262_295.0, "4mNb…Qa2c", now - 65_000L, "sig2")
    )

    /**
     * An entry of 0.00100 and 25 USD give the 25,000 tokens of tokenQuantity. At the current
     * 0.00123 the position is up 23%, just under its 0.00125 peak.
     */
    private val paperTrade = PaperTrade(
        id = "paper-1",
        chainId = "solana",
        tokenAddress = token.tokenAddress,
        symbol = token.symbol,
        name = token.name,
        entryPriceUsd = 0.00100,
        currentPriceUsd = 0.00123,
        peakPriceUsd = 0.00125,
        amountUsd = 25.0,
        tokenQuantity = 25_000.0,
        status = PaperTrade.STATUS_OPEN,
        priceHistoryUsd = listOf(0.00100, 0.00110, 0.00125, 0.00123),
        openedAtMs = now - 125_000L
    )

    @Test
    fun showsPriceChartControlsWatchAndPaperTradeButtons_andTimeframeTapCallsBack() = runComposeUiTest {
        // Each callback appends its arguments, so the asserts check both what was passed and how
        // many times.
        val timeframes = mutableListOf<Pair<String, Int>>()
        val watchlistAdds = mutableListOf<Double>()
        val paperOpens = mutableListOf<Triple<Double, Double, Double>>()

        val context = RuntimeEnvironment.getApplication()
        val view = android.widget.FrameLayout(context)
        setContent {
            CompositionLocalProvider(LocalContext provides context, LocalView provides view) {
              MoonPulseTheme {
                TokenDetailBottomSheet(
                    token = token,
                    liveTicks = listOf(0.00118, 0.00120, 0.00123),
                    tokenActivityState = TokenActivityUiState.Success(
                        TokenLiveChartActivity(candles = candles, trades = trades, isRealOhlcv = true, lastUpdatedMs = now)
                    ),
                    isWatchlisted = false,
                    sentimentState = SentimentUiState.Idle,
                    solPriceUsd = 150.0,
                    onTimeframeChanged = { tf, aggregate -> timeframes += tf to aggregate },
                    onDismiss = {},
                    onRunAiSentiment = {},
                    onAddWatchlist = { watchlistAdds += it },
                    onOpenPaperTrade = { usd, sl, tp -> paperOpens += Triple(usd, sl, tp) },
                    tokenPaperTrades = listOf(paperTrade)
                )
              }
            }
        }
        waitForIdle()

        // Header: name and the price (the sheet starts in market-cap quoting, whose price is USD).
        onNodeWithText("Moon Cat (MOON)").assertIsDisplayed()
        // The price text appears more than once, so the first match is taken; onNodeWithText fails
        // when several nodes match.
        onAllNodesWithText("$0.00123")[0].assertIsDisplayed()
        onNodeWithText("MC $1.23M").assertIsDisplayed()

        // Chart-timeframe controls: every timeframe of the chart is on screen.
        listOf("1m", "5m", "15m", "1h", "4h").forEach { label ->
            onNode(hasText(label) and hasClickAction() and hasTestTagPrefix("chart_timeframe_")).assertIsDisplayed()
        }
        // A tap on a timeframe calls back with its GeckoTerminal timeframe and aggregate.
        onNode(hasText("1h") and hasTestTagPrefix("chart_timeframe_")).performClick()
        onNode(hasText("15m") and hasTestTagPrefix("chart_timeframe_")).performClick()
        waitForIdle()
        // Only the two taps are recorded, in order: 1h maps to ("hour", 1) and 15m to ("minute",
        // 15).
        assertEquals(listOf("hour" to 1, "minute" to 15), timeframes)

        // The live trade tape shows the trades.
        onNodeWithTag("live_activity_tape_card").performScrollTo().assertIsDisplayed()
        onNodeWithText("7xKX…9fQp").assertExists()

        // Watch button: saves with the default alert threshold.
        onNodeWithTag("watchlist_save_button").performScrollTo().assertIsDisplayed()
        onNodeWithText("Save Watchlist").assertIsDisplayed()
        onNodeWithTag("watchlist_save_button").performClick()
        waitForIdle()
        // A single save tap passes one alert threshold of 15.0, the value the sheet uses when none
        // is chosen.
        assertEquals(listOf(15.0), watchlistAdds)

        // Paper trading: the open trade is listed, and the ticket button opens a new one.
        onNodeWithText("Active Open Positions (1)").performScrollTo().assertIsDisplayed()
        onNodeWithTag("radar_paper_start_button").performScrollTo().assertIsDisplayed()
        onNodeWithTag("radar_paper_start_button").performClick()
        waitForIdle()
        // With the ticket left untouched, one tap opens a paper trade of 25 USD with a stop loss
        // of 8 and a take profit of 25. The Triple follows the callback's (usd, sl, tp) order.
        assertEquals(listOf(Triple(25.0, 8.0, 25.0)), paperOpens)
        // substring = true matches the label even when it sits inside a longer text.
        assertTrue(onAllNodesWithText("Open Paper Ticket", substring = true).fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun aLinkNoAppCanOpenLeavesTheSheetOpen() = runComposeUiTest {
        val opened = mutableListOf<String>()
        // As Android's handler does when no installed app handles the URI.
        val noApp = object : UriHandler {
            override fun openUri(uri: String) {
                opened += uri
                throw android.content.ActivityNotFoundException("No Activity found to handle $uri")
            }
        }
        // Only nine arguments are given, so the item's region takes its constructor default.
        val headline = SocialPulseItem("n1", "Reddit", "MOON rips on the Moon Cat meme", "", "", 10, 2, now / 1000, false)
        val context = RuntimeEnvironment.getApplication()
        setContent {
            // Overriding LocalUriHandler routes every link the sheet opens through noApp.
            CompositionLocalProvider(LocalContext provides context, LocalView provides android.widget.FrameLayout(context), LocalUriHandler provides noApp) {
              MoonPulseTheme {
                TokenDetailBottomSheet(
                    token = token,
                    liveTicks = emptyList(),
                    tokenActivityState = TokenActivityUiState.Success(
                        TokenLiveChartActivity(candles = candles, trades = trades, isRealOhlcv = true, lastUpdatedMs = now)
                    ),
                    isWatchlisted = false,
                    sentimentState = SentimentUiState.Idle,
                    onTimeframeChanged = { _, _ -> },
                    onDismiss = {},
                    onRunAiSentiment = {},
                    onAddWatchlist = {},
                    onOpenPaperTrade = { _, _, _ -> },
                    socialItems = listOf(headline)
                )
              }
            }
        }
        waitForIdle()
        // Each click makes the handler throw ActivityNotFoundException. The later clicks can only
        // find and open their nodes if the sheet handles the exception and stays composed.
        onNodeWithText("View on GMGN").performScrollTo().performClick()
        onNodeWithText(headline.title).performScrollTo().performClick()
        onNodeWithTag("open_dexscreener_button").performScrollTo().performClick()
        onNodeWithText("https://x.com/mooncat").performScrollTo().performClick()
        waitForIdle()
        // URIs are recorded in click order. View on GMGN and the Dexscreener button both pass
        // token.dexUrl, the headline passes an empty string, and the social link passes its own
        // text.
        assertEquals(listOf(token.dexUrl, "", token.dexUrl, "https://x.com/mooncat"), opened)
    }

    /**
     * The matcher reads the node's TestTag semantics. A node without a tag gives null and so never
     * matches.
     */
    private fun hasTestTagPrefix(prefix: String) =
        androidx.compose.ui.test.SemanticsMatcher("test tag starts with $prefix") { node ->
            node.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.TestTag)?.startsWith(prefix) == true
        }
}
