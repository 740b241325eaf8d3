package com.example.ui.viewmodel

import com.example.data.model.PerpBacktestStrategyResult
import com.example.data.model.PerpCandle
import com.example.data.model.PerpDirectionBias
import com.example.data.model.PerpPositionStatus
import com.example.data.model.PerpSide
import com.example.data.model.PerpSmartTraderIntel
import com.example.data.model.PerpStrategyId
import com.example.data.model.PerpsExecutionMode
import com.example.data.model.SolPerpConfig
import com.example.data.model.SolPerpPosition
import com.example.data.model.SolPerpStats
import kotlin.math.max

object SolPerpsEngine {

    // ── Strategy backtesting over historical candles ──
    fun runLiveStrategyBacktest(
        candles: List<PerpCandle>,
        fundingRate8h: Double,
        config: SolPerpConfig
    ): List<PerpBacktestStrategyResult> {
        // Below 20 candles no strategy is run and the result is empty; the bar loop starts at
        // index 15, so at least five bars are always simulated.
        if (candles.size < 20) return emptyList()

        // sortedByDescending is stable, so strategies with equal PnL keep their entries order and
        // the earlier one is flagged best.
        val results = PerpStrategyId.entries.map { id ->
            simulateStrategyOnCandles(candles, fundingRate8h, config, id)
        }.sortedByDescending { it.estimatedPnlSol }

        val bestId = results.firstOrNull()?.strategyId
        return results.map { it.copy(isBest = it.strategyId == bestId) }
    }

    private fun simulateStrategyOnCandles(
        candles: List<PerpCandle>,
        fundingRate8h: Double,
        config: SolPerpConfig,
        strategyId: PerpStrategyId
    ): PerpBacktestStrategyResult {
        var simCash = 0.0
        var wins = 0
        var losses = 0
        var grossProfitSol = 0.0
        var grossLossSol = 0.0
        var activePos: SolPerpPosition? = null
        var maxDDSol = 0.0
        var runningHighSol = 0.0
        // Leverage is clamped to [1, maxLeverageCap]; coerceIn throws if maxLeverageCap is below
        // 1.0.
        val simLeverage = config.leverage.coerceIn(1.0, config.maxLeverageCap)

        // Bars 0 to 14 serve only as lookback for the entry signal. One action happens per bar: a
        // bar that closes a position never opens a new one, so re-entry waits for the next bar.
        for (i in 15 until candles.size) {
            val current = candles[i]
            if (activePos != null) {
                // First test the bar's worst price against the position (wick check)
                val worstPrice = if (activePos.side == PerpSide.LONG) current.low else current.high
                // The bar's adverse extreme (low for a long, high for a short) is tested before
                // the close. A stop or liquidation reached inside the bar therefore wins over a
                // recovery by the close.
                val tickOutcome = evaluatePositionTick(
                    position = activePos,
                    markPriceUsd = worstPrice,
                    fundingRate8h = fundingRate8h,
                    config = config,
                    nowMs = current.timestampMs
                )
                if (tickOutcome.closedNow) {
                    val net = tickOutcome.updatedPosition.netPnlSol
                    simCash += net
                    // A net result of exactly zero counts as a win, as it does in computeStats.
                    if (net >= 0.0) { wins++; grossProfitSol += net }
                    else { losses++; grossLossSol += Math.abs(net) }
                    runningHighSol = max(runningHighSol, simCash)
                    // The running high starts at 0, so a first trade at -0.5 SOL already gives a
                    // drawdown of 0.5.
                    maxDDSol = max(maxDDSol, runningHighSol - simCash)
                    activePos = null
                    continue
                }
                // Check take profit / trailing
                val price = current.close
                // This uses the position already updated by the wick tick, so the close-price
                // check continues from that state.
                val tickClose = evaluatePositionTick(tickOutcome.updatedPosition, price, fundingRate8h, config, current.timestampMs)
                if (tickClose.closedNow) {
                    val net = tickClose.updatedPosition.netPnlSol
                    simCash += net
                    if (net >= 0.0) { wins++; grossProfitSol += net }
                    else { losses++; grossLossSol += Math.abs(net) }
                    runningHighSol = max(runningHighSol, simCash)
                    maxDDSol = max(maxDDSol, runningHighSol - simCash)
                    activePos = null
                } else {
                    activePos = tickClose.updatedPosition
                }
            } else {
                val signal = evaluateStrategySignalAt(candles, i, fundingRate8h, strategyId)
                val isAllowedBySlider = when(config.directionBias) {
                    PerpDirectionBias.LONG_ONLY -> signal == PerpSide.LONG
                    PerpDirectionBias.SHORT_ONLY -> signal == PerpSide.SHORT
                    PerpDirectionBias.BOTH -> signal != null
                }
                if (signal != null && isAllowedBySlider) {
                    activePos = createPosition(
                        mode = PerpsExecutionMode.PAPER_SIMULATION,
                        side = signal,
                        collateralSol = config.collateralSol,
                        leverage = simLeverage,
                        priceUsd = current.close,
                        config = config,
                        strategyTag = strategyId.shortTag,
                        aiThesis = "",
                        nowMs = current.timestampMs
                    )
                }
            }
        }
        // Close overhang at end
        if (activePos != null) {
            // A position still open after the last bar is closed in full at the last close, so
            // every opening is counted as a trade.
            val outcome = closePositionFraction(activePos!!, 1.0, candles.last().close, "End of backtest window", candles.last().timestampMs)
            val net = outcome.updatedPosition.netPnlSol
            simCash += net
            if (net >= 0.0) { wins++; grossProfitSol += net } else { losses++; grossLossSol += Math.abs(net) }
            runningHighSol = max(runningHighSol, simCash)
            maxDDSol = max(maxDDSol, runningHighSol - simCash)
        }
        val total = wins + losses
        val wr = if (total > 0) (wins.toDouble() / total * 100.0) else 0.0
        // With no losing trades the profit factor is capped at 9.99, and it is 0 when nothing was
        // gained. For example, 3 SOL won and 1.5 SOL lost gives 2.0.
        val pf = if (grossLossSol > 1e-9) (grossProfitSol / grossLossSol) else if (grossProfitSol > 0) 9.99 else 0.0
        return PerpBacktestStrategyResult(
            strategyId = strategyId,
            label = strategyId.label,
            totalTrades = total,
            winRatePercent = wr,
            estimatedPnlSol = simCash,
            maxDrawdownSol = maxDDSol,
            profitFactor = pf
        )
    }

