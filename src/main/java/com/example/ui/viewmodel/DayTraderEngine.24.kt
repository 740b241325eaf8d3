package com.example.ui.viewmodel

import com.example.data.model.AdaptiveLearningMemory
import com.example.data.model.BlacklistedDevProfile
import com.example.data.model.BotExecutionMode
import com.example.data.model.DayTradeConfig
import com.example.data.model.DayTradePosition
import com.example.data.model.DayTradeRouterMode
import com.example.data.model.DayTradeStatus
import com.example.data.model.ExternalOracleSnapshot
import com.example.data.model.MemecoinMarketItem
import com.example.data.model.ProfitStrategySuggestion
import com.example.data.model.StrategySimMethodResult
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

// Members used here but declared elsewhere in DayTraderEngine: evaluateTick, sellAllImmediately,
// evaluateStrictLiveHardStop, evaluateEarlyUnderperformerExitReason, evaluateLiveFeeVerifiedNetProfitExit,
// scoreAPlusSetup, isEligibleLiveItem and the private SimScenario class.
object DayTraderEngine {

    /**
     * Replays every candidate trading method over fixed stress regimes plus up to six
     * eligible live market items, ranks the results and builds the summary suggestion.
     */
    fun runProfitStrategySimulation(
        marketItems: List<MemecoinMarketItem> = emptyList(),
        currentConfig: DayTradeConfig = DayTradeConfig(),
        learningMemory: AdaptiveLearningMemory = AdaptiveLearningMemory(),
        blacklistedDevProfiles: List<BlacklistedDevProfile> = emptyList(),
        externalOracle: ExternalOracleSnapshot? = null
    ): ProfitStrategySuggestion {
        // A fixed SOL price converts every USD and SOL amount. externalOracle affects only the
        // description tag.
        val solUsd = 185.0
        // The trade size is clamped to 5–2500 USD. At 185 USD per SOL that is about 0.027–13.5
        // SOL, so the 0.005 SOL floor is always exceeded.
        val baseTradeUsdFloat = currentConfig.tradeAmountUsd.coerceIn(5.0, 2500.0)
        val baseTradeSol = (baseTradeUsdFloat / solUsd).coerceAtLeast(0.005)

        // distinctBy keeps the first entry per tokenAddress. On duplicates, the explicit list wins
        // over the learning memory.
        val mergedBlacklist = (blacklistedDevProfiles + learningMemory.blacklistedDevProfiles).distinctBy { it.tokenAddress }

        // 1. Fixed stress regimes (15 regimes: winners, fades and losses)
        val finalRegimes = mutableListOf<SimScenario>(
            SimScenario(
                id = "s_breakout_1",
                label = "Early Coiling Gem +185%",
                tokenScore = 84,
                hasGemSignal = true,
                multipliers = listOf(1.03, 1.09, 1.19, 1.44, 1.95, 2.55, 2.85, 2.15)
            ),
            SimScenario(
                id = "s_breakout_2",
                label = "Solana Momentum +68%",
                tokenScore = 78,
                hasGemSignal = true,
                multipliers = listOf(1.025, 1.07, 1.15, 1.28, 1.48, 1.68, 1.54, 1.32)
            ),
            SimScenario(
                id = "s_shakeout_win",
                label = "Shakeout Then +48% Push",
                tokenScore = 74,
                hasGemSignal = false,
                multipliers = listOf(0.978, 1.015, 1.08, 1.18, 1.34, 1.48, 1.39, 1.24)
            ),
            SimScenario(
                id = "s_sweet_runner",
                label = "Steady +32% Breakout",
                tokenScore = 75,
                hasGemSignal = true,
                multipliers = listOf(1.035, 1.095, 1.175, 1.26, 1.32, 1.25, 1.14)
            ),
            SimScenario(
                id = "s_mid_runner",
                label = "High-LP Runner +95%",
                tokenScore = 86,
                hasGemSignal = true,
                multipliers = listOf(1.04, 1.12, 1.25, 1.52, 1.95, 1.78, 1.5)
            ),
            SimScenario(
                id = "s_green_shield_1",
                label = "Fast +21% Green Shield",
                tokenScore = 77,
                hasGemSignal = true,
                multipliers = listOf(1.022, 1.065, 1.14, 1.21, 1.13, 1.05)
            ),
            SimScenario(
                id = "s_green_shield_2",
                label = "Micro +9% Lock Before Fade",
                tokenScore = 79,
                hasGemSignal = false,
                multipliers = listOf(1.019, 1.045, 1.09, 1.03, 0.99)
            ),
            SimScenario(
                id = "s_coiling_pop",
                label = "Organic Coil +24% Climb",
                tokenScore = 81,
                hasGemSignal = true,
                multipliers = listOf(1.015, 1.042, 1.088, 1.16, 1.24, 1.19)
            ),
            SimScenario(
                id = "s_quick_double",
                label = "Low-Fee 2.1x Moonbag Surge",
                tokenScore = 88,
                hasGemSignal = true,
                multipliers = listOf(1.05, 1.16, 1.38, 1.75, 2.12, 2.02)
            ),
            SimScenario(
                id = "s_surprise_rev",
                label = "Controlled -3.8% Reversal",
                tokenScore = 73,
                hasGemSignal = false,
                multipliers = listOf(1.008, 0.962, 0.915, 0.860)
            ),
            SimScenario(
                id = "s_scalp_reject",
                label = "Fast +14% Scalp Then Fade",
                tokenScore = 64,
                hasGemSignal = false,
                multipliers = listOf(1.030, 1.080, 1.140, 1.090, 1.045, 0.960, 0.890)
            ),
            SimScenario(
                id = "s_chop_loss_1",
                label = "Choppy Failed Pump -14%",
                tokenScore = 44,
                hasGemSignal = false,
                multipliers = listOf(1.008, 0.981, 0.962, 0.935, 0.860)
            ),
            SimScenario(
                id = "s_chop_loss_2",
                label = "Instant Selloff -11%",
                tokenScore = 41,
                hasGemSignal = false,
                multipliers = listOf(0.985, 0.952, 0.920, 0.890)
            ),
            SimScenario(
                id = "s_fade_late",
                label = "Late Chased Top -10%",
                tokenScore = 55,
                hasGemSignal = false,
                multipliers = listOf(1.012, 0.975, 0.945, 0.905)
            ),
            SimScenario(
                id = "s_bull_trap",
                label = "Micro +7% Reject to -12%",
                tokenScore = 58,
                hasGemSignal = false,
                multipliers = listOf(1.030, 1.070, 1.015, 0.954, 0.880)
            )
        )

        // 2. Up to six eligible live market items are replayed as extra regimes
        val liveClean = marketItems.asSequence()
            .filter { isEligibleLiveItem(mergedBlacklist, learningMemory, it) }
            .take(6)
            .toList()

        var spikedCount = 0
        var strongBuySpikeCount = 0

        liveClean.forEachIndexed { idx, liveItem ->
            val conviction = scoreAPlusSetup(liveItem, learningMemory)
            // Flow needs both a buy ratio of at least 0.65 and a 5m change of 3–38%.
            val hasFlow = liveItem.buyPressureRatio >= 0.65 && liveItem.priceChange5m in 3.0..38.0
            // Exactly +2.0% is not counted as spiked, yet it still meets the >= 2.0 test in the
            // 66+ branch.
            if (liveItem.priceChange5m > 2.0) spikedCount++
            if (hasFlow) strongBuySpikeCount++

            val mult = when {
                // Branches are tried top-down and the first match wins. Only 80+ conviction with
                // flow gets the path peaking at 2.25x.
                conviction >= 80 && hasFlow -> listOf(1.03, 1.10, 1.22, 1.50, 2.25, 1.95)
                conviction >= 66 && liveItem.priceChange5m >= 2.0 -> listOf(1.025, 1.08, 1.17, 1.36, 1.28, 1.15)
                conviction >= 52 -> listOf(1.02, 1.09, 1.05, 0.98, 0.92)
                else -> listOf(0.988, 0.956, 0.910)
            }
            // Live regimes are named by index and symbol, so two items sharing a symbol still get
            // distinct ids.
            finalRegimes.add(
                SimScenario(
                    id = "live_${idx}_${liveItem.symbol}",
                    label = "Live ${liveItem.symbol}",
                    tokenScore = conviction,
                    hasGemSignal = liveItem.gemPotentialScore >= 75,
                    multipliers = mult
                )
            )
        }

        // 3. Candidate methods
        val methods = listOf(
            Triple(
                "baseline_naive",
                "Baseline Wide TP/SL (+25% / -9%)",
                currentConfig.copy(
                    hardTakeProfitPct = 25.0,
                    hardStopLossPct = 25.0,
                    minProfitGuardianTpPct = 24.0,
                    minProfitGuardianTrailDropPct = 10.0,
                    noSurpriseRugHardStopPct = 9.0,
                    tradeTimeBasedStopPct = 9.0,
                    minConfluenceScore = 35,
                    priorityFeeSol = DayTradeRouterMode.MULTI_DEX_FAST.defaultPrioritySol,
                    routerMode = DayTradeRouterMode.MULTI_DEX_FAST,
                    autoCompoundProfits = false,
                    dynamicVolTpEnabled = false
                )
            ),
            Triple(
                "fast_scalp",
                "Fast Scalp + Tight 4% Stop",
                currentConfig.copy(
                    hardTakeProfitPct = 45.0,
                    hardStopLossPct = 15.0,
                    minProfitGuardianTpPct = 6.0,
                    minProfitGuardianTrailDropPct = 2.5,
                    noSurpriseRugHardStopPct = 5.0,
                    tradeTimeBasedStopPct = 3.5,
                    minConfluenceScore = 55,
                    priorityFeeSol = DayTradeRouterMode.ULTRA_LOW_FEE.defaultPrioritySol,
                    routerMode = DayTradeRouterMode.ULTRA_LOW_FEE,
                    autoCompoundProfits = false,
                    dynamicVolTpEnabled = true,
                    liquidityGuardEnabled = true,
                    liquidityGuardMinUsd = 5_000_000.0
                )
            ),
            Triple(
                "momentum_ratchet",
                "Adaptive Momentum Ratchet + Green Shield",
                currentConfig.copy(
                    hardTakeProfitPct = 250.0,
                    hardStopLossPct = 20.0,
                    minProfitGuardianTpPct = 10.0,
                    minProfitGuardianTrailDropPct = 3.8,
                    noSurpriseRugHardStopPct = 5.0,
                    tradeTimeBasedStopPct = 3.5,
                    minConfluenceScore = 62,
                    priorityFeeSol = DayTradeRouterMode.ULTRA_LOW_FEE.defaultPrioritySol,
                    routerMode = DayTradeRouterMode.ULTRA_LOW_FEE,
                    autoCompoundProfits = true,
                    targetVolRisk = 2.0,
                    compoundWinStreakBoost = 1.5,
                    dynamicVolTpEnabled = true,
                    liquidityGuardEnabled = true,
                    liquidityGuardMinUsd = 5_000_000.0
                )
            ),
            Triple(
                "apex_ai_precision",
                "Apex 90% AI Precision Ratchet (Multi-Bot Sync)",
                currentConfig.copy(
                    hardTakeProfitPct = 350.0,
                    hardStopLossPct = 18.0,
                    minProfitGuardianTpPct = 9.0,
                    minProfitGuardianTrailDropPct = 2.8,
                    noSurpriseRugHardStopPct = 5.0,
                    tradeTimeBasedStopPct = 3.0,
                    minConfluenceScore = 72,
                    slippagePct = currentConfig.slippagePct.coerceIn(3, 5),
                    priorityFeeSol = DayTradeRouterMode.ULTRA_LOW_FEE.defaultPrioritySol,
                    routerMode = DayTradeRouterMode.ULTRA_LOW_FEE,
                    autoCompoundProfits = true,
                    targetVolRisk = 2.0,
                    compoundWinStreakBoost = 1.5,
                    relaxedHorizonLock = true,
                    dynamicVolTpEnabled = true,
                    liquidityGuardEnabled = true,
                    liquidityGuardMinUsd = 5_000_000.0
                )
            ),
            Triple(
                "liquidity_breakout",
                "Fee-Verified Net-Profit Accumulator (Bigger Winner Rider)",
                currentConfig.copy(
                    hardTakeProfitPct = 250.0,
                    hardStopLossPct = 18.0,
                    minProfitGuardianTpPct = 8.5,
                    minProfitGuardianTrailDropPct = 2.8,
                    noSurpriseRugHardStopPct = 5.0,
                    tradeTimeBasedStopPct = 3.0,
                    minConfluenceScore = 68,
                    slippagePct = currentConfig.slippagePct.coerceIn(3, 5),
                    priorityFeeSol = DayTradeRouterMode.ULTRA_LOW_FEE.defaultPrioritySol,
                    routerMode = DayTradeRouterMode.ULTRA_LOW_FEE,
                    autoCompoundProfits = true,
                    targetVolRisk = 2.0,
                    compoundWinStreakBoost = 1.5,
                    relaxedHorizonLock = true,
                    dynamicVolTpEnabled = true,
                    liquidityGuardEnabled = true,
                    liquidityGuardMinUsd = 5_000_000.0
                )
            ),
            Triple(
                "asymmetric_runner_rider",
                "Peak-Harvest Runner (+8% Lock • +18%/+32%/2x • -7.5% Stop)",
                DayTradeConfig.asymmetricRunnerRiderDefault().copy(
                    tradeAmountUsd = currentConfig.tradeAmountUsd,
                    chainScope = currentConfig.chainScope,
                    startingCapitalUsd = currentConfig.startingCapitalUsd
                )
            )
        )

        // 4. Sim all Methods
        val simResults = methods.map { (mId, mName, mConfig) ->
            var wins = 0
            // These accumulators are per method. Each method starts from zero profit, zero
            // drawdown and no win streak.
            var losses = 0
            var totalProfit = 0.0
            var totalGrossWins = 0.0
            var totalGrossLosses = 0.0
            var totalFees = 0.0
            var runningProfitUsd = 0.0
            var peakNetProfit = 0.0
            var maxDrawdown = 0.0
            var consecutiveWins = 0

            // A method only replays regimes whose tokenScore reaches its minConfluenceScore. At
            // 72, for example, ten fixed regimes qualify (73 to 88) and the five scored 41 to 64
            // drop out. The fallback to the first four regimes only applies if none qualify; those
            // four are always fixed regimes, because live ones are appended after.
            val applicableRegimes = finalRegimes.filter { it.tokenScore >= mConfig.minConfluenceScore }.ifEmpty {
                finalRegimes.take(4) // guarantee sample
            }

            applicableRegimes.forEachIndexed { regIdx, reg ->
                val tradeAmountUsdFloat = if (mConfig.autoCompoundProfits) {
                    // Compounded sizing reads runningProfitUsd and consecutiveWins as they stand
                    // after the previous regime, so the result depends on the order of
                    // applicableRegimes.
                    mConfig.resolveConvictionTradeUsd(
                        runningProfitUsd,
                        reg.tokenScore,
                        consecutiveWins
                    )
                } else {
                    baseTradeUsdFloat
                }
                // The SOL amount never drops below the base trade size in SOL, even if compounding
                // shrinks the USD amount.
                val safeAmountSol = (tradeAmountUsdFloat / solUsd).coerceAtLeast(baseTradeSol)

                // Example: if a router charges 30 bps on 100 USD, that is 0.30 USD, plus the
                // priority fee in SOL converted at 185 USD.
                var tradeFees = (mConfig.routerMode.feeBps / 10000.0) * tradeAmountUsdFloat + mConfig.priorityFeeSol * solUsd

                var simPos = DayTradePosition(
                    alertId = "sim_${mId}_${regIdx}",
                    tokenSymbol = reg.id.uppercase(),
                    tokenName = reg.label,
                    chainId = "solana",
                    dexId = "raydium",
                    tokenAddress = "sim_addr_$regIdx",
                    botMode = BotExecutionMode.SIMULATION_CURVE,
                    routerMode = mConfig.routerMode,
                    status = DayTradeStatus.OPEN,
                    capitalAllocatedUsd = tradeAmountUsdFloat,
                    entryAmountSol = safeAmountSol,
                    feesPaidUsd = tradeFees,
                    entryPriceUsd = 1.0,
                    currentPriceUsd = 1.0,
                    peakPriceUsd = 1.0,
                    priceHistory = listOf(1.0),
                    tokenScore = reg.tokenScore,
                    tradeReasons = if (reg.hasGemSignal) {
                        listOf("100x Gem", "A+ ${reg.tokenScore}/99")
                    } else {
                        listOf("A+ ${reg.tokenScore}/99")
                    },
                    openedAtMs = 1000L
                )

                // The position opens at 1000 ms. Ticks land at 8500, 12000, 15500 ms and so on,
                // 3500 ms apart, so time-based checks see the first tick 7.5 s after entry.
                var timeCursor = 5000L
                for (mult in reg.multipliers) {
                    // evaluateTick may already have closed the position on the previous step.
                    if (simPos.isClosed) break
                    timeCursor += 3500L

                    // evaluate tick
                    val tickRes = evaluateTick(simPos, mult, mConfig, timeCursor)
                    simPos = tickRes.updatedPosition

                    // The baseline method relies on evaluateTick alone. Every other method also
                    // gets the fee-verified, strict-stop and guardian exits, tried in that order;
                    // the first one that sells ends the regime.
                    if (!simPos.isClosed && !simPos.isMoonbagActive && mId != "baseline_naive") {
                        // Fee-verified net-profit exit while price is below its peak
                        if (mConfig.feeVerifiedMicroProfitExit && mult < simPos.peakPriceUsd) {
                            val netEval = evaluateLiveFeeVerifiedNetProfitExit(
                                simPos,
                                mult,
                                null,
                                mConfig,
                                timeCursor,
                                solUsd
                            )
                            if (netEval.shouldSellNow && netEval.triggerReason != null) {
                                val fastExit = sellAllImmediately(simPos, mConfig, netEval.triggerReason, timeCursor)
                                simPos = fastExit.updatedPosition
                                break
                            }
                        }

                        // Strict hard stop
                        val strictSl = evaluateStrictLiveHardStop(simPos, mConfig)
                        if (strictSl != null) {
                            val stopExit = sellAllImmediately(simPos, mConfig, strictSl, timeCursor)
                            simPos = stopExit.updatedPosition
                            break
                        }

                        // Guardian fade prevention
                        val guardianGate = evaluateEarlyUnderperformerExitReason(simPos, null, timeCursor, mConfig)
                        // Only guardian reasons containing "Bearish" or "Momentum"
                        // (case-sensitive) force an exit here; any other reason is ignored.
                        if (guardianGate != null && (guardianGate.contains("Bearish") || guardianGate.contains("Momentum"))) {
                            val fastExit = sellAllImmediately(simPos, mConfig, guardianGate, timeCursor)
                            simPos = fastExit.updatedPosition
                            break
                        }
                    }
                }

                // A position with an active moonbag is not force-sold at the end; its netProfitUsd
                // is counted as it stands.
                if (!simPos.isClosed && !simPos.isMoonbagActive) {
                    val freshExit = sellAllImmediately(simPos, mConfig, "Sim End Exit", timeCursor + 1000)
                    simPos = freshExit.updatedPosition
                }

                val grossWinLoss = simPos.netProfitUsd
                // The priority fee in USD is taken off the position's netProfitUsd once more. A
                // trade scores as a win only if its result still reaches zero after that
                // deduction.
                val netWinLoss = grossWinLoss - (mConfig.priorityFeeSol * solUsd)

                totalProfit += netWinLoss
                totalFees += simPos.feesPaidUsd
                runningProfitUsd += netWinLoss
                peakNetProfit = maxOf(peakNetProfit, runningProfitUsd)
                // Drawdown is measured from the best running profit so far. For example, running
                // +20 then a -5 trade gives running 15 and drawdown 5.
                val currentDrawdown = (peakNetProfit - runningProfitUsd).coerceAtLeast(0.0)
                maxDrawdown = maxOf(maxDrawdown, currentDrawdown)

                // A trade at exactly zero counts as a win.
                if (netWinLoss >= 0) {
                    wins++
                    consecutiveWins++
                    totalGrossWins += netWinLoss
                } else {
                    losses++
                    consecutiveWins = 0
                    totalGrossLosses += abs(netWinLoss)
                }
            }

            // applicableRegimes is never empty, so totalSims is at least 4. The floor of 1 only
            // guards the division.
            val totalSims = (wins + losses).coerceAtLeast(1)
            val winRatePct = (wins.toDouble() / totalSims.toDouble()) * 100.0
            // Example: 30 USD of wins against 12 USD of losses gives 2.5. The factor is capped at
            // 9.99. Losses of 0.01 USD or less count as none: 9.99 if anything was won, otherwise
            // 1.0.
            val profitFactor = if (totalGrossLosses > 0.01) {
                (totalGrossWins / totalGrossLosses).coerceAtMost(9.99)
            } else {
                if (totalGrossWins > 0) 9.99 else 1.0
            }
            // Average fees come from each position's feesPaidUsd, not from the extra priority-fee
            // deduction.
            val avgFees = totalFees / totalSims

            StrategySimMethodResult(
                mId,
                mName,
                mConfig,
                totalSims,
                wins,
                losses,
                winRatePct,
                totalProfit,
                profitFactor,
                maxDrawdown,
                avgFees,
                "$wins/${totalSims} wins (${String.format(Locale.US, "%.0f%%", winRatePct)}) • PF ${String.format(Locale.US, "%.2f", profitFactor)}x • Max DD $${String.format(Locale.US, "%.2f", maxDrawdown)}"
            )
        }

        // 5. Rank by net profit, then win rate, then profit factor (all descending)
        val byNetProfitDesc = compareByDescending<StrategySimMethodResult> { it.netProfitUsd }
        // Ties in net profit fall back to win rate, then to profit factor.
        val byWinRateDesc = compareByDescending<StrategySimMethodResult> { it.winRatePct }
        val byProfitFactorDesc = compareByDescending<StrategySimMethodResult> { it.profitFactor }
        val orderedResults = simResults.sortedWith(
            byNetProfitDesc.then(byWinRateDesc).then(byProfitFactorDesc)
        )
        // methods always holds six entries, so first() cannot fail.
        val winnerRoi = orderedResults.first()
        // The baseline is always present. If it also ranks first, the edge is zero.
        val baseline = simResults.first { it.methodId == "baseline_naive" }
        // The edge goes negative only if the winner earned less than the baseline, which the
        // ordering rules out.
        val roiByoutUsd = winnerRoi.netProfitUsd - baseline.netProfitUsd

        val oracleTag = externalOracle?.fearGreedValue?.let { fng ->
            " • External F&G $fng"
        } ?: ""
        // Branches are checked in order. The "Bullish" text needs at least three live items with
        // flow.
        val liveRegimeDesc = if (liveClean.isEmpty()) {
            "Multi-Bot Stress Lab (${finalRegimes.size} Regimes • AI Gen v${learningMemory.evolutionGeneration}$oracleTag)"
        } else if (strongBuySpikeCount >= 3) {
            "Bullish Live Tape ($spikedCount/${liveClean.size} surging • AI Gen v${learningMemory.evolutionGeneration}$oracleTag)"
        } else {
            "Unified Live Tape ($spikedCount/${liveClean.size} green across ${finalRegimes.size} regimes • AI Gen v${learningMemory.evolutionGeneration}$oracleTag)"
        }

        return ProfitStrategySuggestion(
            System.currentTimeMillis(),
            finalRegimes.size,
            liveRegimeDesc,
            orderedResults,
            winnerRoi,
            baseline.netProfitUsd,
            "Sim Benchmark: ${winnerRoi.name} (${winnerRoi.winRatePct.roundToInt()}% Sim WR, ${if (winnerRoi.netProfitUsd >= 0) "+" else ""}$${String.format(Locale.US, "%.2f", winnerRoi.netProfitUsd)} PnL vs +${String.format(Locale.US, "$%.2f", roiByoutUsd)} edge) • Gate >=${winnerRoi.config.minConfluenceScore}/99 & -${String.format(Locale.US, "%.1f%%", winnerRoi.config.strictLiveStopPct)} Force-Sell Stop.",
            false
        )
    }

}
