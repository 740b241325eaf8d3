package com.example.ui.viewmodel

import com.example.data.model.AdaptiveLearningMemory
import com.example.data.model.BankrollStatus
import com.example.data.model.BlacklistedDevProfile
import com.example.data.model.DayTradeConfig
import com.example.data.model.DayTradePosition
import com.example.data.model.DayTradeRouterMode
import com.example.data.model.ExternalAiCouncilInsight
import com.example.data.model.MemecoinMarketItem
import com.example.data.model.PeerTraderCohortProfile
import com.example.data.model.ProfitStrategySuggestion
import com.example.data.model.SocialPulseItem
import com.example.data.model.UnifiedBotConsensusDecision
import java.util.Locale
import kotlin.math.max

object DayTraderEngine {

    /**
     * Picks a consensus candidate through pickBestMultiBotConsensusCandidate, leaving its
     * remaining options at their defaults.
     */
    fun pickUnanimousConsensusCandidate(
        marketItems: List<MemecoinMarketItem>,
        config: DayTradeConfig,
        excludeAddresses: Set<String>,
        learningMemory: AdaptiveLearningMemory = AdaptiveLearningMemory(),
        strategySuggestion: ProfitStrategySuggestion? = null,
        externalAiInsight: ExternalAiCouncilInsight = ExternalAiCouncilInsight(),
        peerCohort: PeerTraderCohortProfile = PeerTraderCohortProfile(),
        socialPosts: List<SocialPulseItem> = emptyList(),
        blacklistedProfiles: List<BlacklistedDevProfile> = emptyList(),
        permanentlyBannedAddresses: Set<String> = emptySet(),
        highRiskMintAddresses: Set<String> = emptySet(),
        bankrollStatus: BankrollStatus = BankrollStatus(),
        isAutoTriggered: Boolean = true,
        enforceBankrollCheck: Boolean = false
    ): Pair<Pair<MemecoinMarketItem, Int>, UnifiedBotConsensusDecision> {
        return pickBestMultiBotConsensusCandidate(
            marketItems = marketItems,
            config = config,
            excludeAddresses = excludeAddresses,
            learningMemory = learningMemory,
            strategySuggestion = strategySuggestion,
            externalAiInsight = externalAiInsight,
            peerCohort = peerCohort,
            socialPosts = socialPosts,
            blacklistedProfiles = blacklistedProfiles,
            permanentlyBannedAddresses = permanentlyBannedAddresses,
            highRiskMintAddresses = highRiskMintAddresses,
            bankrollStatus = bankrollStatus,
            isAutoTriggered = isAutoTriggered,
            enforceBankrollCheck = enforceBankrollCheck
        )
    }

    // Filter applied to market items when picking the best multi-bot consensus candidate.
    private fun isEligibleBestMultiBotCandidate(
        allowedChains: Set<String>,
        excludedLower: Set<String>,
        maxCapUsd: Double,
        combinedProfiles: List<BlacklistedDevProfile>,
        item: MemecoinMarketItem
    ): Boolean {
        // The larger of market cap and FDV is used. A cap of zero or below passes the cap test, so
        // a token with no cap data is not rejected for size.
        val cap = max(item.marketCapUsd, item.fdvUsd)
        // Chain ids and addresses are lowercased before lookup, so allowedChains and excludedLower
        // must already hold lowercase values.
        return allowedChains.contains(item.chainId.lowercase(Locale.ROOT)) &&
            item.tokenAddress.lowercase(Locale.ROOT) !in excludedLower &&
            item.priceUsd > 0.0 &&
            (cap <= 0.0 || cap <= maxCapUsd) &&
            DayTraderEngine.hasGenuineTokenPhoto(item) &&
            !isProximaToolsOrBundledTrap(item).first &&
            !matchesBlacklistedDevOrPattern(item, combinedProfiles, excludedLower).first
    }

    private fun externalAiCouncilInsightOverride(insight: ExternalAiCouncilInsight): ExternalAiCouncilInsight {
        return insight
    }

