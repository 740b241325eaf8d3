/*
 * Simulates a bot trading one token position. computeMarketCapStep draws a random next market cap.
 * applyNewMarketCap records that cap and fires take-profit, stop-loss or trailing sells.
 * evaluateDumpGuard compares two caps to detect a crash exit. sellDownToMoonbag and
 * closeEntirePosition sell on demand. The selling routines take an ActiveBotDeployment and return
 * a BotStepResult holding a copied deployment (balances, realized SOL, phase flags, logs kept to
 * the newest 30) plus SOL gained, percent sold and an optional message. Every sale prices proceeds
 * as share of the initial token balance × invested SOL × cap multiplier × PUMP_FEE_FACTOR. The
 * object keeps no mutable state, so callers must pass the returned deployment into the next call.
 */
package com.example.ui.viewmodel

import com.example.data.model.ActiveBotDeployment
import com.example.data.model.BotExecutionLog
import com.example.data.model.BotLifecyclePhase
import java.util.Locale
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

/**
 * TradingBotEngine
 *
 * Simulation engine for sniper-bot behavior. Each step returns an updated copy
 * of the deployment instead of mutating it.
 */
object TradingBotEngine {
    // Fraction of proceeds kept on every simulated sell.
    private const val PUMP_FEE_FACTOR = 0.99

    /**
     * Draws one random percentage move from four weighted bands and applies it to the current cap;
     * the deployment is only read. Example: current 10,000, bias 0.03, roll 0.3 lands in the grind
     * band, and a draw of 0.05 gives pctMove 0.08 and a result of 10,800.
     */
    fun computeMarketCapStep(
        deployment: ActiveBotDeployment,
        marketMomentumBias: Double
    ): Double {
        // The 1,500 floor keeps a zero or negative stored cap from yielding zero; the final clamp
        // below still raises any result to at least 1,800.
        val current = deployment.currentMarketCapUsd.coerceAtLeast(1_500.0)

        // Bias is added to the upward-leaning moves only and kept within a narrow range.
        val clampedBias = marketMomentumBias.coerceIn(-0.02, 0.05)
        // The when checks bands in order: below 0.14 (14%), 0.14 to 0.60 (46%), 0.60 to 0.86
        // (26%), and the remaining 14%.
        val roll = Random.nextDouble()

        val pctMove = when {
            roll < 0.14 -> Random.nextDouble(0.08, 0.24) + clampedBias // moonshot
            roll < 0.60 -> Random.nextDouble(-0.02, 0.09) + clampedBias // typical grind
            roll < 0.86 -> Random.nextDouble(-0.06, 0.04) // consolidation
            else -> Random.nextDouble(-0.11, -0.02) // sharp pullback
        }

        // Whatever the move, the result stays within 1,800..25,000,000, so a moonshot from the
        // ceiling still returns 25,000,000.
        return (current * (1.0 + pctMove)).coerceIn(1_800.0, 25_000_000.0)
    }

