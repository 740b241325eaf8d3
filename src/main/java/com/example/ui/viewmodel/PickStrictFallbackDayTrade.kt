/*
 * Picks a fallback trade from the caller's candidate pool using fixed strict thresholds, returning
 * the item with the highest `scoreAPlusSetup` and that score, or null if nothing passes. The pool
 * is read through its ref at call time and is not modified.
 */
package com.example.ui.viewmodel

import com.example.data.model.AdaptiveLearningMemory
import com.example.data.model.BotExecutionMode
import com.example.data.model.DayTradeConfig
import com.example.data.model.MemecoinMarketItem

import kotlin.jvm.internal.Ref
import kotlin.math.ceil

internal fun pickStrictFallbackDayTrade(
    cfg: DayTradeConfig,
    model: MoonPulseViewModel,
    currentLearningMemory: AdaptiveLearningMemory,
    candidatePool: Ref.ObjectRef<List<MemecoinMarketItem>>,
    excludeAddrs: Set<String>,
    bannedAddrs: Set<String>,
    mode: BotExecutionMode,
    bscWalletAddr: String,
    isAutoTriggered: Boolean
): Pair<MemecoinMarketItem, Int>? {
    return run {
        // Tighter than the standard gate: must still be clean and A+ scored.
        val strictMinLiq = 12000.0
        val strictMinBuy = 0.58
        // Caps the score floor at 58: a configured 70 becomes 58, while 40 stays 40.
        val fallbackScoreFloor = minOf(cfg.minConfluenceScore, 58)
        // Merges the model's and the learning memory's blacklists; `distinctBy` keeps the first
        // entry per lowercased address.
        val blProfiles = (model._blacklistedDevProfiles.value + currentLearningMemory.blacklistedDevProfiles)
            .distinctBy { it.tokenAddress.lowercase() }
        // `scoreAPlusSetup` runs once in the filter, again in `maxByOrNull` and once more for the
        // winner; on equal scores `maxByOrNull` keeps the earliest item.
        candidatePool.element.asSequence()
            .filter { item ->
                val capUsd = maxOf(item.marketCapUsd, item.fdvUsd)
                // A non-positive configured cap means 5,000,000 USD. An item whose cap and FDV are
                // both ≤ 0 skips the cap check.
                val capCeil = cfg.maxEntryMarketCapUsd.takeIf { it > 0.0 } ?: 5_000_000.0
                // Addresses are lowercased before the set lookups, so the exclude and ban sets
                // match only lowercase entries. The buy count must reach ceil(sells × 1.15): 2
                // sells need 3 buys, and 10 sells need 12. The 5-minute price change must lie in
                // 1.2..50.0 inclusive. Rug inspection and scoring come last in the `&&` chain, so
                // they run only for items that pass every earlier check.
                item.tokenAddress.lowercase() !in excludeAddrs &&
                    item.tokenAddress.lowercase() !in bannedAddrs &&
                    !DayTraderEngine.matchesBlacklistedDevOrPattern(item, blProfiles, bannedAddrs).first &&
                    MoonPulseViewModel.isSupportedTradeToken(
                        bannedAddrs = bannedAddrs,
                        model = model,
                        mode = mode,
                        bscWalletAddr = bscWalletAddr,
                        isAutopilot = isAutoTriggered,
                        cfg = cfg,
                        c = item
                    ) &&
                    DayTraderEngine.hasGenuineTokenPhoto(item) &&
                    item.priceUsd > 0 &&
                    (capUsd <= 0.0 || capUsd <= capCeil) &&
                    item.liquidityUsd >= strictMinLiq &&
                    item.volume5m >= 1600.0 &&
                    item.buyPressureRatio >= strictMinBuy &&
                    item.sells5m >= 2 &&
                    item.buys5m >= ceil(item.sells5m * 1.15).toInt() &&
                    item.priceChange5m in 1.2..50.0 &&
                    DayTraderEngine.inspectForRugPatterns(
                        token = item,
                        learningMemory = currentLearningMemory,
                        allowCalmAllWeather = false,
                        requireGenuinePhotoEveryChain = true
                    ).isClean &&
                    DayTraderEngine.scoreAPlusSetup(item, currentLearningMemory) >= fallbackScoreFloor
            }
            .maxByOrNull { DayTraderEngine.scoreAPlusSetup(it, currentLearningMemory) }
            ?.let { best -> best to DayTraderEngine.scoreAPlusSetup(best, currentLearningMemory) }
    }
}