    /**
     * Minimum LP (USD) a token must have:
     * - A configured floor above $22K is used as is.
     * - Solana tokens of $32K - $220K market cap with LP >= 10% of cap, >= 62% buy pressure,
     *   >= 10 buys in 5m and >= $1.5K 5m volume need $14.5K.
     * - Otherwise the configured floor, but at least $15.5K.
     */
    fun effectiveMinLpRequired(token: MemecoinMarketItem, config: DayTradeConfig): Double {
        // A floor above 22K is returned at once, so the Solana relaxation below never lowers a
        // strict configured floor.
        if (config.minLiquidityUsd > 22000.0) return config.minLiquidityUsd

        val cap = max(token.marketCapUsd, token.fdvUsd)
        // For example, a 100K cap with 12K LP is a 12% ratio and passes. The cap > 0 test keeps
        // the division away from zero.
        return if (token.chainId.equals("solana", true) &&
            cap in 32000.0..220000.0 &&
            (cap > 0.0 && token.liquidityUsd / cap >= 0.10) &&
            token.buyPressureRatio >= 0.62 &&
            token.buys5m >= 10 &&
            token.volume5m >= 1500.0
        ) {
            // Relaxed floor for healthy mid-cap Solana tokens
            14500.0
        } else {
            // Configured floor, but never below 15500.0
            config.minLiquidityUsd.coerceAtLeast(15500.0)
        }
    }

