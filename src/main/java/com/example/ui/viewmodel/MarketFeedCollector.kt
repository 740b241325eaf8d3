/*
 * Handles each market feed batch. Text is reduced to printable ASCII off the main thread, and the
 * result is published at once. Translation starts in the background when the raw text needs it.
 * The cleaned list then drives the cohort profile, the watched Solana mint list and the view
 * model's feed-based checks, in a fixed sequence.
 */
package com.example.ui.viewmodel

import com.example.data.model.MemecoinMarketItem
import com.example.data.wallet.SolanaCrypto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlin.jvm.internal.Ref

/**
 * The BooleanRef is shared with the creator of this collector, so the creator can see whether any
 * batch has arrived.
 */
internal class MarketFeedCollector(
    private val viewModel: MoonPulseViewModel,
    private val scope: CoroutineScope,
    private val receivedAny: Ref.BooleanRef
) : FlowCollector<List<MemecoinMarketItem>> {
    override suspend fun emit(items: List<MemecoinMarketItem>) {
        // Set before any work that could throw, so an empty or failing batch still counts as
        // received.
        receivedAny.element = true
        val (cleanItems, cohort) = withContext(Dispatchers.Default) {
            val cleanedItems = items.map { item ->
                val cleanName = item.name.filter { it.code in 32..126 }.trim()
                val cleanSymbol = item.symbol.filter { it.code in 32..126 }.trim()
                // A blank symbol falls back to the first four address characters upper-cased, so
                // address "7xKq…" gives "7XKQ". A blank name becomes, for example, "SOLANA Token
                // (7xKq)".
                val symbolOut = cleanSymbol.ifBlank { item.tokenAddress.take(4).uppercase() }
                val nameOut = cleanName.ifBlank { "${item.chainId.uppercase()} Token (${item.tokenAddress.take(4)})" }
                item.copy(symbol = symbolOut, name = nameOut)
            }
            // The result is destructured into two parts: the list used from here on, and the
            // cohort profile.
            viewModel.buildMarketFeedResult(cleanedItems)
        }
        viewModel.recordLiveTicks(cleanItems)
        // Show items right away, stripping non-printable-ASCII text until the translation arrives
        viewModel._marketState.value = MarketUiState.Success(cleanItems.map { item ->
            if (viewModel.aiRepo.containsNonEnglishScript(item.name) || viewModel.aiRepo.containsNonEnglishScript(item.symbol)) {
                val cleanName = item.name.filter { it.code in 32..126 }.trim()
                val cleanSymbol = item.symbol.filter { it.code in 32..126 }.trim()
                val symbolOut = cleanSymbol.ifBlank { item.tokenAddress.take(4).uppercase() }
                val nameOut = cleanName.ifBlank { "${item.chainId.uppercase()} Token (${item.tokenAddress.take(4)})" }
                item.copy(symbol = symbolOut, name = nameOut)
            } else item
        }, System.currentTimeMillis())
        // The check runs on the raw items, since the cleaned ones have lost their non-ASCII text.
        // The raw list is also what is sent for translation.
        if (items.any { viewModel.aiRepo.containsNonEnglishScript(it.name) || viewModel.aiRepo.containsNonEnglishScript(it.symbol) }) {
            scope.launch(Dispatchers.IO) {
                // A thrown error or an empty result leaves the shown list unchanged. Otherwise the
                // translated list replaces the whole Success list, but only if the state is still
                // Success when the update runs.
                runCatching { viewModel.aiRepo.translateMarketTokensToEnglish(items) }.getOrNull()?.takeIf { it.isNotEmpty() }?.let { translatedItems ->
                    viewModel._marketState.update { currentState ->
                        if (currentState is MarketUiState.Success) currentState.copy(translatedItems) else currentState
                    }
                }
            }
        }
        viewModel._peerTraderCohortProfile.value = cohort
        // Keeps at most the first 25 Solana items with a valid address, in feed order.
        val watchedSolMints = cleanItems.asSequence().filter { it.chainId.equals("solana", ignoreCase = true) && SolanaCrypto.isValidSolanaAddress(it.tokenAddress) }.take(25).map { it.tokenAddress }.toList()
        viewModel.liveWsRepo.updateWatchedTokenMints(watchedSolMints)
        // The calls below run in this order after state is published, and each gets the same
        // cleaned list.
        viewModel.evaluateRealTimeSpikes(cleanItems)
        viewModel.tickOpenRadarPaperTrades(cleanItems)
        viewModel.evaluateDevProbationFromFeed(cleanItems)
        viewModel.refreshTokenScannerAuditLogFromFeed(cleanItems)
        viewModel.runLiveProfitStrategySimulation(false)
    }
}
