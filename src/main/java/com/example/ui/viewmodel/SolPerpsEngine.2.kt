package com.example.ui.viewmodel

import com.example.data.model.PerpAssetSector
import com.example.data.model.PerpCandle
import com.example.data.model.PerpMarketContract
import com.example.data.model.PerpPositionStatus
import com.example.data.model.PerpSide
import com.example.data.model.PerpsExecutionMode
import com.example.data.model.PerpsVenue
import com.example.data.model.SolPerpConfig
import com.example.data.model.SolPerpPosition
import java.util.UUID
import kotlin.math.abs

// Signal and pricing helpers: RSI, ATR, VWAP, CVD series and divergence signals,
// liquidation and stop/take-profit prices, fees, leverage, and position creation.
object SolPerpsEngine {
    private val SOL_CONTRACT = PerpMarketContract(
        coin = "SOL",
        displaySymbol = "SOL-PERP",
        name = "Solana (Wrapped SOL Perpetual)",
        sector = PerpAssetSector.SOL_CORE,
        solanaMintAddress = "So11111111111111111111111111111111111111112",
        impliedCirculatingSupply = 485_000_000.0
    )

    fun computeRsi14(closes: List<Double>, period: Int): Double {
        // With fewer than 2 closes the RSI is a neutral 50.
        if (closes.size < 2) return 50.0
        // Short histories shrink the period to the available differences.
        val effectivePeriod = minOf(period, closes.size - 1)
        var avgGain = 0.0
        var avgLoss = 0.0

        for (i in 1..effectivePeriod) {
            val diff = closes[i] - closes[i - 1]
            if (diff > 0) avgGain += diff else avgLoss -= diff
        }
        avgGain /= effectivePeriod
        avgLoss /= effectivePeriod

        for (i in (effectivePeriod + 1) until closes.size) {
            val diff = closes[i] - closes[i - 1]
            val gain = if (diff > 0) diff else 0.0
            val loss = if (diff < 0) -diff else 0.0
            // This is Wilder smoothing over the closes after the seed window.
            avgGain = ((avgGain * (effectivePeriod - 1)) + gain) / effectivePeriod
            avgLoss = ((avgLoss * (effectivePeriod - 1)) + loss) / effectivePeriod
        }

        // With no losses, the RSI is 99 if any gain exists and 50 if the series is flat.
        if (avgLoss <= 1e-12) return if (avgGain > 0.0) 99.0 else 50.0
        val rs = avgGain / avgLoss
        return (100.0 - (100.0 / (1.0 + rs))).coerceIn(0.0, 100.0)
    }

    fun computeAtrPct(candles: List<PerpCandle>, period: Int = 14): Double {
        if (candles.size < 2) return 0.0
        val trueRanges = mutableListOf<Double>()
        for (i in 1 until candles.size) {
            val c = candles[i]
            val prevClose = candles[i - 1].close
            val tr = maxOf(
                c.high - c.low,
                abs(c.high - prevClose),
                abs(c.low - prevClose)
            )
            trueRanges.add(tr)
        }
        val subset = trueRanges.takeLast(minOf(period, trueRanges.size))
        val atr = subset.average()
        val lastClose = candles.last().close
        // ATR is expressed as a percent of the last close; a non-positive close yields 0.
        return if (lastClose > 0.0) (atr / lastClose) * 100.0 else 0.0
    }

    fun computeVwap(candles: List<PerpCandle>): Double {
        if (candles.isEmpty()) return 0.0
        var pvSum = 0.0
        var volSum = 0.0
        for (c in candles) {
            val typical = (c.high + c.low + c.close) / 3.0
            // Each candle weighs at least 1e-6, so zero-volume candles still contribute their
            // typical price.
            val vol = c.volume.coerceAtLeast(1e-6)
            pvSum += typical * vol
            volSum += vol
        }
        return if (volSum > 0.0) pvSum / volSum else candles.last().close
    }

