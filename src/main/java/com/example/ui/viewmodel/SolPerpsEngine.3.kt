package com.example.ui.viewmodel

import com.example.data.model.PerpCandle
import com.example.data.model.PerpDirectionBias
import com.example.data.model.PerpEngineVote
import com.example.data.model.PerpSide
import com.example.data.model.PerpSignalConsensus
import com.example.data.model.PerpStrategyId
import com.example.data.model.PerpsExecutionMode
import com.example.data.model.SolPerpConfig
import com.example.data.model.SolPerpMarketSnapshot
import com.example.data.model.SolPerpPosition
import com.example.data.model.SolPerpSecurityState
import java.util.Locale
import kotlin.math.abs

object SolPerpsEngine {
    /**
     * Computes the multi-engine signal consensus from EMA/RSI/ATR/VWAP, funding and strategy votes,
     * then applies risk, liquidation, funding and drawdown veto checks.
     */
    fun evaluatePerpSignalConsensus(
        snapshot: SolPerpMarketSnapshot,
        config: SolPerpConfig,
        openPositions: List<SolPerpPosition>,
        security: SolPerpSecurityState,
        mode: PerpsExecutionMode,
        nowMs: Long
    ): PerpSignalConsensus {
        val candles = snapshot.candles
        // Fewer than 15 bars returns early, so the code below always has at least 15 closes and
        // the 3-bar lookback index is always in range.
        if (!snapshot.hasValidFeed || candles.size < 15) {
            return PerpSignalConsensus(
                effectiveLeverage = config.leverage.coerceAtMost(config.maxLeverageCap),
                riskShieldVetoes = listOf("Waiting for live SOL-PERP candles (need ≥15 bars)"),
                pipelineSummary = "Collecting live SOL-PERP candle history..."
            )
        }

        val closes = candles.map { it.close }
        val currentPrice = snapshot.markPriceUsd
        val atrPct = computeAtrPct(candles, 14)
        val effectiveLeverage = computeEffectiveLeverage(config, atrPct)

        // 1. Trend (EMA 9/21/50 + VWAP)
        val ema9 = computeEma(closes, 9)
        val ema21 = computeEma(closes, 21)
        // The EMA50 period is capped at the bar count, so with 15 to 49 bars it is an EMA over
        // every available bar.
        val ema50 = computeEma(closes, minOf(50, closes.size))
        val vwap = computeVwap(candles)

        val isBullishTrend = ema9 > ema21 && currentPrice >= vwap
        val isBearishTrend = ema9 < ema21 && currentPrice <= vwap
        // A 0.1% tolerance still counts a strong trend when EMA21 sits just under EMA50, e.g. with
        // EMA50 = 100, an EMA21 of 99.9 passes.
        val isStrongBullish = isBullishTrend && ema21 >= ema50 * 0.999
        val isStrongBearish = isBearishTrend && ema21 <= ema50 * 1.001

        val trendVote = when {
            isStrongBullish -> PerpEngineVote("Trend EMA+VWAP", PerpSide.LONG, 86, true, "EMA9>21>50 above VWAP")
            isStrongBearish -> PerpEngineVote("Trend EMA+VWAP", PerpSide.SHORT, 86, true, "EMA9<21<50 below VWAP")
            isBullishTrend -> PerpEngineVote("Trend EMA+VWAP", PerpSide.LONG, 70, true, "EMA9>21 above VWAP")
            isBearishTrend -> PerpEngineVote("Trend EMA+VWAP", PerpSide.SHORT, 70, true, "EMA9<21 below VWAP")
            else -> PerpEngineVote("Trend EMA+VWAP", null, 45, false, "Choppy EMA/VWAP cross")
        }

        // 2. Momentum (RSI + Price Impulse)
        val rsi14 = computeRsi14(closes, 14)
        // Takes the close three bars before the last bar, falling back to the first close if that
        // index is missing.
        val prevClose3 = closes.getOrElse(closes.size - 4) { closes.first() }
        // Example: a prior close of 100 and a mark of 100.10 give +0.10%, which clears the 0.08%
        // impulse threshold.
        val priceImpulse = if (prevClose3 > 0) ((currentPrice - prevClose3) / prevClose3) * 100.0 else 0.0

        val momentumVote = when {
            // Impulse branches are checked before the RSI extremes. An RSI of exactly 71 or 29
            // without enough impulse falls through to neutral, not to the fade or bounce branch.
            rsi14 in 52.0..71.0 && priceImpulse > 0.08 ->
                PerpEngineVote("Momentum RSI+Impulse", PerpSide.LONG, 82, true, "RSI %.1f | 3-bar %+.2f%%".format(Locale.US, rsi14, priceImpulse))
            rsi14 in 29.0..48.0 && priceImpulse < -0.08 ->
                PerpEngineVote("Momentum RSI+Impulse", PerpSide.SHORT, 82, true, "RSI %.1f | 3-bar %+.2f%%".format(Locale.US, rsi14, priceImpulse))
            rsi14 < 29.0 ->
                PerpEngineVote("Momentum RSI+Impulse", PerpSide.LONG, 74, true, "Oversold RSI %.1f bounce watch".format(Locale.US, rsi14))
            rsi14 > 71.0 ->
                PerpEngineVote("Momentum RSI+Impulse", PerpSide.SHORT, 74, true, "Overbought RSI %.1f fade watch".format(Locale.US, rsi14))
            else -> PerpEngineVote("Momentum RSI+Impulse", null, 50, false, "Neutral RSI %.1f".format(Locale.US, rsi14))
        }

        // 3. Funding rate & CVD order flow
        val fundingRate = snapshot.fundingRate8hPct
        val cvdSweep = evaluateCvdOrderflowSignal(candles, fundingRate)
        val fundingName = when {
            fundingRate > 0.025 -> "Crowded Longs (+${"%.4f".format(Locale.US, fundingRate)}%)"
            fundingRate < -0.025 -> "Crowded Shorts (${"%.4f".format(Locale.US, fundingRate)}%)"
            fundingRate > 0.0 -> "Mild Long Bias (+${"%.4f".format(Locale.US, fundingRate)}%)"
            fundingRate < 0.0 -> "Mild Short Bias (${"%.4f".format(Locale.US, fundingRate)}%)"
            else -> "Balanced (0.0000%)"
        }

        val fundingVote = when {
            // A CVD sweep outranks every funding-rate rule. When neither funding extreme applies,
            // this vote copies the trend side and is approved only if the trend has one.
            cvdSweep != null -> PerpEngineVote("CVD + Funding Flow", cvdSweep.first, 85, true, cvdSweep.second)
            fundingRate < -0.015 -> PerpEngineVote("Funding & OI Flow", PerpSide.LONG, 80, true, "Negative funding pays Longs (${"%.4f".format(Locale.US, fundingRate)}%)")
            fundingRate > 0.030 -> PerpEngineVote("Funding & OI Flow", PerpSide.SHORT, 78, true, "Elevated positive funding favors Short carry")
            else -> PerpEngineVote("Funding & OI Flow", trendVote.signal, 64, trendVote.signal != null, "Healthy funding (${"%.4f".format(Locale.US, fundingRate)}%)")
        }

        // 4. Multi-Strategy Trigger Evaluation (strategy ensemble)
        val activeStrategySideOverride = evaluateStrategySignalAt(candles, candles.lastIndex, snapshot.fundingRate8h, config.activeStrategy)
        val ensembleVotes = PerpStrategyId.values().mapNotNull { strategyId ->
            val side = evaluateStrategySignalAt(candles, candles.lastIndex, snapshot.fundingRate8h, strategyId)
            if (side != null) strategyId to side else null
        }
        val ensembleLongCount = ensembleVotes.count { it.second == PerpSide.LONG }
        val ensembleShortCount = ensembleVotes.count { it.second == PerpSide.SHORT }
        
        // The active strategy's own trigger always wins. Otherwise the ensemble needs at least two
        // agreeing strategies with a strict majority, so ties resolve to no side.
        val strategySide = if (activeStrategySideOverride != null) {
            activeStrategySideOverride
        } else if (ensembleLongCount >= 2 && ensembleLongCount > ensembleShortCount) {
            PerpSide.LONG
        } else if (ensembleShortCount >= 2 && ensembleShortCount > ensembleLongCount) {
            PerpSide.SHORT
        } else if (config.fastProfitScalpMode && ensembleLongCount == 1 && ensembleShortCount == 0 && trendVote.signal == PerpSide.LONG) {
            PerpSide.LONG // Fast scalp mode accepts a single strategy that agrees with the trend
        } else if (config.fastProfitScalpMode && ensembleShortCount == 1 && ensembleLongCount == 0 && trendVote.signal == PerpSide.SHORT) {
            PerpSide.SHORT // Fast scalp mode accepts a single strategy that agrees with the trend
        } else {
            null
        }
        
        // Ensemble entries never carry a null side, so with no strategy side this falls back to
        // the active strategy's tag.
        val matchedStrategyName = ensembleVotes.firstOrNull { it.second == strategySide }?.first?.shortTag ?: config.activeStrategy.shortTag
        val strategyVote = if (strategySide != null) {
            val stratName = if (activeStrategySideOverride != null) config.activeStrategy.shortTag else matchedStrategyName
            // Confidence drops to 78 only on the single-strategy fast-scalp path.
            val conf = if (activeStrategySideOverride == null && maxOf(ensembleLongCount, ensembleShortCount) < 2) 78 else 88
            PerpEngineVote("Strategy: $stratName", strategySide, conf, true, "$stratName (${maxOf(ensembleLongCount, ensembleShortCount)}/7 strats) -> ${strategySide.label}")
        } else {
            PerpEngineVote("Strategy: ${config.activeStrategy.shortTag}", null, 40, false, "Scanning 7 strategies for clean trigger")
        }

        // Consensus Aggregation
        val directionalVotes = listOf(trendVote, momentumVote, fundingVote, strategyVote)
        var longConf = 0
        var shortConf = 0
        for (v in directionalVotes) {
            when (v.signal) {
                PerpSide.LONG -> longConf += v.confidencePct
                PerpSide.SHORT -> shortConf += v.confidencePct
                null -> {}
            }
        }

        // A strategy side decides the raw signal outright. Otherwise one side needs a strict lead
        // and at least 140 summed confidence, e.g. trend 70 + momentum 82 = 152.
        val rawSignal = when {
            strategySide != null -> strategySide
            longConf > shortConf && longConf >= 140 -> PerpSide.LONG
            shortConf > longConf && shortConf >= 140 -> PerpSide.SHORT
            else -> null
        }

        // Apply Direction Bias Filter
        val allowedSignal = when (config.directionBias) {
            PerpDirectionBias.BOTH -> rawSignal
            PerpDirectionBias.LONG_ONLY -> if (rawSignal == PerpSide.LONG) PerpSide.LONG else null
            PerpDirectionBias.SHORT_ONLY -> if (rawSignal == PerpSide.SHORT) PerpSide.SHORT else null
        }

        // Execution Safety Shield & Vetoes
        val vetoes = mutableListOf<String>()

        // Global Drawdown Circuit Breaker
        if (security.isDailyDrawdownTripped) {
            vetoes.add("Daily max drawdown circuit breaker tripped (${"%.2f".format(Locale.US, config.maxDailyDrawdownSol)} SOL)")
        }

        // Loss-Streak Cooldown
        if (security.isConsecutiveLossCooldownActive && security.cooldownRemainingSec > 0) {
            vetoes.add("Consecutive-loss cooldown active (${security.cooldownRemainingSec}s remaining)")
        }

        // Oracle Spread Limit
        if (snapshot.oracleSpreadPct > config.maxOracleSpreadPct) {
            vetoes.add("Pyth Oracle vs Mark spread too wide (%.2f%% > %.2f%%)".format(Locale.US, snapshot.oracleSpreadPct, config.maxOracleSpreadPct))
        }

        // Concurrent Position Cap
        if (openPositions.size >= config.maxConcurrentPositions) {
            vetoes.add("Max concurrent SOL-PERP positions reached (${openPositions.size}/${config.maxConcurrentPositions})")
        }

        // SOL Collateral Margin Health Veto
        val availableSol = if (mode == PerpsExecutionMode.LIVE_SOL_PERPS) {
            (security.onChainSolBalance - 0.008).coerceAtLeast(0.0)
        } else {
            security.paperAvailableSol
        }
        // The 1e-9 margin keeps floating-point noise from vetoing when the available balance
        // equals the collateral.
        if (availableSol + 1e-9 < config.collateralSol) {
            vetoes.add("Insufficient SOL collateral (avail %.3f SOL < %.3f SOL)".format(Locale.US, availableSol, config.collateralSol))
        }

        // Portfolio Margin Utilization Cap
        val totalEquity = availableSol + security.lockedMarginSol
        // With zero equity the utilization check is skipped, avoiding a division by zero.
        if (totalEquity > 0.0) {
            // The new trade's collateral is included. Example: 1 SOL locked, 0.5 SOL collateral
            // and 2 SOL available give 1.5 / 3 = 50%.
            val projectedUtilization = ((security.lockedMarginSol + config.collateralSol) / totalEquity) * 100.0
            if (projectedUtilization > config.maxMarginUtilizationPct) {
                vetoes.add("Margin utilization %.0f%% exceeds %.0f%% cap".format(Locale.US, projectedUtilization, config.maxMarginUtilizationPct))
            }
        }

        // Pre-trade Liquidation Price Verification
        if (allowedSignal != null) {
            val liqPrice = computeLiquidationPrice(allowedSignal, currentPrice, effectiveLeverage, config.maintenanceMarginRate)
            val liqDistPct = (abs(currentPrice - liqPrice) / currentPrice) * 100.0
            if (liqDistPct < config.minLiquidationBufferPct) {
                vetoes.add("Liquidation buffer %.2f%% < %.1f%% minimum (lower leverage)".format(Locale.US, liqDistPct, config.minLiquidationBufferPct))
            }

            // Adverse Funding Guard
            if (config.enableFundingGuard) {
                // Positive funding is treated as adverse for longs and negative funding as adverse
                // for shorts, using the same threshold for both.
                val isFundingTooAdverse = if (allowedSignal == PerpSide.LONG && fundingRate > config.maxAdverseFunding8hPct) true
                                          else if (allowedSignal == PerpSide.SHORT && fundingRate < -config.maxAdverseFunding8hPct) true
                                          else false
                if (isFundingTooAdverse) {
                    vetoes.add("Adverse 8h funding %.4f%% exceeds %.3f%% guard".format(Locale.US, fundingRate, config.maxAdverseFunding8hPct))
                }
            }

            // Opposite-side Position Guard
            if (openPositions.any { it.side != allowedSignal }) {
                vetoes.add("Opposite-side SOL-PERP position already open")
            }
        }

        val shieldVote = if (vetoes.isEmpty()) {
            PerpEngineVote("Risk & Oracle Shield", allowedSignal, 95, true, "All liquidation, oracle & drawdown checks green")
        } else {
            // Only the first veto is shown in the vote, while every veto is still returned in
            // riskShieldVetoes.
            PerpEngineVote("Risk & Oracle Shield", null, 0, false, vetoes.first())
        }

        // The shield vote is shown with the others but is left out of the aligned count and the
        // confidence score.
        val engineVotes = directionalVotes + shieldVote
        val alignedSignalsCount = if (allowedSignal != null) directionalVotes.count { it.signal == allowedSignal && it.approved } else 0
        val baseConfidence = if (allowedSignal != null) {
            val same = directionalVotes.filter { it.signal == allowedSignal }
            // The sum is divided by 4, not by the number of matching votes, so absent votes count
            // as zero. Example: 86 + 82 = 168, divided by 4 is 42, plus 2 aligned × 6 gives 54.
            val avg = same.sumOf { it.confidencePct } / 4.0
            (avg + (alignedSignalsCount * 6.0)).toInt().coerceIn(0, 99)
        } else 0

        val isApproved = allowedSignal != null &&
                vetoes.isEmpty() &&
                baseConfidence >= config.minConfluenceScore &&
                (alignedSignalsCount >= 2)

        val summary = when {
            vetoes.isNotEmpty() -> "SHIELD VETO: ${vetoes.first()}"
            // Reaching this branch means isApproved is true, which requires allowedSignal to be
            // non-null.
            isApproved -> "${allowedSignal!!.label} SOL-PERP APPROVED ($baseConfidence/99 • $alignedSignalsCount/4 engines • ${"%.1fx".format(Locale.US, effectiveLeverage)})"
            allowedSignal != null -> "Watching ${allowedSignal.label} ($baseConfidence/${config.minConfluenceScore} confluence)"
            else -> "Standby — waiting for clean SOL-PERP alignment"
        }

        return PerpSignalConsensus(
            targetSide = allowedSignal,
            confidencePct = baseConfidence,
            isExecutionApproved = isApproved,
            effectiveLeverage = effectiveLeverage,
            ema9 = ema9,
            ema21 = ema21,
            ema50 = ema50,
            rsi14 = rsi14,
            atrPct = atrPct,
            vwap = vwap,
            fundingBiasName = fundingName,
            engineVotes = engineVotes,
            riskShieldVetoes = vetoes,
            pipelineSummary = summary
        )
    }
    
}