    /**
     * Records the new cap, then runs the sell rules in fixed order: TP1, TP2, TP3, then either the
     * pre-TP1 stop loss or the post-TP1 trailing guard. Each block reads the working copy the
     * previous block left, so one large jump can fire several levels, all priced at the same
     * multiplier. realizedSolGained sums this call's sells.
     */
    fun applyNewMarketCap(
        deployment: ActiveBotDeployment,
        newMarketCapUsd: Double
    ): BotStepResult {
        // A stopped deployment comes back unchanged, without even recording the new cap.
        if (deployment.phase == BotLifecyclePhase.STOPPED) {
            return BotStepResult(deployment = deployment)
        }

        // Entry is floored at 1 to avoid division by zero and the multiplier at 0.05, so pnlPct
        // never goes below -95. Example: entry 5,000 and new cap 12,000 give multiplier 2.4 and
        // pnlPct 140.
        val entry = deployment.entryMarketCapUsd.coerceAtLeast(1.0)
        val multiplier = (newMarketCapUsd / entry).coerceAtLeast(0.05)
        val pnlPct = (multiplier - 1.0) * 100.0

        // Only the newest 48 caps are kept in history.
        val updatedHistory = (deployment.marketCapHistoryUsd + newMarketCapUsd)
            .takeLast(48)

        var working = deployment.copy(
            currentMarketCapUsd = newMarketCapUsd,
            peakMarketCapUsd = max(deployment.peakMarketCapUsd, newMarketCapUsd),
            marketCapHistoryUsd = updatedHistory
        )

        // While paused or with autoScaleOnTp off, cap, peak and history still update, but no
        // automatic sell runs, the stop loss included.
        if (working.isAutoTradingPaused || !working.config.autoScaleOnTp) {
            return BotStepResult(deployment = working)
        }

        val updatedLogs = mutableListOf<BotExecutionLog>()
        var sessionRealized = 0.0
        var sellPct = 0
        var msg: String? = null

        // Every threshold and sell percentage below is read from this normalized config, built
        // once per call.
        val normalizedConfig = working.config.normalizedWithMoonbag()

        // TP1 auto-sell
        if (!working.tp1Triggered && pnlPct >= normalizedConfig.tp1GainPct && working.remainingTokenBalance > working.moonbagTokenBalance) {
            // TP1 size is a percent of the initial balance, not the remaining one, and is capped
            // so the moonbag is never touched. Example: initial 1,000,000, tp1SellPct 30,
            // remaining 1,000,000, moonbag 100,000: request 300,000, cap 900,000, so 300,000 are
            // sold.
            val baseLotTokens = working.initialTokenBalance
            val requestedTokens = baseLotTokens * (normalizedConfig.tp1SellPct / 100.0)
            val cappedTokens = min(requestedTokens, (working.remainingTokenBalance - working.moonbagTokenBalance).coerceAtLeast(0.0))
            if (cappedTokens > 0.0) {
                // With 2 SOL invested and multiplier 2.4, selling 300,000 of 1,000,000 tokens
                // returns 0.3 × 2 × 2.4 × 0.99 = 1.4256 SOL.
                val realized = (cappedTokens / working.initialTokenBalance) * working.investedSol * multiplier * PUMP_FEE_FACTOR
                sessionRealized += realized
                sellPct += normalizedConfig.tp1SellPct
                val trigText = buildString {
                    append("TP1 (+${normalizedConfig.tp1GainPct.toInt()}%)")
                    append(": Sold ${normalizedConfig.tp1SellPct}% for +${fmtSol(realized)} SOL")
                    if (normalizedConfig.moveStopToBreakevenAfterTp1) append(" • Stop moved to entry")
                }
                updatedLogs += log("TP1 AUTO-SELL", trigText, realized)
                msg = "${working.launchPackage.ticker} $trigText"

                // Setting tp1Triggered stops TP1 from firing again and switches the exit branch
                // below from stop loss to the trailing guard.
                working = working.copy(
                    phase = BotLifecyclePhase.TP_SCALING,
                    tp1Triggered = true,
                    remainingTokenBalance = (working.remainingTokenBalance - cappedTokens).coerceAtLeast(0.0),
                    realizedSol = working.realizedSol + realized
                )
            }
        }

        // TP2 auto-sell
        if (!working.tp2Triggered && pnlPct >= normalizedConfig.tp2GainPct && working.remainingTokenBalance > working.moonbagTokenBalance) {
            // TP2 works like TP1 but on the balance TP1 may just have reduced; its size is again a
            // percent of the initial balance.
            val baseLotTokens = working.initialTokenBalance
            val requestedTokens = baseLotTokens * (normalizedConfig.tp2SellPct / 100.0)
            val cappedTokens = min(requestedTokens, (working.remainingTokenBalance - working.moonbagTokenBalance).coerceAtLeast(0.0))
            if (cappedTokens > 0.0) {
                val realized = (cappedTokens / working.initialTokenBalance) * working.investedSol * multiplier * PUMP_FEE_FACTOR
                sessionRealized += realized
                sellPct += normalizedConfig.tp2SellPct
                val trigText = "TP2 (+${normalizedConfig.tp2GainPct.toInt()}%): Sold ${normalizedConfig.tp2SellPct}% for +${fmtSol(realized)} SOL"
                updatedLogs += log("TP2 AUTO-SELL", trigText, realized)
                // msg is overwritten by each later sell, so the event message reports only the
                // last sell of the call while the log list keeps every one.
                msg = "${working.launchPackage.ticker} $trigText"

                working = working.copy(
                    phase = BotLifecyclePhase.TP_SCALING,
                    tp2Triggered = true,
                    remainingTokenBalance = (working.remainingTokenBalance - cappedTokens).coerceAtLeast(0.0),
                    realizedSol = working.realizedSol + realized
                )
            }
        }

        // TP3 auto-sell: everything above the moonbag is sold
        if (!working.tp3Triggered && pnlPct >= normalizedConfig.tp3GainPct && working.remainingTokenBalance > working.moonbagTokenBalance) {
            // tp3SellPct is used only in the text and in sellPct, not in the token amount.
            val cappedTokens = (working.remainingTokenBalance - working.moonbagTokenBalance).coerceAtLeast(0.0)
            if (cappedTokens > 0.0) {
                val realized = (cappedTokens / working.initialTokenBalance) * working.investedSol * multiplier * PUMP_FEE_FACTOR
                sessionRealized += realized
                sellPct += normalizedConfig.tp3SellPct

                val moonText = "TP3 (+${normalizedConfig.tp3GainPct.toInt()}%): Sold ${normalizedConfig.tp3SellPct}% for +${fmtSol(realized)} SOL • ${normalizedConfig.moonbagPct}% Moonbag LOCKED"
                updatedLogs += log("MOONBAG LOCKED", moonText, realized)
                msg = "${working.launchPackage.ticker} hit TP3! ${normalizedConfig.moonbagPct}% Moonbag riding free."

                // Setting moonbagLocked disables the trailing guard here and the profit-peak
                // dump-guard sell on later steps.
                working = working.copy(
                    phase = BotLifecyclePhase.MOONBAG_RIDING,
                    tp3Triggered = true,
                    moonbagLocked = true,
                    remainingTokenBalance = working.moonbagTokenBalance,
                    realizedSol = working.realizedSol + realized
                )
            }
        }

        // Stop loss exit before TP1
        if (!working.tp1Triggered && !working.stopTriggered && pnlPct <= -normalizedConfig.stopLossPct) {
            // The stop loss applies only before TP1 and sells the whole remaining balance, moonbag
            // included. Example: stopLossPct 25, entry 5,000, cap 3,500 gives pnlPct -30, which
            // triggers it.
            val fullExitTokens = working.remainingTokenBalance
            // A zero initial balance yields no proceeds rather than a division by zero.
            val realized = if (working.initialTokenBalance > 0.0) {
                (fullExitTokens / working.initialTokenBalance) * working.investedSol * multiplier * PUMP_FEE_FACTOR
            } else 0.0

            sessionRealized += realized
            // sellPct is assigned, not added, so a stop exit always reports 100.
            sellPct = 100
            val slText = "Stop Loss (-${normalizedConfig.stopLossPct.toInt()}%): Exited 100% returning ${fmtSol(realized)} SOL"
            updatedLogs += log("STOP-LOSS EXIT", slText, realized, isSuccess = false)
            msg = "${working.launchPackage.ticker} $slText"

            // Phase STOPPED makes later applyNewMarketCap and evaluateDumpGuard calls return
            // early.
            working = working.copy(
                phase = BotLifecyclePhase.STOPPED,
                realizedSol = working.realizedSol + realized,
                remainingTokenBalance = 0.0,
                moonbagTokenBalance = 0.0,
                stopTriggered = true
            )
        }
        // Post-TP1 trailing guard: sells the tradable bag once PnL falls to a floor derived from the peak gain.
        else if (working.tp1Triggered && normalizedConfig.moveStopToBreakevenAfterTp1 && !working.moonbagLocked && working.remainingTokenBalance > working.moonbagTokenBalance) {
            // The floor rises with the best gain since entry, read from peakMarketCapUsd, which
            // already includes this step's cap. Example: entry 5,000 and peak 13,000 give
            // maxGainPct 160 and a floor of 55; if pnlPct then falls to 50, the tradable bag is
            // sold.
            val maxGainPct = ((working.peakMarketCapUsd / entry).coerceAtLeast(1.0) - 1.0) * 100.0
            val trailingStopPct = when {
                maxGainPct >= 220.0 -> 95.0
                maxGainPct >= 140.0 -> 55.0
                maxGainPct >= 85.0 -> 32.0
                maxGainPct >= 45.0 -> 12.0
                else -> 2.0 // breakeven baseline
            }

            if (pnlPct <= trailingStopPct) {
                val requestedTokens = (working.remainingTokenBalance - working.moonbagTokenBalance).coerceAtLeast(0.0)
                if (requestedTokens > 0.0) {
                    val realized = (requestedTokens / working.initialTokenBalance) * working.investedSol * multiplier * PUMP_FEE_FACTOR
                    sessionRealized += realized
                    // Percent of the current remaining balance that was sold, kept within 1..99
                    // because the moonbag stays. Example: remaining 700,000 with moonbag 100,000
                    // gives 85.
                    sellPct += ((requestedTokens / working.remainingTokenBalance) * 100.0).toInt().coerceIn(1, 99)
                    // Only the 2 percent baseline is labelled Breakeven Guard; higher floors are
                    // labelled with their percent.
                    val beText = if (trailingStopPct > 2.0) {
                        "Trailing Profit Guard (+${trailingStopPct.toInt()}%)"
                    } else {
                        "Breakeven Guard"
                    }
                    updatedLogs += log(beText.uppercase(), "$beText: Sold tradable bag (+${fmtSol(realized)} SOL) & locked ${normalizedConfig.moonbagPct}% moonbag", realized)
                    msg = "${working.launchPackage.ticker} $beText: Sold tradable bag (+${fmtSol(realized)} SOL) & locked ${normalizedConfig.moonbagPct}% moonbag"

                    working = working.copy(
                        phase = BotLifecyclePhase.MOONBAG_RIDING,
                        moonbagLocked = true,
                        realizedSol = working.realizedSol + realized,
                        remainingTokenBalance = working.moonbagTokenBalance
                    )
                }
            }
        }

        // This step's logs are reversed so its latest sell comes first, then placed ahead of older
        // logs, keeping 30 in all.
        if (updatedLogs.isNotEmpty()) {
            working = working.copy(
                logs = (updatedLogs.asReversed() + working.logs).take(30)
            )
        }

        return BotStepResult(deployment = working, realizedSolGained = sessionRealized, sellPctTriggered = sellPct.coerceAtMost(100), eventMessage = msg)
    }

