/*
 * Runs the per-position final step for every open position, each in its own child coroutine, and
 * returns each position paired with its step result. All the calls share the same price maps,
 * wallet addresses, solRateNowLoop and loopNowMs, so every position in one pass is evaluated
 * against one snapshot of time and rate.
 */
package com.example.ui.viewmodel

import com.example.data.model.DayTradeConfig
import com.example.data.model.DayTradePosition
import com.example.data.model.MemecoinMarketItem

import kotlin.Pair

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Runs the final step for every open position concurrently and waits for all results.
 */
internal suspend fun finalStepsForOpenPositions(
    openList: List<DayTradePosition>,
    fetchedPairsByPosId: Map<String, MemecoinMarketItem>,
    livePriceByAddr: Map<String, Double>,
    model: MoonPulseViewModel,
    walletAddr: String?,
    cfg: DayTradeConfig,
    hasRealSolRate: Boolean,
    solRateNowLoop: Double,
    loopNowMs: Long,
    marketItems: List<MemecoinMarketItem>,
    canLiveTrade: Boolean,
    bscWalletAddr: String?
): List<Pair<DayTradePosition, DayTradeStepResult>> = coroutineScope {
    // Output order matches openList, and an empty list returns empty at once; an exception in one
    // step cancels the remaining steps and propagates.
    openList.map { pos ->
        async {
            finalStepForPosition(
                fetchedPairsByPosId = fetchedPairsByPosId,
                pos = pos,
                livePriceByAddr = livePriceByAddr,
                model = model,
                walletAddr = walletAddr,
                cfg = cfg,
                hasRealSolRate = hasRealSolRate,
                solRateNowLoop = solRateNowLoop,
                loopNowMs = loopNowMs,
                marketItems = marketItems,
                canLiveTrade = canLiveTrade,
                bscWalletAddr = bscWalletAddr
            )
        }
    }.awaitAll()
}
