package com.example.ui.viewmodel

import com.example.data.model.PerpCandle
import com.example.data.model.PerpSide
import com.example.data.model.PerpStrategyId
import kotlin.math.abs
import kotlin.math.max

class SolPerpsEngine {
    /**
     * Evaluates the strategy-specific entry signal at a given candle index.
     */
    fun evaluateStrategySignalAt(
        candles: List<PerpCandle>,
        index: Int,
        fundingRate8h: Double,
        strategyId: PerpStrategyId
    ): PerpSide? {
        // Requiring index 14 or more gives the window at least 15 bars, so prevBar exists and the
        // 14-period indicators have data.
        if (index < 14 || index >= candles.size) return null
        // The window holds up to 56 bars ending at index inclusive; for example, index 100 takes
        // candles 45 through 100.
        val window = candles.subList(max(0, index - 55), index + 1)
        val closes = window.map { it.close }
        val currentBar = window.last()
        val prevBar = window[window.lastIndex - 1]

        val ema9 = computeEma(closes, 9)
        val ema21 = computeEma(closes, 21)
        // The period shrinks to the window size when fewer than 50 bars exist; for example, index
        // 20 gives 21 bars and period 21.
        val ema50 = computeEma(closes, minOf(50, closes.size))
        val rsi14 = computeRsi14(closes, 14)
        val atrPct = computeAtrPct(window, 14)
        val vwap = computeVwap(window)
        // Converts ATR percent to price units; close 150 at 2% gives 3.0.
        val atrAbs = currentBar.close * (atrPct / 100.0)

        return when (strategyId) {
            PerpStrategyId.EMA_TREND_BREAKOUT -> {
                val isLongTrend = ema9 > ema21 && ema21 >= ema50 * 0.9985
                val isShortTrend = ema9 < ema21 && ema21 <= ema50 * 1.0015
                if (isLongTrend && currentBar.close > vwap && rsi14 in 50.0..72.0 && currentBar.close >= prevBar.close) {
                    PerpSide.LONG
                } else if (isShortTrend && currentBar.close < vwap && rsi14 in 28.0..50.0 && currentBar.close <= prevBar.close) {
                    PerpSide.SHORT
                } else null
            }

            PerpStrategyId.VWAP_MEAN_REVERSION -> {
                val distFromVwap = currentBar.close - vwap
                // With close 100 and atrAbs 0.5, the threshold is max(0.575, 0.25) = 0.575.
                val revThreshold = maxOf(atrAbs * 1.15, currentBar.close * 0.0025)
                if (distFromVwap <= -revThreshold && rsi14 <= 34.0 && currentBar.close > currentBar.open) {
                    PerpSide.LONG
                } else if (distFromVwap >= revThreshold && rsi14 >= 66.0 && currentBar.close < currentBar.open) {
                    PerpSide.SHORT
                } else null
            }

            PerpStrategyId.FUNDING_CONTRARIAN -> {
                // Scales funding to percent; a rate of -0.0001 becomes -0.01 and meets the long
                // threshold.
                val crowdFunding = fundingRate8h * 100.0
                // Extreme positive funding: crowding longs, short opportunity
                // Extreme negative funding: crowding shorts, long opportunity
                if (crowdFunding <= -0.010 && currentBar.close > ema9 && rsi14 in 42.0..66.0) {
                    PerpSide.LONG
                } else if (crowdFunding >= 0.025 && currentBar.close < ema9 && rsi14 in 34.0..58.0) {
                    PerpSide.SHORT
                } else if (crowdFunding > 0.005 && rsi14 >= 68.0 && currentBar.close < prevBar.close) {
                    PerpSide.SHORT
                } else if (crowdFunding < -0.002 && rsi14 <= 32.0 && currentBar.close > prevBar.close) {
                    PerpSide.LONG
                } else null
            }

            PerpStrategyId.ATR_VOLATILITY_SQUEEZE -> {
                // Eleven bars before the current one, never empty because the window has at least
                // 15.
                val priorRange = window.takeLast(12).dropLast(1)
                val rangeHigh = priorRange.maxOf { it.high }
                val rangeLow = priorRange.minOf { it.low }
                // Zero width counts as a squeeze when close is not positive.
                val rangeWidthPct = if (currentBar.close > 0) ((rangeHigh - rangeLow) / currentBar.close) * 100.0 else 0.0
                val isSqueeze = rangeWidthPct <= maxOf(3.50 * atrPct, 1.40)
                if (isSqueeze) {
                    if (currentBar.close > rangeHigh && rsi14 in 52.0..76.0) {
                        PerpSide.LONG
                    } else if (currentBar.close < rangeLow && rsi14 in 24.0..48.0) {
                        PerpSide.SHORT
                    } else null
                } else null
            }

            PerpStrategyId.SMART_TRADER_COPY_FLOW -> {
                // Volume expansion aligned with VWAP slope and EMA trend; falls back to plain trend alignment
                val recentVolSlice = window.takeLast(5).map { it.volume }
                // The average includes the current bar, and the floor of 1.0 keeps near-zero
                // volume from counting as a spike.
                val avgVol = recentVolSlice.average().coerceAtLeast(1.0)
                val volSpike = currentBar.volume >= avgVol * 1.15
                // Comparing against VWAP without the current bar requires VWAP to be rising, or
                // falling on the next line.
                val vwapSlope = currentBar.close > vwap && vwap >= computeVwap(window.dropLast(1))
                val vwapSlopeDn = currentBar.close < vwap && vwap <= computeVwap(window.dropLast(1))
                if (volSpike && vwapSlope && ema9 >= ema21 && rsi14 in 52.0..74.0) {
                    PerpSide.LONG
                } else if (volSpike && vwapSlopeDn && ema9 <= ema21 && rsi14 in 26.0..48.0) {
                    PerpSide.SHORT
                } else if (currentBar.close > vwap && ema9 > ema21 && rsi14 in 54.0..70.0) {
                    PerpSide.LONG
                } else if (currentBar.close < vwap && ema9 < ema21 && rsi14 in 30.0..46.0) {
                    PerpSide.SHORT
                } else null
            }

            PerpStrategyId.LIQUIDITY_SWEEP_REVERSAL -> {
                // Reversal after the last bar sweeps the prior high or low and closes back inside the range
                val localRange = window.takeLast(20)
                if (localRange.size < 10) return null
                // Excluding the current bar lets its wick be compared against the prior 19 bars.
                val localHigh = localRange.dropLast(1).maxOf { it.high }
                val localLow = localRange.dropLast(1).minOf { it.low }
                val sweptHigh = currentBar.high > localHigh && currentBar.close < localHigh && currentBar.close < currentBar.open
                val sweptLow = currentBar.low < localLow && currentBar.close > localLow && currentBar.close > currentBar.open
                if (sweptLow && rsi14 <= 45.0) {
                    PerpSide.LONG
                } else if (sweptHigh && rsi14 >= 55.0) {
                    PerpSide.SHORT
                } else null
            }

            PerpStrategyId.MICRO_SCALP_BREAKOUT -> {
                // Breakout of the prior few bars' range on a strong-bodied bar
                val microRange = window.takeLast(6)
                if (microRange.size < 4) return null
                val microHigh = microRange.dropLast(1).maxOf { it.high }
                val microLow = microRange.dropLast(1).minOf { it.low }
                val bodyLen = abs(currentBar.close - currentBar.open)
                // The floor makes a zero-range bar fail the body test instead of passing it with 0
                // >= 0.
                val totalRange = (currentBar.high - currentBar.low).coerceAtLeast(0.001)
                val guaranteedBody = bodyLen >= totalRange * 0.65
                if (guaranteedBody && currentBar.close > microHigh && rsi14 in 50.0..78.0) {
                    PerpSide.LONG
                } else if (guaranteedBody && currentBar.close < microLow && rsi14 in 22.0..50.0) {
                    PerpSide.SHORT
                } else null
            }
        }
    }
}
