package com.example.ui.viewmodel

import com.example.data.model.AdaptiveLearningMemory
import com.example.data.model.MemecoinMarketItem

/**
 * Orders candidates by descending A+ setup score, boosted when the average 5m trade size
 * matches the given ticket size and when buys clearly outnumber sells.
 */
class DayTraderEngineAnalyzeSameTicketProfitableTradersComparator(
    private val ticket: Double,
    private val learningMemory: AdaptiveLearningMemory
) : Comparator<MemecoinMarketItem> {

    /**
     * b is scored before a, so higher scores sort first. The score is recomputed on every
     * comparison rather than cached.
     */
    override fun compare(a: MemecoinMarketItem, b: MemecoinMarketItem): Int =
        compareValues(score(b), score(a))

    private fun score(item: MemecoinMarketItem): Int {
        // The floor of 1 keeps the division defined when there were no 5m trades. The average is
        // then the whole 5m volume.
        val tradeCount = (item.buys5m + item.sells5m).coerceAtLeast(1)
        val averageTradeUsd = item.volume5m / tradeCount
        // Average trade between 0.4x and 25x the ticket counts as the same-ticket cohort
        val ticketFit = if (averageTradeUsd in ticket * 0.4..ticket * 25.0) 18 else 6
        // toInt truncates, so 3 sells need 4 buys (4.2 → 4) and 10 sells need 14. Fewer than 3
        // sells never earns the bonus.
        val buyPressure = if (item.sells5m >= 3 && item.buys5m >= (item.sells5m * 1.4).toInt()) 10 else 0
        return DayTraderEngine.scoreAPlusSetup(item, learningMemory) + ticketFit + buyPressure
    }
}