    fun computeCandleCvdSeries(candles: List<PerpCandle>): List<Double> {
        if (candles.isEmpty()) return emptyList()
        val out = ArrayList<Double>(candles.size)
        var running = 0.0
        for (c in candles) {
            // A range floor keeps zero-range candles from dividing by zero. Body pressure stays
            // within [-1, 1].
            val range = (c.high - c.low).coerceAtLeast(1e-8)
            val bodyPressure = ((c.close - c.open) / range).coerceIn(-1.0, 1.0)
            // Volume is floored at 1, so zero-volume bars still move CVD by their body pressure.
            running += c.volume.coerceAtLeast(1.0) * bodyPressure
            out.add(running)
        }
        return out
    }

    // CVD divergence and orderflow imbalance signals
    fun evaluateCvdOrderflowSignal(
        candles: List<PerpCandle>,
        fundingRate8hPct: Double
    ): Pair<PerpSide, String>? {
        // At least 16 candles are required, but only the last 12 are compared, split into two
        // halves of 6.
        if (candles.size < 16) return null
        val cvdSeries = computeCandleCvdSeries(candles)
        val recentCvd = cvdSeries.takeLast(12)
        val recentCandles = candles.takeLast(12)

        val lastCvd = recentCvd.last()
        // The previous extremes exclude the last bar, so "last >= prevHigh" means a new CVD high.
        val prevHighCvd = recentCvd.dropLast(1).maxOrNull() ?: lastCvd
        val prevLowCvd = recentCvd.dropLast(1).minOrNull() ?: lastCvd

        val lastPrice = recentCandles.last().close
        val firstHalfPrices = recentCandles.take(6)
        val lastHalfPrices = recentCandles.takeLast(6)

        val firstHalfMinPrice = firstHalfPrices.minOf { it.low }
        val lastHalfMinPrice = lastHalfPrices.minOf { it.low }
        val firstHalfMaxPrice = firstHalfPrices.maxOf { it.high }
        val lastHalfMaxPrice = lastHalfPrices.maxOf { it.high }

        val firstHalfMinCvd = recentCvd.take(6).minOrNull() ?: 0.0
        val lastHalfMinCvd = recentCvd.takeLast(6).minOrNull() ?: 0.0
        val firstHalfMaxCvd = recentCvd.take(6).maxOrNull() ?: 0.0
        val lastHalfMaxCvd = recentCvd.takeLast(6).maxOrNull() ?: 0.0

        // 1. Bullish CVD Divergence (Hidden accumulation)
        if (lastHalfMinPrice < firstHalfMinPrice && lastHalfMinCvd > firstHalfMinCvd && fundingRate8hPct <= 0.015) {
            return PerpSide.LONG to "Bullish CVD Divergence (Hidden Accumulation)"
        }

        // 2. Bearish CVD Divergence (long exhaustion squeeze)
        if (lastHalfMaxPrice > firstHalfMaxPrice && lastHalfMaxCvd < firstHalfMaxCvd && fundingRate8hPct >= 0.005) {
            return PerpSide.SHORT to "Bearish CVD Divergence (Long Exhaustion Squeeze)"
        }

        // 3. OrderFlow imbalance: Aggressive Buy/Sell Breakout
        val barDeltas = recentCandles.map { c ->
            val range = (c.high - c.low).coerceAtLeast(1e-8)
            ((c.close - c.open) / range) * c.volume.coerceAtLeast(1.0)
        }
        // The baseline is the mean absolute delta of the first 10 of the 12 bars, floored at 1.
        // The burst is the signed sum of the last two bars and must reach 1.8 times that baseline.
        val avgAbsDelta = barDeltas.dropLast(2).map { abs(it) }.average().coerceAtLeast(1.0)
        val burstDelta = barDeltas.takeLast(2).sum()

        // Long breakout
        if (lastCvd >= prevHighCvd && burstDelta >= avgAbsDelta * 1.8 && lastPrice >= recentCandles[recentCandles.lastIndex - 1].close) {
            return PerpSide.LONG to "CVD + OFI Aggressive Buy Breakout"
        }

        // Short breakdown
        if (lastCvd <= prevLowCvd && burstDelta <= -avgAbsDelta * 1.8 && lastPrice <= recentCandles[recentCandles.lastIndex - 1].close) {
            return PerpSide.SHORT to "CVD + OFI Aggressive Sell Breakdown"
        }

        return null
    }

