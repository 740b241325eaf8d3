/*
 * Removes banned token addresses from a market feed and pairs what is left with peer cohort stats
 * for that same filtered list.
 */
package com.example.ui.viewmodel

import com.example.data.model.MemecoinMarketItem
import com.example.data.model.PeerTraderCohortProfile

/** Applies [_bannedTwoLossAddresses] to the raw feed and computes peer cohort stats. */
internal fun MoonPulseViewModel.buildMarketFeedResult(
    items: List<MemecoinMarketItem>,
): Pair<List<MemecoinMarketItem>, PeerTraderCohortProfile> {
    val banRaw = _bannedTwoLossAddresses.value
    // With an empty ban set, the original list is returned without filtering.
    val filtered = if (banRaw.isEmpty()) {
        items
    } else {
        // Only the item's address is lowercased, so item "0xAbC" matches ban entry "0xabc", but a
        // mixed-case entry in the ban set never matches.
        items.filter { it.tokenAddress.lowercase() !in banRaw }
    }
    // The cohort is computed after filtering, so banned tokens never feed the stats.
    val cohort = DayTraderEngine.analyzeSameTicketProfitableTraders(
        filtered,
        _dayTradeConfig.value.tradeAmountUsd,
        _learningMemory.value,
        _dayTradePositions.value,
    )
    return filtered to cohort
}