    /**
     * Checks a previous and current cap for two crash patterns and returns a result only when it
     * sells; null means no action, and the cap is not recorded. The profit-peak sell is checked
     * first and returns, so the emergency exit runs only when that sell did not happen.
     */
    fun evaluateDumpGuard(
        deployment: ActiveBotDeployment,
        previousMcUsd: Double,
        currentMcUsd: Double
    ): BotStepResult? {
        if (deployment.phase == BotLifecyclePhase.STOPPED || deployment.isAutoTradingPaused) return null
        if (currentMcUsd <= 0.0) return null

        val entry = deployment.entryMarketCapUsd.coerceAtLeast(1.0)
        // priorPeak takes both caps into account, so a high previousMcUsd counts as the peak even
        // if never recorded.
        val priorPeak = max(deployment.peakMarketCapUsd, max(previousMcUsd, currentMcUsd))
        val multiplier = (currentMcUsd / entry).coerceAtLeast(0.05)
        val pnlPct = (multiplier - 1.0) * 100.0
        val peakPnlPct = ((priorPeak / entry) - 1.0) * 100.0
        // Drops are positive percentages of the fall; a rise gives a negative value, which never
        // meets the thresholds below.
        val immediateDropPct = if (previousMcUsd > 0.0) ((previousMcUsd - currentMcUsd) / previousMcUsd) * 100.0 else 0.0
        val peakDropPct = if (priorPeak > 0.0) ((priorPeak - currentMcUsd) / priorPeak) * 100.0 else 0.0

        // Example: entry 5,000, peak 9,000 (+80%), current 5,500 gives a 38.9% drop from peak with
        // pnl +10%, so this fires.
        val dumpFromProfitPeak = peakPnlPct >= 35.0 && peakDropPct >= 35.0 && pnlPct >= 5.0
        // Example: previous 5,000, current 3,800, entry 5,000 gives a 24% one-step drop and pnl
        // -24%, so this fires before TP1.
        val nearPreTpCrash = !deployment.tp1Triggered && immediateDropPct >= 22.0 && pnlPct <= -15.0 && deployment.remainingTokenBalance > 0.0001

        if (dumpFromProfitPeak && !deployment.moonbagLocked && deployment.remainingTokenBalance > deployment.moonbagTokenBalance) {
            val tradableTokens = (deployment.remainingTokenBalance - deployment.moonbagTokenBalance).coerceAtLeast(0.0)
            if (tradableTokens > 0.0) {
                // Here divisors are floored at 1 rather than checked for zero.
                val realized = (tradableTokens / deployment.initialTokenBalance.coerceAtLeast(1.0)) * deployment.investedSol * multiplier * PUMP_FEE_FACTOR
                // The moonbag is left, so the reported percent is kept within 1..99.
                val sellPct = ((tradableTokens / deployment.remainingTokenBalance.coerceAtLeast(1.0)) * 100.0).toInt().coerceIn(1, 99)
                val guardText = "Dump-Guard (-${peakDropPct.toInt()}% from peak): Sold ${sellPct}% (+${fmtSol(realized)} SOL) & locked ${deployment.config.moonbagPct}% moonbag"

                val working = deployment.copy(
                    currentMarketCapUsd = currentMcUsd,
                    peakMarketCapUsd = priorPeak,
                    phase = BotLifecyclePhase.MOONBAG_RIDING,
                    moonbagLocked = true,
                    realizedSol = deployment.realizedSol + realized,
                    remainingTokenBalance = deployment.moonbagTokenBalance,
                    logs = (listOf(log("DUMP-GUARD PROTECT", guardText, realized)) + deployment.logs).take(30)
                )

                return BotStepResult(
                    deployment = working,
                    realizedSolGained = realized,
                    sellPctTriggered = sellPct,
                    eventMessage = "${deployment.launchPackage.ticker} $guardText"
                )
            }
        }

        if (nearPreTpCrash) {
            val realized = (deployment.remainingTokenBalance / deployment.initialTokenBalance.coerceAtLeast(1.0)) * deployment.investedSol * multiplier * PUMP_FEE_FACTOR
            val guardText = "Dump-Guard Emergency Exit (-${immediateDropPct.toInt()}% shock): Exited 100% returning ${fmtSol(realized)} SOL"
            // The emergency exit sells everything, moonbag included, zeroes both balances and
            // stops the deployment.
            val working = deployment.copy(
                currentMarketCapUsd = currentMcUsd,
                peakMarketCapUsd = priorPeak,
                phase = BotLifecyclePhase.STOPPED,
                realizedSol = deployment.realizedSol + realized,
                remainingTokenBalance = 0.0,
                moonbagTokenBalance = 0.0,
                stopTriggered = true,
                logs = (listOf(log("DUMP-GUARD EXIT", guardText, realized, isSuccess = false)) + deployment.logs).take(30)
            )
            return BotStepResult(
                deployment = working,
                realizedSolGained = realized,
                sellPctTriggered = 100,
                eventMessage = "${deployment.launchPackage.ticker} $guardText"
            )
        }

        return null
    }