    // ── Liquidation, stops, and venue fees ───────────────────────────────────
    fun computeLiquidationPrice(
        side: PerpSide,
        entryPriceUsd: Double,
        leverage: Double,
        maintenanceMarginRate: Double = 0.01
    ): Double {
        if (entryPriceUsd <= 0.0 || leverage <= 0.0) return 0.0
        val initialMarginRate = 1.0 / leverage
        // The buffer is clamped to [0.005, 0.95]. At 10x with a 1% maintenance rate it is 0.09, so
        // a long at 100 liquidates at 91. At 200x it would be negative and becomes 0.005.
        val maintenanceBuffer = (initialMarginRate - maintenanceMarginRate).coerceIn(0.005, 0.95)
        return when (side) {
            PerpSide.LONG -> (entryPriceUsd * (1.0 - maintenanceBuffer)).coerceAtLeast(1e-8)
            PerpSide.SHORT -> entryPriceUsd * (1.0 + maintenanceBuffer)
        }
    }

    fun computeStopAndTpPrices(
        side: PerpSide,
        entryPriceUsd: Double,
        leverage: Double,
        stopLossRoePct: Double,
        takeProfitRoePct: Double
    ): Pair<Double, Double> {
        if (entryPriceUsd <= 0.0 || leverage <= 0.0) return 0.0 to 0.0
        // ROE percent becomes a price move by dividing by leverage: a 20% ROE stop at 10x is a 2%
        // price move.
        val slPricePct = (stopLossRoePct / 100.0) / leverage
        val tpPricePct = (takeProfitRoePct / 100.0) / leverage
        val safeSlPct = slPricePct.coerceIn(0.002, 0.45)
        val safeTpPct = tpPricePct.coerceIn(0.004, 3.0)
        return when (side) {
            PerpSide.LONG ->
                (entryPriceUsd * (1.0 - safeSlPct)).coerceAtLeast(1e-8) to (entryPriceUsd * (1.0 + safeTpPct))
            PerpSide.SHORT ->
                (entryPriceUsd * (1.0 + safeSlPct)) to (entryPriceUsd * (1.0 - safeTpPct)).coerceAtLeast(1e-8)
        }
    }

    fun computeOrderFeeSol(notionalSizeSol: Double, venue: PerpsVenue): Double {
        // Fee is notional times bps/10 000: 50 SOL at 10 bps is 0.05 SOL.
        return (notionalSizeSol * (venue.feeBps / 10_000.0)).coerceAtLeast(0.0)
    }

    fun computeEffectiveLeverage(config: SolPerpConfig, atrPct: Double): Double {
        // The cap is clamped to [1, 25] first, so the range passed to coerceIn is never inverted.
        val requested = config.leverage.coerceIn(1.0, config.maxLeverageCap.coerceIn(1.0, 25.0))
        val volCap = when {
            atrPct >= 1.80 -> 3.0
            atrPct >= 1.10 -> 5.0
            atrPct >= 0.70 -> 8.0
            else -> requested
        }
        // The volatility tier can only lower leverage. With ATR 1.2% and 10x requested, the result
        // is 5x.
        return requested.coerceAtMost(volCap).coerceAtLeast(1.0)
    }