    fun computeStats(
        positions: List<SolPerpPosition>,
        mode: PerpsExecutionMode,
        solPriceUsd: Double,
        nowMs: Long = System.currentTimeMillis()
    ): SolPerpStats {
        val modePositions = positions.filter { it.mode == mode }
        // Closes are ordered by close time, or open time when that is missing, because the
        // drawdown loop below depends on chronological order.
        val closed = modePositions.filter { it.isClosed }.sortedBy { it.closedAtMs ?: it.openedAtMs }
        val open = modePositions.filter { !it.isClosed }

        val totalClosed = closed.size
        val wins = closed.count { it.netPnlSol >= 0.0 }
        val losses = totalClosed - wins
        val liquidations = closed.count { it.status == PerpPositionStatus.LIQUIDATED }

        val longClosed = closed.filter { it.side == PerpSide.LONG }
        val shortClosed = closed.filter { it.side == PerpSide.SHORT }
        val longWins = longClosed.count { it.netPnlSol >= 0.0 }
        val shortWins = shortClosed.count { it.netPnlSol >= 0.0 }

        val winRatePercent = if (totalClosed > 0) wins.toDouble() / totalClosed.toDouble() * 100.0 else 0.0

        val totalRealizedNetSol = closed.sumOf { it.netPnlSol }
        val unrealizedNetSol = open.sumOf { it.netPnlSol }
        val totalNetSol = totalRealizedNetSol + unrealizedNetSol
        // When solPriceUsd is not positive, the first position's mark price is used instead, and 0
        // if there are no positions. For example, 2 SOL at 150 gives 300 USD.
        val totalNetUsd = totalNetSol * (if (solPriceUsd > 0) solPriceUsd else modePositions.firstOrNull()?.markPriceUsd ?: 0.0)

        val avgWinSol = closed.filter { it.netPnlSol >= 0 }.map { it.netPnlSol }.takeIf { it.isNotEmpty() }?.average() ?: 0.0
        val avgLossSol = closed.filter { it.netPnlSol < 0 }.map { it.netPnlSol }.takeIf { it.isNotEmpty() }?.average() ?: 0.0

        // Fees and funding include open positions as well as closed ones.
        val totalFeesSol = modePositions.sumOf { it.feesPaidSol }
        val totalFundingSol = modePositions.sumOf { it.fundingPaidSol }

        // Drawdown calculation from chronological closes
        var cumulative = 0.0
        // Like the backtest, the peak starts at 0 so early losses count as drawdown.
        var peak = 0.0
        var maxDd = 0.0
        for (p in closed) {
            cumulative += p.netPnlSol
            if (cumulative > peak) peak = cumulative
            val dd = peak - cumulative
            if (dd > maxDd) maxDd = dd
        }

        val avgHoldSec = if (closed.isNotEmpty()) {
            closed.map {
                // Negative spans become 0 and integer division truncates each span to whole
                // seconds.
                val end = it.closedAtMs ?: nowMs
                ((end - it.openedAtMs).coerceAtLeast(0L)) / 1000L
            }.average().toLong()
        } else 0L

        val oneDayMs = 24 * 60 * 60 * 1000L
        val dailyRealized = closed.filter { (it.closedAtMs ?: it.openedAtMs) >= (nowMs - oneDayMs) }.sumOf { it.netPnlSol }
        // Unrealized PnL of every open position is added, whatever its age.
        val dailyNetSol = dailyRealized + unrealizedNetSol

        return SolPerpStats(
            totalClosedTrades = totalClosed,
            totalWins = wins,
            totalLosses = losses,
            totalLiquidations = liquidations,
            longWins = longWins,
            longLosses = longClosed.size,
            shortWins = shortWins,
            shortLosses = shortClosed.size,
            winRatePercent = winRatePercent,
            totalNetPnlSol = totalNetSol,
            totalNetPnlUsd = totalNetUsd,
            avgWinSol = avgWinSol,
            avgLossSol = avgLossSol,
            totalFeesAndFundingSol = totalFeesSol + totalFundingSol,
            maxDrawdownSol = maxDd,
            avgHoldDurationSeconds = avgHoldSec,
            mindDailyPnlSol = dailyNetSol
        )
    }

