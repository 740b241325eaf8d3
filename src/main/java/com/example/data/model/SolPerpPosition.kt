package com.example.data.model

/**
 * Perpetual futures position model with leverage, liquidation tracking,
 * break-even stop loss state and tiered take-profit state.
 */
data class SolPerpPosition(
    val id: String,
    val mode: PerpsExecutionMode,
    val venue: PerpsVenue,
    val side: PerpSide,
    val status: PerpPositionStatus = PerpPositionStatus.OPEN,

    // Margin, leverage & notional sizing
    val collateralSol: Double,
    val leverage: Double,
    val notionalUsd: Double,
    val sizeSol: Double,

    // Prices & Risk bounds (USD)
    val entryPriceUsd: Double,
    val markPriceUsd: Double,
    val peakPriceUsd: Double = entryPriceUsd,
    val troughPriceUsd: Double = entryPriceUsd,
    val liquidationPriceUsd: Double,
    val stopLossPriceUsd: Double,
    val takeProfitPriceUsd: Double,

    // Advanced Risk State Flags
    val isBreakevenArmed: Boolean = false,
    val highestTpTierSold: Int = 0,
    val remainingFraction: Double = 1.0,

    // Cumulative Fees & Profit/Loss
    val realizedPnlSol: Double = 0.0,
    val realizedPnlUsd: Double = 0.0,
    val feesPaidSol: Double = 0.0,
    val fundingPaidSol: Double = 0.0,

    // Execution & Strategy metadata
    val entryReason: String = "",
    val exitReason: String = "",
    val txSignature: String = "",
    val openedAtMs: Long = System.currentTimeMillis(),
    val closedAtMs: Long? = null,
    val lastTickAtMs: Long = openedAtMs,
    val priceHistoryUsd: List<Double> = listOf(entryPriceUsd),
    val strategyUsed: PerpStrategyId? = null,
    val impliedMarketCapUsd: Double = 0.0,
    val executionVenueLabel: String = venue.label,
    val tokenSymbol: String = "SOL-PERP",
    val underlyingTokenName: String = "Solana (Wrapped SOL Perpetual)",
    val underlyingMintAddress: String = "So11111111111111111111111111111111111111112",
    val entryConfluenceScore: Int = 0,
    val entrySignals: List<String> = emptyList(),
    val executionRouteLabel: String = "",
    val liveCollateralMint: String = "",
    val liveEntryTokenAmountAtomic: String = "",

    // ── Multi-asset fields ─────────────────────────────────
    val assetSector: PerpAssetSector = PerpAssetSector.SOL_CORE,
    val contractCoin: String = "SOL",
) {
    // Any fraction at or below 0.001 counts as closed even while the status is still OPEN, so
    // remaining size and unrealized PnL drop to zero.
    val isClosed: Boolean get() = status != PerpPositionStatus.OPEN || remainingFraction <= 0.001

    /**
     * True for contracts other than the SOL core perpetual. Their PnL is derived from the
     * relative price move instead of SOL-denominated price deltas.
     */
    val isNonSolPerp: Boolean get() = assetSector != PerpAssetSector.SOL_CORE || !contractCoin.equals("SOL", ignoreCase = true) && contractCoin.isNotBlank() || !tokenSymbol.equals("SOL-PERP", ignoreCase = true)

    val remainingCollateralSol: Double get() = if (isClosed) 0.0 else (collateralSol * remainingFraction).coerceAtLeast(0.0)
    val remainingSizeSol: Double get() = if (isClosed) 0.0 else (sizeSol * remainingFraction).coerceAtLeast(0.0)

    // Calculate unrealized PnL in USD
    val unrealizedPnlUsd: Double
        get() {
            // The entry price guard keeps the relative-move division below from dividing by zero.
            if (isClosed || markPriceUsd <= 0.0 || entryPriceUsd <= 0.0) return 0.0
            
            // For non-SOL perpetuals, scale the relative move by the remaining USD notional
            if (isNonSolPerp) {
                val signedMoveFraction = if (side == PerpSide.LONG) {
                    (markPriceUsd - entryPriceUsd) / entryPriceUsd
                } else {
                    (entryPriceUsd - markPriceUsd) / entryPriceUsd
                }
                // Long with entry 100, mark 110, notional 1000 and half remaining gives 0.1 × 500
                // = 50 USD.
                return signedMoveFraction * (notionalUsd * remainingFraction)
            }

            return if (side == PerpSide.LONG) {
                (markPriceUsd - entryPriceUsd) * remainingSizeSol
            } else {
                (entryPriceUsd - markPriceUsd) * remainingSizeSol
            }
        }

    // Calculate unrealized PnL in SOL
    val unrealizedPnlSol: Double
        get() {
            if (isClosed || markPriceUsd <= 0.0 || entryPriceUsd <= 0.0) return 0.0

            // For non-SOL perpetuals, scale the relative move by the remaining SOL size.
            if (isNonSolPerp) {
                val signedMoveFraction = if (side == PerpSide.LONG) {
                    (markPriceUsd - entryPriceUsd) / entryPriceUsd
                } else {
                    (entryPriceUsd - markPriceUsd) / entryPriceUsd
                }
                // SOL PnL here is the relative move times remaining SOL size, not the USD PnL
                // converted at the mark price.
                return signedMoveFraction * remainingSizeSol
            }

            // The mark price is known to be positive here, so the division is defined.
            return unrealizedPnlUsd / markPriceUsd
        }

    // Net PnL after fees & funding (SOL)
    val netPnlSol: Double get() = realizedPnlSol + unrealizedPnlSol - feesPaidSol - fundingPaidSol

    /**
     * Net Profit/Loss of the position in USD, converted from the net SOL PnL.
     */
    val netPnlUsd: Double
        get() {
            if (isNonSolPerp) {
                // SOL price implied by notional USD / sizeSol, falling back to 150 USD.
                val historicalSolPriceUsd = if (sizeSol > 0.000000001 && notionalUsd > 0.0) {
                    // Notional 1500 USD over 10 SOL implies 150 USD per SOL.
                    notionalUsd / sizeSol
                } else {
                    // Used when the size is effectively zero or the notional is not positive.
                    150.0
                }
                return netPnlSol * historicalSolPriceUsd
            }
            
            // For SOL_CORE perpetuals, mark price represents the USD price directly.
            val priceToUse = if (markPriceUsd > 0.0) markPriceUsd else entryPriceUsd
            // Falls back to the entry price when no mark price is set.
            return netPnlSol * priceToUse
        }

    // Return on Equity (ROE / PnL % relative to initial margin collateral)
    val roePct: Double get() = if (collateralSol > 0.0) (netPnlSol / collateralSol) * 100.0 else 0.0

    // Distance from mark price to liquidation price, in percent of the mark price
    val liquidationDistancePct: Double
        get() {
            // A missing price yields 0, which the danger ratio reads as being at liquidation
            // (ratio 1).
            if (markPriceUsd <= 0.0 || liquidationPriceUsd <= 0.0) return 0.0
            // Goes negative once the mark has crossed the liquidation price.
            return if (side == PerpSide.LONG) {
                (((markPriceUsd - liquidationPriceUsd) / markPriceUsd) * 100.0)
            } else {
                (((liquidationPriceUsd - markPriceUsd) / markPriceUsd) * 100.0)
            }
        }

    // Proximity to liquidation (0.0 = safe / entry, 1.0 = liquidation hit)
    val liquidationDangerRatio: Float
        get() {
            // Long with entry 100 and liquidation 80 gives 20%. A mark of 90 then gives about
            // 11.1%, so the ratio is about 0.44. The floor of 1.0 keeps the divisor positive.
            val initDist = if (side == PerpSide.LONG) {
                if (entryPriceUsd > 0.0) ((entryPriceUsd - liquidationPriceUsd) / entryPriceUsd) * 100.0 else 10.0
            } else {
                if (entryPriceUsd > 0.0) ((liquidationPriceUsd - entryPriceUsd) / entryPriceUsd) * 100.0 else 10.0
            }.coerceAtLeast(1.0)
            
            // Crossing the liquidation price clamps to 0, so the ratio becomes 1.
            val currentDist = liquidationDistancePct.coerceAtLeast(0.0)
            // Closer to liquidationPriceUsd => higher danger
            val ratio = 1.0 - (currentDist / initDist)
            // A mark beyond the entry on the profitable side would give a negative ratio, so it is
            // clamped to 0.
            return ratio.toFloat().coerceIn(0f, 1f)
        }

    // CLOSED_PROFIT counts as a win regardless of net PnL after fees and funding.
    val isWin: Boolean get() = status == PerpPositionStatus.CLOSED_PROFIT || (isClosed && netPnlSol > 0.0)
}