    /**
     * Sells everything above the moonbag at deployment.curveMultiplier rather than at a given cap.
     * No phase or pause check is made, so it runs in any state.
     */
    fun sellDownToMoonbag(deployment: ActiveBotDeployment): BotStepResult {
        val requestedTokens = (deployment.remainingTokenBalance - deployment.moonbagTokenBalance).coerceAtLeast(0.0)
        // Below 0.0001 tokens it only locks the moonbag and sets the phase, with no sale, log or
        // realized gain.
        if (requestedTokens <= 0.0001) {
            return BotStepResult(
                deployment = deployment.copy(phase = BotLifecyclePhase.MOONBAG_RIDING, moonbagLocked = true),
                eventMessage = "Only locked ${deployment.config.moonbagPct}% moonbag remains."
            )
        }

        val multiplier = deployment.curveMultiplier
        val realized = (requestedTokens / deployment.initialTokenBalance.coerceAtLeast(1.0)) * deployment.investedSol * multiplier * PUMP_FEE_FACTOR
        val pctSold = ((requestedTokens / deployment.remainingTokenBalance.coerceAtLeast(1.0)) * 100.0).toInt().coerceIn(1, 99)
        val logDetail = "Sold ${pctSold}% of remaining position for +${fmtSol(realized)} SOL • ${deployment.config.moonbagPct}% Moonbag kept"
        val logEntry = log("BANK PROFIT + KEEP MOONBAG", logDetail, realized)

        val working = deployment.copy(
            phase = BotLifecyclePhase.MOONBAG_RIDING,
            moonbagLocked = true,
            remainingTokenBalance = deployment.moonbagTokenBalance,
            realizedSol = deployment.realizedSol + realized,
            logs = (listOf(logEntry) + deployment.logs).take(30)
        )

        return BotStepResult(
            deployment = working,
            realizedSolGained = realized,
            sellPctTriggered = pctSold,
            eventMessage = "Banked +${fmtSol(realized)} SOL for ${deployment.launchPackage.ticker}; moonbag locked!"
        )
    }