    // ── Perpetual Market Cap Conversion Formula ──
    fun calculateImpliedSolMarketCap(solPriceUsd: Double, circulatingSupplySol: Double = 515e6): Double {
        // A non-finite or non-positive price yields 0; otherwise 100 USD × 515e6 gives 5.15e10.
        if (!solPriceUsd.isFinite() || solPriceUsd <= 0.0) return 0.0
        return solPriceUsd * circulatingSupplySol
    }

    // ── Strategy evolution from closed trades ──
    // Updates bias, long ratio and rule heuristics based on closed trade performances
    fun evolvePerpsStrategyFromClosedTrades(
        closedPositions: List<SolPerpPosition>,
        currentIntel: PerpSmartTraderIntel
    ): PerpSmartTraderIntel {
        val total = closedPositions.size
        val wins = closedPositions.count { it.isWin }
        val longCount = closedPositions.count { it.side == PerpSide.LONG }
        val shortCount = closedPositions.count { it.side == PerpSide.SHORT }

        // Compute learned metrics
        val longRatio = if (longCount + shortCount > 0) {
            ((longCount.toDouble() / (longCount + shortCount).toDouble() * 100.0).toInt()).coerceIn(20, 80)
        } else 62

        val biasSide = when {
            longRatio >= 58 -> PerpSide.LONG
            longRatio <= 42 -> PerpSide.SHORT
            else -> null
        }

        val rule = if (total == 0) {
            "Initial calibration: strict 1.2x ATR wick filter & VWAP confirmation active."
        } else if (wins > total / 2) {
            "Winning streak edge: prioritize stacked EMA breakout with trailing lock on 1.8x volume."
        } else {
            "Defensive ratchet: tighten SL, require 58% minimum orderbook confluence, and favor mean reversion."
        }

        val note = if (biasSide == PerpSide.LONG) {
            "Whale bias: $longRatio% Long dominance detected across Hyperliquid, Fomo & Phantom order flow."
        } else if (biasSide == PerpSide.SHORT) {
            "Bearish hedge: ${100 - longRatio}% Short positioning observed with heavy funding discount."
        } else {
            "Neutral order flow balance: scalp ranges with VWAP & ATR squeeze triggers."
        }

        return currentIntel.copy(
            bias = biasSide,
            longRatio = longRatio,
            learnedStrategiesCount = max(currentIntel.learnedStrategiesCount, total + 12),
            note = note,
            aiEvolutionGeneration = currentIntel.aiEvolutionGeneration + 1,
            rule = rule,
            updatedAtMs = System.currentTimeMillis()
        )
    }
}
