/*
 * Robolectric tests that drive MoonPulseViewModel through the calls its screens make, then poll
 * its state flows until the expected result appears. Each test gets a fresh WebStandIn, started in
 * start and stopped in stop, and the view model reads market, price and chain data from it.
 * liveModel restarts it on an edited copy of its JSON data and imports a funded wallet, so live
 * trades, safety checks, recovery and launches run against known balances. The effects are read
 * both from the view model's flows and from WebStandIn's own balance records. Some state, such as
 * the paper portfolio, outlives a single view model.
 */
package com.example.ui.viewmodel

import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.example.core.BotDiagnosticsManager
import com.example.data.model.BotExecutionMode
import com.example.data.model.BotLaunchOverrides
import com.example.data.model.GeneratedTickerConcept
import com.example.data.model.MemecoinMarketItem
import com.example.data.model.PaperTrade
import com.example.data.wallet.SolanaCrypto
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.WebStandIn

/** Drives the view model as the screens do, with the web stand-in answering the market and chain calls. */
@RunWith(RobolectricTestRunner::class)
class MoonPulseViewModelTest {
    private lateinit var standIn: WebStandIn
    /**
     * Holds the view model the test made last, so stop can close it; newVm sets it.
     */
    private var vm: MoonPulseViewModel? = null
    private val app: Context get() = RuntimeEnvironment.getApplication()

    @Before fun start() { standIn = WebStandIn.start(null) }

    /**
     * Closes the view model, signs out of Firebase so a sign-in made by the ticker or start tests
     * does not carry into the next test, then stops WebStandIn.
     */
    @After fun stop() {
        vm?.close()
        FirebaseAuth.getInstance().signOut()
        standIn.stop()
    }