    fun createPosition(
        mode: PerpsExecutionMode,
        side: PerpSide,
        collateralSol: Double,
        leverage: Double,
        markPriceUsd: Double,
        config: SolPerpConfig,
        entryReason: String,
        txSignature: String,
        nowMs: Long = System.currentTimeMillis(),
        entryConfluenceScore: Int = 0,
        entrySignals: List<String> = emptyList(),
        executionRouteLabel: String = "",
        liveCollateralMint: String = "",
        liveEntryTokenAmountAtomic: String = "",
        contract: PerpMarketContract = SOL_CONTRACT,
        solPriceUsd: Double = 0.0,
        venueOverride: PerpsVenue? = null
    ): SolPerpPosition {
        val venue = venueOverride ?: config.venue
        val adversarialSlippage = if (mode == PerpsExecutionMode.PAPER_SIMULATION) {
            if (side == PerpSide.LONG) 1.0003 else 0.9997
        } else 1.0
        // Paper fills are priced against the trader: a long enters 3 bps above mark and a short 3
        // bps below (mark 100.00 gives 100.03 or 99.97). Live modes use the mark unchanged.
        val entry = (markPriceUsd * adversarialSlippage).coerceAtLeast(1e-8)
        val sizeSolEquivalent = collateralSol * leverage
        val refSolPriceUsd = if (contract.sector == PerpAssetSector.SOL_CORE) {
            entry
        } else {
            // Non-SOL contracts price size in SOL terms, using solPriceUsd only when it is finite
            // and above 1, otherwise 150.
            solPriceUsd.takeIf { it.isFinite() && it > 1.0 } ?: 150.0
        }
        val sizeUsd = sizeSolEquivalent * refSolPriceUsd
        val openFeeSol = computeOrderFeeSol(sizeSolEquivalent, venue)
        val liq = computeLiquidationPrice(side, entry, leverage, config.maintenanceMarginRate)
        val effectiveStopLossRoePct = if (config.fastProfitScalpMode) {
            config.stopLossRoePct.coerceAtMost(8.0)
        } else {
            config.stopLossRoePct
        }
        val effectiveTakeProfitRoePct = if (config.fastProfitScalpMode) {
            config.takeProfitRoePct.coerceAtMost(15.0)
        } else {
            config.takeProfitRoePct
        }
        val (rawSl, tp) = computeStopAndTpPrices(side, entry, leverage, effectiveStopLossRoePct, effectiveTakeProfitRoePct)
        val sl = when (side) {
            // The stop is kept at least 1.2% on the safe side of liquidation. For a long with liq
            // 90, the stop is never below 91.08; for a short with liq 110, never above 108.68.
            PerpSide.LONG -> maxOf(rawSl, liq * 1.012)
            PerpSide.SHORT -> minOf(rawSl, liq * 0.988)
        }
        val entryMarketCap = if (contract.impliedCirculatingSupply > 0.0) {
            entry * contract.impliedCirculatingSupply
        } else {
            calculateImpliedSolMarketCap(entry)
        }
        
        // Mark, peak and trough all start at the entry price. Entry signals are capped at 6, and a
        // blank mint falls back to the default contract's mint.
        return SolPerpPosition(
            id = UUID.randomUUID().toString(),
            mode = mode,
            venue = venue,
            side = side,
            status = PerpPositionStatus.OPEN,
            collateralSol = collateralSol,
            leverage = leverage,
            sizeUsd = sizeUsd,
            sizeSol = sizeSolEquivalent,
            entryPriceUsd = entry,
            markPriceUsd = entry,
            peakMarkPriceUsd = entry,
            troughMarkPriceUsd = entry,
            liquidationPriceUsd = liq,
            stopLossPriceUsd = sl,
            takeProfitPriceUsd = tp,
            accruedFeesSolEquiv = openFeeSol,
            entryReason = entryReason,
            txSignature = txSignature,
            openedAt = nowMs,
            lastTickAt = nowMs,
            fundingRateAppliedHistory = listOf(entry),
            activeStrategy = config.activeStrategy,
            entryMarketCapUsd = entryMarketCap,
            venueLabel = venue.label,
            displaySymbol = contract.displaySymbol,
            assetName = contract.name,
            solanaMintAddress = contract.solanaMintAddress.ifBlank { SOL_CONTRACT.solanaMintAddress },
            entryConfluenceScore = entryConfluenceScore,
            entrySignals = entrySignals.take(6),
            executionRouteLabel = executionRouteLabel,
            liveCollateralMint = liveCollateralMint,
            liveEntryTokenAmountAtomic = liveEntryTokenAmountAtomic,
            sector = contract.sector,
            coin = contract.coin
        )
    }

}