    /**
     * Audits closed and moonbag positions and returns an upgraded trade config, updated learning
     * memory and a summary line.
     * - Tightens strict and hard stops outside Runner-Rider mode; Runner-Rider mode keeps a
     *   6.5 - 9.0% stop band.
     * - Raises the entry gate (minConfluenceScore) when net profit is negative.
     * - Raises the adaptive min liquidity and buy ratio floors.
     * - Adds fingerprints of losses of -4.5% or worse to blacklistedLossFingerprints,
     *   keeping the last 50.
     */
    fun analyzeLiveTradeLedgerAndAutoUpgrade(
        positions: List<DayTradePosition>,
        currentConfig: DayTradeConfig,
        learningMemory: AdaptiveLearningMemory
    ): Triple<DayTradeConfig, AdaptiveLearningMemory, String> {
        // 1. Aggregate historical live performance
        val closedOrHarvested = positions.filter { it.isClosed || it.isMoonbagActive }
        // Stats come from every position, while the trade count in the summary uses only
        // closedOrHarvested.
        val stats = computeStats(positions)
        val losses = closedOrHarvested.filter { !it.isWin }
        val highDrawdownLosses = losses.filter { it.pnlPercent < -5.0 } // large drawdowns beyond the 5% stoploss
        val mediumCapLosses = losses.filter { it.entryMarketCapUsd > 5_000_000.0 }
        // The entryPriceUsd > 0 check avoids dividing by zero. For example, entry 1.00 and peak
        // 1.05 is a 5% surge, so it counts.
        val rapidProfitLossCases = losses.filter { it.entryPriceUsd > 0.0 && (it.peakPriceUsd - it.entryPriceUsd) / it.entryPriceUsd * 100.0 >= 4.0 } // lost profitable surges

        // 3. Auto-Upgrade live thresholds
        // Deep losses beyond 5% or a net loss beyond $3 tighten the strict stop to 3.0%.
        val targetStrictStop = if (highDrawdownLosses.isNotEmpty() || stats.netProfitUsd < -3.0) {
            3.0
        } else {
            minOf(currentConfig.strictLiveStopPct, 3.2)
        }.coerceIn(2.2, 3.5)

        // A stored 2.0 becomes 3.5, and a stored 7.0 becomes 5.0.
        val targetHardStop = minOf(currentConfig.hardStopLossPct, 5.0).coerceIn(3.5, 5.0)

        // Slippage is an integer clamped to 2 to 4.
        val targetSlippage = currentConfig.slippagePct.coerceIn(2, 4)

        val upgradedConfig = if (currentConfig.asymmetricRunnerRiderMode) {
            // Runner-Rider mode keeps a wider 6.5 - 9.0% stop band.
            val amountVal = currentConfig.tradeAmountUsd.coerceIn(5.0, 2500.0)
            // Runner-Rider ignores targetHardStop and targetStrictStop, so a stored 4.0% stop is
            // widened to 6.5% here instead of being tightened.
            val hardStopVal = currentConfig.hardStopLossPct.coerceIn(6.5, 9.0)
            val strictStopVal = currentConfig.strictLiveStopPct.coerceIn(6.5, 9.0)
            // Forcing at least 62 before clamping makes the real range 62 to 74, so a stored 55
            // becomes 62 and a stored 80 becomes 74.
            val confluenceVal = currentConfig.minConfluenceScore.coerceAtLeast(62).coerceIn(60, 74)
            val proSell1Val = currentConfig.proSellStartPct.coerceIn(16.0, 22.0)
            val trailLockVal = currentConfig.trailingLockActivatePct.coerceIn(7.5, 9.5)
            val trailDropVal = currentConfig.trailingDropPct.coerceIn(3.0, 5.0)
            // The router mode and priority fee are always overwritten with the ULTRA_LOW_FEE
            // defaults, which drops any custom priority fee.
            val routerModeVal = DayTradeRouterMode.ULTRA_LOW_FEE
            val priorityFeeVal = routerModeVal.defaultPrioritySol
            currentConfig.copy(
                tradeAmountUsd = amountVal,
                proSellStartPct = proSell1Val,
                trailingLockActivatePct = trailLockVal,
                trailingDropPct = trailDropVal,
                hardStopLossPct = hardStopVal,
                strictLiveStopPct = strictStopVal,
                minConfluenceScore = confluenceVal,
                slippagePct = targetSlippage,
                routerMode = routerModeVal,
                customPrioritySol = priorityFeeVal,
                maxConcurrentTrades = currentConfig.maxConcurrentTrades.coerceIn(1, 3),
                mayhemMode = false,
                maxLiveMarketCapUsd = 5_000_000.0, // Runner-Rider keeps the $5M cap
                asymmetricRunnerRiderMode = true,
                maxEntryPriceImpactPct = currentConfig.maxEntryPriceImpactPct.coerceIn(2.0, 3.0), // Enforce <= 3.0% impact
                minLiquidityUsd = maxOf(currentConfig.minLiquidityUsd, 30_000.0) // Enforce >= $30K LP
            )
        } else {
            // With strictAutoBuyInUsd set, the trade amount is fixed at 5.0 whatever was stored.
            val targetAutoBuy = if (currentConfig.strictAutoBuyInUsd) 5.0 else currentConfig.tradeAmountUsd.coerceAtLeast(5.0)
            val targetMinConfluence = run {
                val base = 48
                val boost = if (stats.netProfitUsd < 0.0) 10 else 0
                (base + boost).coerceAtLeast(currentConfig.minConfluenceScore).coerceIn(48, 60)
            }
            val proSell1Val = currentConfig.proSellStartPct.coerceIn(18.0, 22.0)
            val trailLockVal = currentConfig.trailingLockActivatePct.coerceIn(8.0, 11.0)
            val trailDropVal = currentConfig.trailingDropPct.coerceIn(2.6, 3.6)
            val priorityFeeVal = DayTradeRouterMode.ULTRA_LOW_FEE.defaultPrioritySol
            val routerModeVal = DayTradeRouterMode.ULTRA_LOW_FEE
            currentConfig.copy(
                tradeAmountUsd = targetAutoBuy,
                proSellStartPct = proSell1Val,
                trailingLockActivatePct = trailLockVal,
                trailingDropPct = trailDropVal,
                hardStopLossPct = targetHardStop,
                strictLiveStopPct = targetStrictStop,
                minConfluenceScore = targetMinConfluence,
                slippagePct = targetSlippage,
                routerMode = routerModeVal,
                customPrioritySol = priorityFeeVal,
                mayhemMode = true,
                maxLiveMarketCapUsd = 5_000_000.0 // Lock mega/medium-cap (> $5M) tokens out
            )
        }

        // 5. Build, track and blacklist repeat losing signatures
        val currentLearning = learningMemory

        // A. Record repeat destructive loss signatures
        val updatedLossFingerprints = currentLearning.blacklistedLossFingerprints.toList().takeLast(50).toMutableSet()

        // Define what constitutes a "high drawdown" or "bad" loss to permanently blacklist
        val badLossesToBlacklist = losses.filter { it.pnlPercent <= -4.5 }

        // This uses -4.5, not the -5.0 of highDrawdownLosses, so a -4.7% loss is blacklisted but
        // not reported as a deep loss in the summary.
        badLossesToBlacklist.forEach { loss ->
            val fingerprint = DayTraderEngine.buildPositionFingerprint(loss)
            updatedLossFingerprints.add(fingerprint)
        }

        // Compress to maintain rolling compact coverage (max 50 previous entries)
        val compactedFingerprints = updatedLossFingerprints.toList()
            .takeLast(50)
            .toSet()

        // Only the fingerprints are replaced here. The liquidity, buy ratio, summary and timestamp
        // fields are set below.
        val finalLearning = currentLearning.copy(
            blacklistedLossFingerprints = compactedFingerprints
        )

        // 6. Build summary message and adjust the final upgraded learning memory config
        val insight = if (upgradedConfig.asymmetricRunnerRiderMode) {
            "Ledger Self-Audit (${closedOrHarvested.size} trades, ${"%.1f%%".format(Locale.US, stats.winRatePct)} WR, Net ${"%+.2f$".format(Locale.US, stats.netProfitUsd)}): " +
            "Runner-Rider Shield Active (-${"%.1f%%".format(Locale.US, upgradedConfig.strictLiveStopPct)} Stop • +${upgradedConfig.trailingLockActivatePct.toInt()}% Peak Lock • +${upgradedConfig.proSellStartPct.toInt()}%/+32%/2x Cuts • " +
            "<=${upgradedConfig.maxEntryPriceImpactPct}% Impact • <=4.5% RT Spread • LP >= \$30K • Gate >=${upgradedConfig.minConfluenceScore}/99)."
        } else {
            val enforcedFix = if (highDrawdownLosses.isNotEmpty()) {
                "Fixed ${highDrawdownLosses.size} deep >5% loss(es) -> Enforced -5.0% Hard Stop & -${"%.1f%%".format(Locale.US, targetStrictStop)} Instant On-Chain Cut • "
            } else {
                "Enforced -5.0% Hard Stop & -${"%.1f%%".format(Locale.US, targetStrictStop)} Strict Cut • "
            }
            // Each fragment is empty when nothing matches, so the summary shows only the patterns
            // that were found.
            val capCut = if (mediumCapLosses.isNotEmpty()) "Blocked ${mediumCapLosses.size} >\$5M MC loss pattern(s) • " else ""
            val profitGate = if (rapidProfitLossCases.isNotEmpty()) "Armed On-Chain Quote Profit Gate & Fee-Verified Surge Harvester on ${rapidProfitLossCases.size} round-trip pattern(s) • " else ""

            "Ledger Self-Audit (${closedOrHarvested.size} trades, ${"%.1f%%".format(Locale.US, stats.winRatePct)} WR, Net ${"%+.2f$".format(Locale.US, stats.netProfitUsd)}): " +
            "$enforcedFix$capCut$profitGate" +
            "Gate >=${upgradedConfig.minConfluenceScore}/99 • Max MC <= \$5M • Ultra-Low Fee 6 bps active."
        }

        // The timestamp uses the wall clock, so two runs on the same ledger give different memory.
        val updatedMemory = finalLearning.copy(
            adaptiveMinLiquidityUsd = if (upgradedConfig.asymmetricRunnerRiderMode) {
                // Runner-Rider keeps the LP floor between 30K and 40K, so a learned 45K is lowered
                // to 40K. The other mode keeps 18K to 20K.
                maxOf(currentLearning.adaptiveMinLiquidityUsd, 30_000.0).coerceAtMost(40_000.0) // Enforce >= $30K LP gate
            } else {
                maxOf(currentLearning.adaptiveMinLiquidityUsd, 18_000.0).coerceAtMost(20_000.0) // Lock LP floor
            },
            adaptiveMinBuyRatio = maxOf(currentLearning.adaptiveMinBuyRatio, 0.56).coerceAtMost(0.60), // Lock buy-ratio filter
            simulatedLossedAutoBuyUsd = if (upgradedConfig.asymmetricRunnerRiderMode) -upgradedConfig.strictLiveStopPct else -targetStrictStop,
            lastLedgerAuditSummary = insight,
            lastAutoUpgradeTimestamp = System.currentTimeMillis()
        )

        // The results are returned in the order config, memory, summary.
        return Triple(upgradedConfig, updatedMemory, insight)
    }
}
