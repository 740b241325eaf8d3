package com.example.data.model

import java.util.Locale

data class DayTradeConfig(
    val tradeAmountUsd: Double = 5.0,
    val quickTakeProfitPct: Double = 250.0,
    val proSellStartPct: Double = 20.0,
    val trailingLockActivatePct: Double = 12.0,
    val trailingDropPct: Double = 4.0,
    val hardStopLossPct: Double = 9.0,
    val strictLiveStopPct: Double = 4.5,
    val minConfluenceScore: Int = 35,
    val slippagePct: Int = 3,
    val priorityFeeSol: Double = 0.000015,
    val routerMode: DayTradeRouterMode = DayTradeRouterMode.ULTRA_LOW_FEE,
    val keepMoonbagOnRunners: Boolean = true,
    val moonbagMinMultiple: Double = 2.0,
    val moonbagReserveUsd: Double = 1.5,
    val rentTargetUsd: Double = 2000.0,
    val guruSurvivalMode: Boolean = true,
    val autoChainNextTrade: Boolean = true,
    val autoCompoundProfits: Boolean = true,
    val setupCostTargetUsd: Double = 5.0,
    val maxConcurrentTrades: Int = 5,
    val maxHoldSeconds: Int = 600,
    val chainScope: DayTradeChainScope = DayTradeChainScope.SOL_AND_BNB,
    val startingCapitalUsd: Double = 31.0,
    val strictAutoBuyInUsd: Boolean = true,
    val requireAllBotsConsensus: Boolean = true,
    val minConsensusVotes: Int = 4,
    val feeVerifiedMicroProfitExit: Boolean = true,
    val maxEntryMarketCapUsd: Double = 5_000_000.0,
    val allowCohortSixDollarUpgrade: Boolean = true,
    val minLiquidityUsd: Double = 20_000.0,
    val skip5mSwingExceedingStop: Boolean = true,
    val asymmetricRunnerRiderMode: Boolean = false,
    val maxEntryPriceImpactPct: Double = 3.0,
    val maxRoundTripSpreadPct: Double = 2.2,
    val chopFearTier1TakeProfitPct: Double = 11.5,
    val chopFearLockTriggerPct: Double = 7.0,
    val fearModeMinLiquidityUsd: Double = 40_000.0,
    val minLiveVolume5mUsd: Double = 6_000.0,
    val requirePaperValidationBeforeLive: Boolean = false
) {
    fun resolveSolAmount(solPriceUsd: Double): Double {
        // A price of 1.0 or less is treated as unusable, and $185 is assumed instead. The result
        // never goes below 0.005 SOL; at $185, $5 gives about 0.027 SOL.
        val rate = if (solPriceUsd > 1.0) solPriceUsd else 185.0
        return (tradeAmountUsd / rate).coerceAtLeast(0.005)
    }

    /**
     * Position size for the next entry.
     * 15% of cumulative net profit reinvested once profit exceeds $1, hard ceiling 2× base ticket.
     */
    fun resolveEffectiveTradeUsd(cumulativeNetProfitUsd: Double): Double {
        // Compounding starts only once profit exceeds $1. At $20 profit, 5 + 0.15 × 20 = 8;
        // profits above about $33 hit the 2× ceiling of $10.
        if (!autoCompoundProfits || cumulativeNetProfitUsd <= 1.0) return tradeAmountUsd
        val compounded = tradeAmountUsd + (0.15 * cumulativeNetProfitUsd)
        // coerceIn throws when min > max, so tradeAmountUsd must not be negative.
        return compounded.coerceIn(tradeAmountUsd, tradeAmountUsd * 2.0)
    }

    /**
     * Confluence-weighted sizing: stronger setups get a larger USD ticket, weaker ones scale down.
     * Tiers — max-conviction bets (≥90), (≥85), standard approved (≥72), sub-outlier shrink (<55).
     */
    fun resolveConvictionTradeUsd(
        cumulativeNetProfitUsd: Double,
        confluenceScore: Int,
        winStreak: Int = 0
    ): Double {
        // ── Goal-aware aggressive compounding: during active run (profit between $15 and the rent target),
        //    re-invest 22% of profit into each ticket so sizing accelerates the path to the target.
        //    This converts profit momentum into bigger positions without changing floor/ceiling guards.
        val baseCompounded = if (autoCompoundProfits && guruSurvivalMode && cumulativeNetProfitUsd >= 15.0 && cumulativeNetProfitUsd < rentTargetUsd) {
            // The 22% boost applies only while profit is in [15, rentTargetUsd) and both flags are
            // on. At $50 profit, 5 + 11 = 16, which is clamped to the 2.4× ceiling of $12.
            val goalBoosted = tradeAmountUsd + (0.22 * cumulativeNetProfitUsd)
            goalBoosted.coerceIn(tradeAmountUsd, tradeAmountUsd * 2.4)
        } else {
            resolveEffectiveTradeUsd(cumulativeNetProfitUsd)
        }
        // Win-streak adds 4% per consecutive up to 3 (caps compound stacking).
        val streakBonus = (winStreak.coerceIn(0, 3)) * 0.04
        // Branch order matters because the `< 55` test sits after the `>= 72` test, so scores
        // 55–71 fall to 1.00. With score 90 and streak 3 the multiplier is 1.45 + 0.12 = 1.57,
        // while the standard tier gets only half the streak bonus.
        val convictionMultiplier = when {
            confluenceScore >= 90 -> 1.45 + streakBonus   // APEX MAX CONVICTION
            confluenceScore >= 85 -> 1.25 + streakBonus   // HIGH CONVICTION (Pro Rider floor)
            confluenceScore >= 72 -> 1.10 + streakBonus * 0.5 // STANDARD (Guru rider approve)
            confluenceScore < 55  -> 0.85                  // LOW CONVICTION scale-down
            else                   -> 1.00                  // DEFAULT / Fast momentum
        }
        // With a $5 base the floor equals the base, so the 0.85 low-conviction scale-down is
        // clamped back up: 5 × 0.85 = 4.25 becomes 5.0. The ceiling is 2.8× the base, $14 at $5.
        val floorUsd = minOf(tradeAmountUsd, 5.0)
        return (baseCompounded * convictionMultiplier).coerceIn(floorUsd, tradeAmountUsd * 2.8)
    }

    // This uses the same price fallback and 0.005 SOL floor as resolveSolAmount, applied to the
    // compounded USD size.
    fun resolveCompoundedSolAmount(solPriceUsd: Double, cumulativeNetProfitUsd: Double): Double {
        val rate = if (solPriceUsd > 1.0) solPriceUsd else 185.0
        val usdSize = resolveEffectiveTradeUsd(cumulativeNetProfitUsd)
        return (usdSize / rate).coerceAtLeast(0.005)
    }

    // This uses the same price fallback and 0.005 SOL floor, applied to the conviction-weighted
    // USD size.
    fun resolveConvictionSolAmount(
        solPriceUsd: Double,
        cumulativeNetProfitUsd: Double,
        confluenceScore: Int,
        winStreak: Int = 0
    ): Double {
        val rate = if (solPriceUsd > 1.0) solPriceUsd else 185.0
        val usdSize = resolveConvictionTradeUsd(cumulativeNetProfitUsd, confluenceScore, winStreak)
        return (usdSize / rate).coerceAtLeast(0.005)
    }

    // ═══════════════════════════════════════════════════════════════════════════════════
    // ═══════════ DUAL ORDER-SIZE RESOLVERS (Asymmetric $5-Base Strategy) ═══════════
    // ═══════════════════════════════════════════════════════════════════════════════════

    /**
     * STRICT $5 FIXED SIZE — Always-On Auto-Buy default.
     * Auto-triggered orders fill at exactly $5.00 while the strict flag is on.
     *
     * @param isAutoTriggered  TRUE when auto-scanner dispatches the order (not manual UI entry).
     * @param cumulativeNetProfitUsd  Track cumulative net in case user flipped the flag.
     * @param confluenceScore  Fallback conviction scalar for sizing when user toggled the flag off.
     * @param winStreak  Win-streak compounding bonus applied on fallback sizing path.
     */
    fun resolveOrderSizeUsd(
        isAutoTriggered: Boolean,
        cumulativeNetProfitUsd: Double,
        confluenceScore: Int,
        winStreak: Int = 0
    ): Double {
        return when {
            // This check must come first: an auto-triggered order with the strict flag on is
            // always exactly $5.00, whatever tradeAmountUsd is.
            isAutoTriggered && strictAutoBuyInUsd -> {
                // Auto-scan path + flag ON: fixed $5 strict size.
                5.0
            }
            else -> {
                // Strict flag or runner-rider mode: base ticket (at least $5);
                // otherwise confluence-weighted sizing.
                if (strictAutoBuyInUsd || asymmetricRunnerRiderMode) {
                    // This covers manual orders under the strict flag and all orders in
                    // runner-rider mode; only with both off does confluence sizing apply.
                    tradeAmountUsd.coerceAtLeast(5.0)
                } else {
                    resolveConvictionTradeUsd(cumulativeNetProfitUsd, confluenceScore, winStreak)
                }
            }
        }
    }

    /** SOL equivalent of resolveOrderSizeUsd — applies dual-sizing strategy at live SOL price. */
    fun resolveOrderSolAmount(
        solPriceUsd: Double,
        isAutoTriggered: Boolean,
        cumulativeNetProfitUsd: Double,
        confluenceScore: Int,
        winStreak: Int = 0
    ): Double {
        // The 0.005 SOL floor can exceed the USD ticket at high prices; at $2000 per SOL it is
        // worth $10.
        val rate = if (solPriceUsd > 1.0) solPriceUsd else 185.0
        val usdSize = resolveOrderSizeUsd(isAutoTriggered, cumulativeNetProfitUsd, confluenceScore, winStreak)
        return (usdSize / rate).coerceAtLeast(0.005)
    }

    /**
     * Cohort-aware ticket sizing for auto-ignition upgrades:
     *  - Runner-rider mode     → base ticket, or 1.25× (max $10) on a verified apex setup, limited by bankroll
     *  - Apex 100% setup       → $7 tier
     *  - Qualifying cohort     → $6 tier
     *  - Otherwise             → base ticket
     *
     * @param isAutoTriggered     TRUE when auto-scanner dispatches the order.
     * @param confluenceScore     Confluence score for conviction tiering.
     * @param approvalsCount      Total checkpoint approvals (6/6 triggers cohort upgrade review).
     * @param expectedProfitEdgePct  Expected profit edge in percent.
     * @param availableBankrollUsd   Bankroll available for the upgraded ticket.
     * @param is100PctApexVerified   TRUE when the apex setup has full-mode proof.
     */
    fun resolveCohortAdaptiveTicketUsd(
        isAutoTriggered: Boolean,
        confluenceScore: Int,
        approvalsCount: Int = 0,
        expectedProfitEdgePct: Double = 0.0,
        availableBankrollUsd: Double = Double.MAX_VALUE,
        is100PctApexVerified: Boolean = true
    ): Double {
        val baseTicket = if (isAutoTriggered && strictAutoBuyInUsd) 5.0 else tradeAmountUsd.coerceAtLeast(5.0)
        // The runner-rider path runs only when the strict flag is off, and it returns before the
        // cohort $6/$7 tiers. upscaleMax is 1.25× base capped at $10: a $5 base gives 6.25 and an
        // $8 base gives 10.
        if (asymmetricRunnerRiderMode && !strictAutoBuyInUsd) {
            val upscaleSignal = is100PctApexVerified &&
                approvalsCount == 6 &&
                confluenceScore >= 95 &&
                expectedProfitEdgePct >= 24.0
            // Hard-capped at $10 for bankroll safety.
            val upscaleMax = (baseTicket * 1.25).coerceIn(baseTicket, maxOf(baseTicket, 10.0))
            // The 0.01 tolerance lets a bankroll a cent short, such as 9.995 for a $10 ticket,
            // still qualify.
            val bankrollAdjustedTest = upscaleSignal && availableBankrollUsd + 0.01 >= upscaleMax
            return when {
                bankrollAdjustedTest -> upscaleMax
                availableBankrollUsd + 0.01 >= baseTicket -> baseTicket
                else -> availableBankrollUsd.coerceAtLeast(5.0).coerceAtMost(baseTicket)
            }
        }
        // The $6/$7 upgrades apply only to a base of about $5 (up to 5.05); any larger base ticket
        // is returned unchanged.
        if (!allowCohortSixDollarUpgrade || baseTicket > 5.05) return baseTicket
        // Apex 100%-accuracy gate = full-mode proof + 6/6 + compound ≥97 + edge ≥28%.
        // Upgrades only apply when the bankroll covers the bigger ticket.
        val isApex100PctAccuracySetup = is100PctApexVerified &&
            approvalsCount == 6 &&
            confluenceScore >= 97 &&
            expectedProfitEdgePct >= 28.0
        // Any one of these four conditions qualifies for the $6 tier.
        val qualifiesDoubledCohort =
            (approvalsCount == 6 && confluenceScore >= 80) ||
                (approvalsCount >= 5 && confluenceScore >= 86) ||
                confluenceScore >= 90 ||
                (confluenceScore >= 84 && expectedProfitEdgePct >= 12.0)
        // The $7 tier needs the apex gate and at least $6.99 in bankroll. An apex setup with a
        // $6.50 bankroll drops to $6, and one below $5.99 keeps the base ticket.
        val upscaleTarget = when {
            isApex100PctAccuracySetup && availableBankrollUsd + 0.01 >= 7.0 -> 7.0
            (isApex100PctAccuracySetup || qualifiesDoubledCohort) && availableBankrollUsd + 0.01 >= 6.0 -> 6.0
            else -> baseTicket
        }
        return upscaleTarget
    }

    fun resolveCohortAdaptiveSolAmount(
        solPriceUsd: Double,
        isAutoTriggered: Boolean,
        confluenceScore: Int,
        approvalsCount: Int = 0,
        expectedProfitEdgePct: Double = 0.0,
        availableBankrollUsd: Double = Double.MAX_VALUE,
        is100PctApexVerified: Boolean = true
    ): Double {
        // This uses the same price fallback and 0.005 SOL floor as the other SOL resolvers.
        val rate = if (solPriceUsd > 1.0) solPriceUsd else 185.0
        val usdSize = resolveCohortAdaptiveTicketUsd(
            isAutoTriggered, confluenceScore, approvalsCount, expectedProfitEdgePct,
            availableBankrollUsd, is100PctApexVerified
        )
        return (usdSize / rate).coerceAtLeast(0.005)
    }

    /** Round-trip fee as a fraction of invested USD. */
    val feeFractionRoundTrip: Double
        get() = (routerMode.feeBps / 10_000.0) * 2.0

    /** Selectivity tier label for UI */
    val selectivityTierLabel: String
        get() = when {
            // Runner-rider mode takes precedence over the score tiers. toInt truncates, so 12.0
            // shows as 12. Locale.US keeps the stop as "7.5" rather than "7,5".
            asymmetricRunnerRiderMode ->
                "Peak-Harvest Runner (+${trailingLockActivatePct.toInt()}% Lock • +${proSellStartPct.toInt()}% Cuts • -${String.format(Locale.US, "%.1f", strictLiveStopPct)}% Stop)"
            minConfluenceScore >= 90 -> "$minConfluenceScore%+ Ultra A+ Guru"
            minConfluenceScore >= 75 -> "$minConfluenceScore%+ Pro Conviction"
            minConfluenceScore >= 60 -> "$minConfluenceScore%+ Fast Momentum"
            else -> "$minConfluenceScore%+ All-Weather Guru"
        }

    // Fields not set in this bundle take the constructor defaults, for example rentTargetUsd 2000,
    // guruSurvivalMode true and requirePaperValidationBeforeLive false.
    companion object {
        /**
         * Peak-harvest runner-rider bundle: rides short pumps and cuts the tail fast when the move fails.
         * - Size: $8 (×1.6 vs $5 base).
         * - Lock trigger: +8% activates trailing.
         * - Stops: 7.5% hard / strict-live.
         */
        fun asymmetricRunnerRiderDefault(): DayTradeConfig = DayTradeConfig(
            tradeAmountUsd = 8.0,
            quickTakeProfitPct = 400.0,
            proSellStartPct = 18.0,
            trailingLockActivatePct = 8.0,
            trailingDropPct = 3.5,
            hardStopLossPct = 7.5,
            strictLiveStopPct = 7.5,
            minConfluenceScore = 62,
            slippagePct = 3,
            priorityFeeSol = DayTradeRouterMode.ULTRA_LOW_FEE.defaultPrioritySol,
            routerMode = DayTradeRouterMode.ULTRA_LOW_FEE,
            keepMoonbagOnRunners = true,
            moonbagMinMultiple = 2.0,
            moonbagReserveUsd = 2.0,
            autoChainNextTrade = true,
            autoCompoundProfits = true,
            maxConcurrentTrades = 5,
            maxHoldSeconds = 1800,
            strictAutoBuyInUsd = false,
            requireAllBotsConsensus = true,
            minConsensusVotes = 5,
            feeVerifiedMicroProfitExit = false,
            maxEntryMarketCapUsd = 5_000_000.0,
            allowCohortSixDollarUpgrade = true,
            minLiquidityUsd = 30_000.0,
            skip5mSwingExceedingStop = true,
            asymmetricRunnerRiderMode = true,
            maxEntryPriceImpactPct = 2.5,
            maxRoundTripSpreadPct = 2.2,
            chopFearTier1TakeProfitPct = 11.5,
            chopFearLockTriggerPct = 7.0,
            fearModeMinLiquidityUsd = 40_000.0,
            minLiveVolume5mUsd = 6_000.0
        )
    }
}
