package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * One simulated token purchase (fake-money paper trading).
 *
 * Field semantics:
 * - [amountUsd]          – capital put into this asset (invested).
 * - [tokenQuantity]      – token units bought at 100%.
 * - [remainingFraction]  – fraction of the position still open.
 * - [currentPriceUsd]    – last mark price.
 * - [peakPriceUsd]       – highest price seen.
 * - [realizedUsd]        – USD already returned from the position.
 * - [feesPaidUsd]        – simulated fees paid so far.
 * - [slippagePct]        – slippage in percent.
 * - [stopLossPct]        – stop-loss distance below entry in percent (e.g. 8.0 = -8%).
 * - [takeProfitPct]      – take-profit distance above entry in percent (e.g. 25.0 = +25%).
 * - [exitPriceUsd]       – price at the final close.
 * - [priceHistoryUsd]    – recorded price samples.
 */
@IgnoreExtraProperties
data class PaperTrade(
    @DocumentId val id: String = "",
    val userId: String = "",
    val chainId: String = "",
    val tokenAddress: String = "",
    val symbol: String = "",
    val name: String = "",
    val entryPriceUsd: Double = 0.0,
    val currentPriceUsd: Double = 0.0,
    val peakPriceUsd: Double = 0.0,
    val amountUsd: Double = 0.0,
    val tokenQuantity: Double = 0.0,
    val remainingFraction: Double = 1.0,
    val realizedUsd: Double = 0.0,
    val feesPaidUsd: Double = 0.0,
    val slippagePct: Double = 0.0,
    val stopLossPct: Double = 8.0,
    val takeProfitPct: Double = 25.0,
    val status: String = STATUS_OPEN,
    val exitPriceUsd: Double? = null,
    val pnl: Double? = null,
    val pnlPct: Double? = null,
    val exitReason: String = "",
    val priceHistoryUsd: List<Double> = emptyList(),
    val openedAtMs: Long = 0L,
    val closedAtMs: Long = 0L,
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null
) {
    /** Price used for marking: exit price for closed trades, else last poll, else entry. */
    val effectiveMarkPriceUsd: Double
        get() = when {
            // A closed trade whose exit price is null or not positive falls through to the last
            // poll, then to entry. The check ensures exitPriceUsd is non-null at the !!.
            status == STATUS_CLOSED && (exitPriceUsd ?: 0.0) > 0 -> exitPriceUsd!!
            // A zero current price, which is the default before any poll, marks at entry, so
            // rawPricePnlPct reads 0 until a price arrives.
            currentPriceUsd > 0 -> currentPriceUsd
            else -> entryPriceUsd
        }

    /** Current USD value of the still-open portion. */
    val remainingValueUsd: Double
        get() = if (status == STATUS_CLOSED) 0.0 else tokenQuantity * remainingFraction.coerceIn(0.0, 1.0) * effectiveMarkPriceUsd

    /** Total value of this asset: cash realized + mark value of the open remainder. */
    val totalValueUsd: Double
        get() = realizedUsd + remainingValueUsd

    /** Net P&L in USD vs invested capital (negative means a loss). */
    val netPnlUsd: Double
        get() = totalValueUsd - amountUsd

    /**
     * Net P&L as a percent of invested capital, 0 when nothing was invested. Example: 100
     * invested, 40 realized, half of 10 tokens left at 15 gives 75 open, 115 total and 15%.
     */
    val netPnlPct: Double
        get() = if (amountUsd > 0) 100.0 * (netPnlUsd / amountUsd) else 0.0

    /** Price change in percent from entry to the mark price. */
    val rawPricePnlPct: Double
        get() = if (entryPriceUsd > 0) 100.0 * ((effectiveMarkPriceUsd - entryPriceUsd) / entryPriceUsd) else 0.0

    companion object {
        /**
         * Status is compared as an exact string, so any value other than CLOSED counts as open and
         * keeps its remainder in remainingValueUsd.
         */
        const val STATUS_OPEN = "OPEN"
        const val STATUS_CLOSED = "CLOSED"
    }
}