    /** Runs the main looper and waits until [cond] holds. */
    private fun waitUntil(what: String, timeoutMs: Long = 30_000, cond: () -> Boolean) {
        // Polls every 40 ms and idles queued main-looper work before each check so posted state
        // updates are applied. On timeout it fails with the goal, the first 160 characters of the
        // market state and the status banner's replayed values.
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(40)
        }
        throw AssertionError("timed out waiting for $what; market=${vm?.marketState?.value.toString().take(160)} banner=${vm?.statusBanner?.replayCache}")
    }

    private fun newVm() = MoonPulseViewModel(app).also { vm = it }

    /**
     * Empty whenever the market state is anything but Success, so callers can poll it while
     * loading.
     */
    private fun MoonPulseViewModel.feed(): List<MemecoinMarketItem> = (marketState.value as? MarketUiState.Success)?.items.orEmpty()

    private fun MoonPulseViewModel.loadedFeed(): List<MemecoinMarketItem> {
        // Two waits: first the raw feed must contain MOONCAT, then the radar list, a separate
        // flow, must be non-empty before any filter is exercised.
        refreshAll()
        waitUntil("the radar feed", 60_000) { feed().any { it.symbol == "MOONCAT" } }
        waitUntil("the radar list") { radarData.value.displayItems.isNotEmpty() }
        return feed()
    }

    @Test fun radarRefreshShowsTokensAndFiltersByChainAndSearch() {
        val model = newVm()
        val feed = model.loadedFeed()
        assertTrue(feed.map { it.symbol }.containsAll(listOf("MOONCAT", "FROGGY")))
        assertTrue(feed.any { it.chainId == "bsc" })

        model.setChainFilter("bsc")
        // Each filter change is checked through the radar list, not the raw feed; switching back
        // to "all" must show more than one chain again.
        waitUntil("bsc only") { radarData(model).let { it.isNotEmpty() && it.all { i -> i.chainId == "bsc" } } }
        model.setChainFilter("all")
        waitUntil("all chains again") { radarData(model).map { it.chainId }.toSet().size > 1 }

        // A symbol search narrows the list to exactly FROGGY; an empty query brings back more than
        // one item.
        model.onSearchQueryChanged("FROGGY")
        waitUntil("search results") { radarData(model).map { it.symbol } == listOf("FROGGY") }
        model.onSearchQueryChanged("")
        waitUntil("feed after clearing the search") { radarData(model).size > 1 }
    }

    private fun radarData(model: MoonPulseViewModel) = model.radarData.value.displayItems

    @Test fun blacklistRemovesTokenFromFeedAndUnblacklistBringsItBack() {
        val model = newVm()
        val mooncat = model.loadedFeed().first { it.symbol == "MOONCAT" }
        // Blacklisting stores the lowercased token address among the banned addresses and adds a
        // dev profile, matched here case-insensitively, while the radar list drops only that
        // token.
        model.blacklistToken(mooncat)
        waitUntil("MOONCAT gone") { radarData(model).isNotEmpty() && radarData(model).none { it.symbol == "MOONCAT" } }
        assertTrue(mooncat.tokenAddress.lowercase() in model.bannedTwoLossAddresses.value)
        assertTrue(model.blacklistedDevProfiles.value.any { it.tokenAddress.equals(mooncat.tokenAddress, ignoreCase = true) })

        // Unblacklisting takes the lowercased address, the same form stored when banning.
        model.unblacklistToken(mooncat.tokenAddress.lowercase())
        waitUntil("MOONCAT back") { radarData(model).any { it.symbol == "MOONCAT" } }
        assertTrue(model.blacklistedDevProfiles.value.none { it.tokenAddress.equals(mooncat.tokenAddress, ignoreCase = true) })
    }

    @Test fun radarPaperTradeOpensSellsPartlyAndCloses() {
        val model = newVm()
        // The portfolio outlives the view model, so it is cleared first; otherwise single() below
        // could see earlier trades.
        model.resetRadarPaperTrades()
        val froggy = model.loadedFeed().first { it.symbol == "FROGGY" }
        // The entry price is taken from the item's current priceUsd, as the next assertion checks.
        model.openRadarPaperTrade(froggy, 50.0, 8.0, 25.0)
        val opened = model.radarPaperTrades.value.single()
        assertEquals(PaperTrade.STATUS_OPEN, opened.status)
        assertEquals(froggy.priceUsd, opened.entryPriceUsd, 1e-12)

        // Selling 50.0 at 10% above entry leaves remainingFraction at 0.5 and more than 20 USD
        // realized. The updated trade replaces the old one in the list, since single() still
        // holds.
        model.sellRadarPaperTradePartial(opened, 50.0, froggy.priceUsd * 1.1)
        val half = model.radarPaperTrades.value.single()
        assertEquals(0.5, half.remainingFraction, 1e-9)
        assertTrue(half.realizedUsd > 20.0)

        // Closing the rest at 20% above entry marks the trade closed with a positive pnl; a null
        // pnl counts as 0 and fails.
        model.closeRadarPaperTrade(half, froggy.priceUsd * 1.2)
        val closed = model.radarPaperTrades.value.single()
        assertEquals(PaperTrade.STATUS_CLOSED, closed.status)
        assertTrue((closed.pnl ?: 0.0) > 0.0)

        // The portfolio is kept in the vault: a new view model reads it back.
        model.close(); vm = null
        val again = newVm()
        assertEquals(closed.id, again.radarPaperTrades.value.single().id)
    }

    @Test fun dayTraderSimulationBuyAndSellAllUpdatesStats() {
        val model = newVm()
        model.loadedFeed()
        // A new view model starts in SIMULATION_CURVE mode, so the buy below is simulated and the
        // position carries that mode.
        assertEquals(BotExecutionMode.SIMULATION_CURVE, model.botExecutionMode.value)
        // Stats may already hold closed trades, so the final check counts up from this value, not
        // from zero.
        val closedBefore = model.dayTraderStats.value.totalClosed
        model.setDayTradeTokenQuery("FROGGY")
        // Setting the token query and forcing a dex refresh is what prompts the day trader to open
        // a FROGGY position; the test waits for an open one.
        model.triggerDayTraderDexRefresh()
        waitUntil("a simulated FROGGY buy") { model.dayTradePositions.value.any { it.symbol == "FROGGY" && !it.isClosed } }
        val pos = model.dayTradePositions.value.first { it.symbol == "FROGGY" && !it.isClosed }
        assertEquals(BotExecutionMode.SIMULATION_CURVE, pos.mode)

        // Pulses FROGGY by 6.0 and waits until the tracked position reprices above its entry.
        model.pulseDayTradeMarketMove("FROGGY", 6.0)
        waitUntil("the market move") { model.dayTradePositions.value.first { it.id == pos.id }.currentPriceUsd > pos.entryPriceUsd }

        // This sell passes the symbol while the live tests pass pos.id; here the same position
        // must close and the closed count rise by exactly one.
        model.sellAllDayTradePosition("FROGGY")
        waitUntil("the position closed") { model.dayTradePositions.value.first { it.id == pos.id }.isClosed }
        waitUntil("the stats") { model.dayTraderStats.value.totalClosed == closedBefore + 1 }
    }

    @Test fun devWalletGenerateImportRevealHide() {
        val model = newVm()
        // A wallet appears without any call, so one is set up when the view model starts.
        waitUntil("a wallet") { model.devWalletState.value.walletInfo != null }
        model.revealDevWalletSecrets()
        waitUntil("the secrets") { model.devWalletState.value.secrets != null }
        val first = model.devWalletState.value.secrets!!
        assertEquals(12, first.mnemonicWords.size)
        // Hiding clears the secrets at once, so no wait comes before the null check.
        model.hideDevWalletSecrets()
        assertNull(model.devWalletState.value.secrets)

        model.generateFreshDevWallet()
        // A fresh wallet has a new public address; importing the first wallet's mnemonic must
        // restore the first address, and its revealed secrets must match it.
        waitUntil("a new wallet") { model.devWalletState.value.walletInfo?.publicAddress != first.publicAddress }
        assertNotEquals(first.publicAddress, model.devWalletState.value.walletInfo!!.publicAddress)

        model.importDevWalletInput(first.mnemonicPhrase)
        waitUntil("the imported wallet") { model.devWalletState.value.walletInfo?.publicAddress == first.publicAddress }
        model.revealDevWalletSecrets()
        waitUntil("the imported secrets") { model.devWalletState.value.secrets?.publicAddress == first.publicAddress }
        model.hideDevWalletSecrets()
        assertNull(model.devWalletState.value.secrets)

        // Sends each under the per-send cap stop at the daily cap.
        com.example.data.security.SecurityVaultManager(app).apply { updateSpendLimits(1.0, 1.5, false); recordOutgoingSolSpent(1.0) }
        model.sendSolFromDevWallet(LIVE_WALLET, 0.8)
        // The error is read right after the call with no wait, so the cap check sets transferError
        // before returning; the error text doubles as the assertion message.
        assertTrue(model.devWalletState.value.transferError.orEmpty(), model.devWalletState.value.transferError.orEmpty().contains("1.50 SOL daily cap"))
    }

    @Test fun tickerIdeaSaveAndDelete() {
        // Signs in before the view model is built, and assertNotNull confirms a user exists before
        // any Firestore write.
        runBlocking { FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("google-id-token-mpvm", null)).await() }
        assertNotNull(FirebaseAuth.getInstance().currentUser)
        val model = newVm()
        val concept = GeneratedTickerConcept("MOONPIE", "Moon Pie", "Solana", 88, "Pie day", "Pie to the moon", "Launch at noon")
        model.saveTickerIdea(concept)
        waitUntil("the saved idea") { (model.tickerIdeas.value as? FirestoreState.Success)?.data?.any { it.ticker == "MOONPIE" } == true }
        // The stored id is read back from the loaded list, because delete takes that id rather
        // than the ticker.
        val id = (model.tickerIdeas.value as FirestoreState.Success).data.first { it.ticker == "MOONPIE" }.id
        model.deleteTickerIdea(id)
        waitUntil("the idea deleted") { (model.tickerIdeas.value as? FirestoreState.Success)?.data?.none { it.ticker == "MOONPIE" } == true }
    }

    @Test fun startLoadsPulseSolPriceAndTicksAndWatchlistRemoveTakesTheTokenOff() {
        runBlocking { FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("google-id-token-mpvm", null)).await() }
        val model = newVm()
        // No refreshAll: the start loads what the Radar, the token sheet and the diagnostics show.
        waitUntil("the social pulse", 60_000) { (model.socialState.value as? SocialPulseUiState.Success)?.items?.isNotEmpty() == true }
        // Waits until the price passes 1.0, then checks it equals 142.5 within 0.5.
        waitUntil("the SOL price") { model.solPriceUsd.value > 1.0 }
        assertEquals(142.5, model.solPriceUsd.value, 0.5)
        // The feed loop records its prices for the token sheet.
        waitUntil("the feed's ticks", 60_000) {
            // The tick history is keyed by the lowercased token address, and its newest entry must
            // equal WIF's current feed price.
            model.feed().any { it.symbol == "WIF" && it.priceUsd > 0.0 && model.liveTickHistory.value[it.tokenAddress.lowercase()]?.last() == it.priceUsd }
        }
        val wif = model.feed().first { it.symbol == "WIF" }

        model.addToWatchlist(wif)
        waitUntil("WIF watched") { (model.watchlist.value as? FirestoreState.Success)?.data?.any { it.symbol == "WIF" } == true }
        // Removal by address must clear the entry that addToWatchlist stored from the full item.
        model.removeFromWatchlist(wif.tokenAddress)  // the Vault card hands over the token address
        waitUntil("WIF removed") { (model.watchlist.value as? FirestoreState.Success)?.data?.none { it.symbol == "WIF" } == true }
    }

    /** A live-mode view model on the "abandon … about" test wallet, funded with 2 SOL in the sample data as [edit] changes it. */
    private fun liveModel(edit: (org.json.JSONObject) -> Unit = {}): MoonPulseViewModel {
        // Starts from the default data text, gives the wallet 2 SOL and no tokens, then applies
        // the caller's edits. WebStandIn is restarted on a temp file before newVm, so the model
        // only ever sees the edited data.
        val data = org.json.JSONObject(WebStandIn.dataText(null))
        data.getJSONObject("wallets").put(LIVE_WALLET, org.json.JSONObject().put("sol", 2.0).put("tokens", org.json.JSONObject()))
        edit(data)
        val file = java.io.File.createTempFile("mpvm-live", ".json").apply { writeText(data.toString()); deleteOnExit() }
        standIn.stop()
        standIn = WebStandIn.start(file)

        val model = newVm()
        // The imported phrase must resolve to LIVE_WALLET; live mode is set last, after the wallet
        // and the feed are ready.
        model.importDevWalletInput(LIVE_PHRASE)
        waitUntil("the funded wallet") { model.devWalletState.value.walletInfo?.publicAddress == LIVE_WALLET }
        model.loadedFeed()
        model.setBotExecutionMode(BotExecutionMode.PUMP_PORTAL_LIVE)
        return model
    }

    @Test fun dayTraderLiveBuyAndSellGoThroughTheChain() {
        val model = liveModel()
        model.setDayTradeTokenQuery("FROGGY")
        model.triggerDayTraderDexRefresh()
        // The wait also ends on an error notice, so a failed buy fails quickly at assertNull with
        // the notice shown instead of timing out.
        waitUntil("a live FROGGY buy") {
            model.dayTradePositions.value.any { it.symbol == "FROGGY" && it.mode == BotExecutionMode.PUMP_PORTAL_LIVE && !it.isClosed } ||
                model.dayTradeErrorNotice.value != null
        }
        assertNull(model.dayTradeErrorNotice.value)
        val pos = model.dayTradePositions.value.first { it.symbol == "FROGGY" && it.mode == BotExecutionMode.PUMP_PORTAL_LIVE }
        // A live position carries the buy's transaction signature, and after the sell an exit
        // signature as well.
        assertNotNull(pos.txSignature)

        model.sellAllDayTradePosition(pos.id)
        waitUntil("the live sell") { model.dayTradePositions.value.first { it.id == pos.id }.isClosed || model.dayTradeErrorNotice.value != null }
        assertNull(model.dayTradeErrorNotice.value)
        assertNotNull(model.dayTradePositions.value.first { it.id == pos.id }.exitTxSignature)
    }

    @Test fun dayTraderLiveBuyOfARuggedTokenIsStoppedWithTheChecksReason() {
        // Sets MOONCAT's risk block to rugged in the data, so the pre-buy check must refuse it.
        val model = liveModel { data ->
            val tokens = data.getJSONArray("tokens")
            (0 until tokens.length()).map { tokens.getJSONObject(it) }.first { it.getString("symbol") == "MOONCAT" }
                .put("risk", org.json.JSONObject().put("rugged", true))
        }
        model.setDayTradeTokenQuery("MOONCAT")
        model.triggerDayTraderDexRefresh()
        waitUntil("the stopped buy") { model.dayTradeErrorNotice.value != null }
        assertEquals("Live buy of MOONCAT stopped: RugCheck: Confirmed RUGGED token/dev!", model.dayTradeErrorNotice.value)
        assertTrue(model.dayTradePositions.value.none { it.symbol == "MOONCAT" })
        // The full 2.0 SOL funded by liveModel is still there, so nothing was spent on the refused
        // buy.
        assertEquals(standin.atomic(2.0, 9), standIn.data.nativeBalance("solana", LIVE_WALLET))
        // The supervisor panel reads its errors from the day trader's diagnostic channel.
        val logged = com.example.core.BotDiagnosticsManager.getDayTraderChannel().snapshotErrorsOnly().first()
        assertEquals(com.example.core.BotLogSeverity.ERROR, logged.severity)
        assertEquals(model.dayTradeErrorNotice.value, logged.message)
    }

    @Test fun dayTraderLiveBscBuyBridgesSolAndSellsBackToSol() {
        // Funds the EVM address with 0.01 BNB alongside the 2 SOL that liveModel provides.
        val model = liveModel { data -> data.getJSONObject("wallets").put(LIVE_EVM, org.json.JSONObject().put("bnb", 0.01)) }
        model.setDayTradeTokenQuery("PANDAX")
        model.triggerDayTraderDexRefresh()
        waitUntil("a live PANDAX buy") { model.dayTradePositions.value.any { it.symbol == "PANDAX" } || model.dayTradeErrorNotice.value != null }
        assertNull(model.dayTradeErrorNotice.value)
        val pos = model.dayTradePositions.value.first { it.symbol == "PANDAX" }
        assertEquals(BotExecutionMode.PUMP_PORTAL_LIVE, pos.mode)
        // The SOL balance falls by more than 90% of the position's investedSol, the token lands at
        // the EVM address, and tokenAmount equals that balance read with 18 decimals.
        assertTrue(standIn.data.nativeBalance("solana", LIVE_WALLET) < standin.atomic(2.0 - pos.investedSol * 0.9, 9))
        assertTrue(standIn.data.tokenBalance("bsc", LIVE_EVM, PANDAX) > java.math.BigInteger.ZERO)
        assertEquals(standin.ui(standIn.data.tokenBalance("bsc", LIVE_EVM, PANDAX), 18), pos.tokenAmount, 1e-9)

        model.sellAllDayTradePosition(pos.id)
        waitUntil("the live sell") { model.dayTradePositions.value.first { it.id == pos.id }.isClosed || model.dayTradeErrorNotice.value != null }
        assertNull(model.dayTradeErrorNotice.value)
        // A full sell leaves no PANDAX at the EVM address.
        assertEquals(java.math.BigInteger.ZERO, standIn.data.tokenBalance("bsc", LIVE_EVM, PANDAX))
    }

    /** A live BSC day-trade buy of PANDAX with the data's [risk] flag set, run until the buy is stopped. */
    private fun stoppedLiveBscBuy(risk: String): MoonPulseViewModel {
        // Sets the named risk flag on PANDAX and funds the EVM address exactly as the successful
        // BSC test does, so only the flag differs.
        val model = liveModel { data ->
            val tokens = data.getJSONArray("tokens")
            (0 until tokens.length()).map { tokens.getJSONObject(it) }.first { it.getString("symbol") == "PANDAX" }
                .put("risk", org.json.JSONObject().put(risk, true))
            data.getJSONObject("wallets").put(LIVE_EVM, org.json.JSONObject().put("bnb", 0.01))
        }
        model.setDayTradeTokenQuery("PANDAX")
        model.triggerDayTraderDexRefresh()
        waitUntil("the stopped buy") { model.dayTradeErrorNotice.value != null }
        return model
    }

    @Test fun dayTraderLiveBscBuyOfAHoneypotIsStoppedBySafetyCheck() {
        val model = stoppedLiveBscBuy("honeypot")
        assertTrue(model.dayTradeErrorNotice.value!!, model.dayTradeErrorNotice.value!!.startsWith("Live buy of PANDAX stopped: "))
        assertTrue(model.dayTradePositions.value.none { it.symbol == "PANDAX" })
        // Nothing was bought, so the EVM address holds no PANDAX.
        assertEquals(java.math.BigInteger.ZERO, standIn.data.tokenBalance("bsc", LIVE_EVM, PANDAX))
    }

    @Test fun dayTraderLiveBscBuyOfAnUnsellableTokenIsStoppedBySellBackProbe() {
        val model = stoppedLiveBscBuy("unsellable")
        assertTrue(model.dayTradeErrorNotice.value!!, model.dayTradeErrorNotice.value!!.startsWith("Live buy of PANDAX stopped: Trapped-Funds Block on BSC"))
        // The notice names the trapped-funds block, and the SOL balance is still the funded 2.0.
        assertEquals(standin.atomic(2.0, 9), standIn.data.nativeBalance("solana", LIVE_WALLET))
    }

    @Test fun emergencyRecoveryReportsEachStep() {
        // Seeds the Solana wallet with 0.2 of the first listed token and a zero balance of the
        // second, and the EVM wallet with 0.05 BNB and 5000 PANDAX, so each recovery step has
        // exactly one item to act on.
        val model = liveModel { data ->
            data.getJSONObject("wallets")
                .put(LIVE_WALLET, org.json.JSONObject("""{"sol":2.0,"tokens":{"So11111111111111111111111111111111111111112":0.2,"DezXAZ8z7PnrnRJjz3wXBoRgixCa6xjnB7YaB1pPB263":0}}"""))
                .put(LIVE_EVM, org.json.JSONObject("""{"bnb":0.05,"tokens":{"0xd089328f053bf8f7c86482f8c85fbd7cfff441a6":5000}}"""))
        }
        model.executeEmergencyCrossChainAndRentRecovery()
        // Recovery spans several chain round trips, so the wait runs to 90 s and ends once a
        // summary appears.
        waitUntil("the recovery report", 90_000) { model.emergencyRecovery.value.summary != null }
        val summary = model.emergencyRecovery.value.summary!!
        // The summary must report one unwrapped account worth 0.2020 SOL, one closed empty account
        // and one BSC sale out of one token.
        listOf("unwrapped 1 wSOL account(s) (0.2020 SOL)", "closed 1 empty token account(s)", "BSC sold 1 of 1 token(s)").forEach {
            assertTrue(summary, it in summary)
        }
    }

    @Test fun liveLaunchNeedsTheKeyThenDeploysThroughPumpPortalAndKeepsTheMoonbag() {
        // The key trades for the test wallet; the data's SPACE is the coin a SPACE launch makes, at twice the entry market cap.
        val model = liveModel { data ->
            data.getJSONObject("wallets").getJSONObject(LIVE_WALLET).put("pumpPortalKey", "pp-test-key")
            data.getJSONArray("tokens").put(org.json.JSONObject("""{"chain":"solana","address":"$SPACE","symbol":"SPACE","priceUsd":0.000009,"liquidityUsd":20000,"marketCap":9000,"launch":true}"""))
        }
        // Errors are cleared first, so the checks below see only this test's LAUNCH and SELL
        // errors.
        val channel = BotDiagnosticsManager.getDevDeployChannel().apply { clearErrors() }
        // An empty key must stop the launch with a LAUNCH-tagged error and leave no deployment.
        model.setPumpPortalApiKey("")
        model.launchAutomatedCoinAndTrade("space cats", BotLaunchOverrides())
        waitUntil("the launch error", 60_000) { channel.snapshotErrorsOnly().any { it.tag == "LAUNCH" } }
        assertTrue("no PumpPortal API key saved" in channel.snapshotErrorsOnly().first().message)
        assertTrue(model.botDeployments.value.isEmpty())

        model.setPumpPortalApiKey("pp-test-key")
        // The staged draft is cleared before the retry, and the custom ticker SPACE matches the
        // coin listed in the data.
        model.clearStagedBotDraft()
        model.launchAutomatedCoinAndTrade("space cats", BotLaunchOverrides(customTicker = "SPACE"))
        waitUntil("the live deployment", 60_000) { model.botDeployments.value.isNotEmpty() }
        val dep = model.botDeployments.value.single()
        assertEquals(SPACE, dep.mintAddress)
        // The signature is base58 and must decode to 64 bytes, the length of a Solana transaction
        // signature.
        assertEquals(64, SolanaCrypto.decodeBase58(dep.txSignature!!).size)
        assertTrue(dep.ipfsUri!!.startsWith("https://ipfs.io/ipfs/"))
        val launched = standIn.data.tokenBalance("solana", LIVE_WALLET, SPACE)
        assertTrue(launched > java.math.BigInteger.ZERO)

        // The data's market cap reaches the deployment: +100% fires TP1, which sells 40% on PumpPortal.
        // The bot loop ticks on the main looper's clock.
        waitUntil("TP1 on the data's market cap", 30_000) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3)); model.botDeployments.value.single().tp1Triggered }
        assertEquals(9000.0, model.botDeployments.value.single().currentMarketCapUsd, 1e-6)
        assertEquals(0.60, standIn.data.tokenBalance("solana", LIVE_WALLET, SPACE).toDouble() / launched.toDouble(), 1e-6)
        // Bank & Keep Moonbag sells the rest above the 10% moonbag.
        model.sellBotDownToMoonbag(dep.id)
        waitUntil("the bank") { model.botDeployments.value.single().moonbagLocked }
        val left = standIn.data.tokenBalance("solana", LIVE_WALLET, SPACE).toDouble() / launched.toDouble()
        // About 10% of the launched tokens stays (within 0.005), the position remains open, and no
        // SELL-tagged error was logged.
        assertEquals(0.10, left, 0.005)
        assertFalse(model.botDeployments.value.single().isPositionClosed)
        assertTrue(channel.snapshotErrorsOnly().none { it.tag == "SELL" })
    }

    /**
     * liveModel waits for the phrase to import as LIVE_WALLET, the BSC tests fund and read
     * LIVE_EVM, and the data's token addresses for PANDAX and SPACE must match these constants.
     */
    private companion object {
        const val LIVE_PHRASE = "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about"
        const val LIVE_WALLET = "HAgk14JpMQLgt6rVgv7cBQFJWFto5Dqxi472uT3DKpqk"
        const val LIVE_EVM = "0x9858EfFD232B4033E47d90003D41EC34EcaEda94"
        const val PANDAX = "0xd089328f053bf8f7c86482f8c85fbd7cfff441a6"
        const val SPACE = "5paceCatsLaunchMint1111111111111111111111111"
    }
}