    /**
     * Sells the whole remaining balance, moonbag included, at curveMultiplier and stops the
     * deployment.
     */
    fun closeEntirePosition(deployment: ActiveBotDeployment): BotStepResult {
        val remainingTokens = deployment.remainingTokenBalance
        // A near-zero balance just marks STOPPED, with no log or proceeds.
        if (remainingTokens <= 0.0001) {
            return BotStepResult(
                deployment = deployment.copy(phase = BotLifecyclePhase.STOPPED)
            )
        }

        val multiplier = deployment.curveMultiplier
        val realized = (remainingTokens / deployment.initialTokenBalance.coerceAtLeast(1.0)) * deployment.investedSol * multiplier * PUMP_FEE_FACTOR
        val stopText = "Exited entire remaining balance incl. moonbag for +${fmtSol(realized)} SOL"
        val exitLog = log("FULL EXIT (100%)", stopText, realized)

        val working = deployment.copy(
            phase = BotLifecyclePhase.STOPPED,
            realizedSol = deployment.realizedSol + realized,
            remainingTokenBalance = 0.0,
            moonbagTokenBalance = 0.0,
            logs = (listOf(exitLog) + deployment.logs).take(30)
        )

        return BotStepResult(
            deployment = working,
            realizedSolGained = realized,
            sellPctTriggered = 100,
            eventMessage = "Closed ${deployment.launchPackage.ticker} 100% (+${fmtSol(realized)} SOL)"
        )
    }

    /**
     * Each entry gets a random UUID and the current wall-clock time. solDelta defaults to 0, and
     * losing exits pass isSuccess false.
     */
    fun log(stage: String, detail: String, solDelta: Double = 0.0, isSuccess: Boolean = true): BotExecutionLog {
        return BotExecutionLog(
            id = UUID.randomUUID().toString(),
            timestampMs = System.currentTimeMillis(),
            stage = stage,
            detail = detail,
            solDelta = solDelta,
            isSuccess = isSuccess
        )
    }

    /**
     * Locale.US keeps a dot as the decimal separator, and three decimals are shown, so 1.4256
     * becomes 1.426.
     */
    private fun fmtSol(value: Double): String = String.format(Locale.US, "%.3f", value)
}
