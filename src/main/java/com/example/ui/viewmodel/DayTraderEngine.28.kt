package com.example.ui.viewmodel

import com.example.data.model.AdaptiveLearningMemory
import com.example.data.model.BankrollStatus
import com.example.data.model.BlacklistedDevProfile
import com.example.data.model.DayTradeChainScope
import com.example.data.model.DayTradeConfig
import com.example.data.model.ExternalAiCouncilInsight
import com.example.data.model.MemecoinMarketItem
import com.example.data.model.PeerTraderCohortProfile
import com.example.data.model.ProfitStrategySuggestion
import com.example.data.model.SocialPulseItem
import com.example.data.model.UnifiedBotConsensusDecision
import com.example.data.model.WsMintVelocitySnapshot
import com.example.data.repository.MarketRepository
import java.util.Locale

object DayTraderEngine {

    // ==========================================
    // RECURRING BATCH PICKER (6-Bot Unified Consensus Gate)
    // ==========================================
    /**
     * Picks the single best token out of the live market sweep list.
     * Runs the six-bot consensus on the top-ranked candidates and prefers approved ones,
     * then find-a-way candidates; otherwise returns the strongest rejected decision.
     */
    fun pickBestMultiBotConsensusCandidate(
        marketItems: List<MemecoinMarketItem>,
        config: DayTradeConfig,
        excludeAddresses: Set<String>,
        learningMemory: AdaptiveLearningMemory,
        strategySuggestion: ProfitStrategySuggestion?,
        externalAiInsight: ExternalAiCouncilInsight,
        peerCohort: PeerTraderCohortProfile,
        socialPosts: List<SocialPulseItem>,
        blacklistedProfiles: List<BlacklistedDevProfile>,
        permanentlyBannedAddresses: Set<String>,
        highRiskMintAddresses: Set<String>,
        bankrollStatus: BankrollStatus,
        isAutoTriggered: Boolean,
        enforceBankrollCheck: Boolean = true,
        allowFindAWayFallback: Boolean = true,
        wsHotMints: Map<String, WsMintVelocitySnapshot> = emptyMap(),
        everTradedAddresses: Set<String> = emptySet(),
        previouslyLostAddresses: Set<String> = emptySet()
    ): Pair<Pair<MemecoinMarketItem, Int>?, UnifiedBotConsensusDecision?> {
        val multiBotEngineStart = System.nanoTime()
        val chainScopeSet = when (config.chainScope) {
            DayTradeChainScope.SOLANA_ONLY -> setOf("solana")
            DayTradeChainScope.BNB_ONLY -> setOf("bsc")
            DayTradeChainScope.BASE_ONLY -> setOf("base")
            // The combined scope admits Base as well as Solana and BSC, so every scope is a subset
            // of the three chains.
            DayTradeChainScope.SOL_AND_BNB -> setOf("solana", "bsc", "base")
        }
        // Exclusions are matched case-insensitively: this set is lowercased, and so is each token
        // address checked against it.
        val excludedLower = (excludeAddresses + permanentlyBannedAddresses + previouslyLostAddresses).map { it.lowercase() }.toSet()
        // When a token appears in both lists, distinctBy keeps the first, so the passed-in profile
        // wins over the one from learning memory.
        val combinedBlacklistedProfiles = (blacklistedProfiles + learningMemory.blacklistedDevProfiles)
            .distinctBy { it.tokenAddress.lowercase() }
        // Wrapped and native base tokens are dropped before anything else, so they never reach the
        // regime read, the clusters or the consensus.
        val cleanMarketItems = marketItems.filterNot { MarketRepository.isWrappedOrNativeBaseToken(it.tokenAddress, it.symbol) }

        val precomputedMarketRegime = assessLiveMarketRegime(cleanMarketItems)
        // Clusters are keyed by chain plus cluster key, so the same key on two chains stays
        // separate. Items with a blank key are dropped, and a sweep of fewer than two items builds
        // no clusters.
        val precomputedSeasonalClusters = if (cleanMarketItems.size >= 2) {
            cleanMarketItems.groupBy { item ->
                val clusterKey = extractSeasonalClusterKey(item)
                item.chainId.lowercase() to clusterKey
            }.filterKeys { it.second.isNotBlank() }
        } else {
            emptyMap()
        }

        // A non-positive configured cap means no user cap, and 5,000,000 USD applies instead.
        val maxMcUsdHardCap = config.maxEntryMarketCapUsd.takeIf { it > 0.0 } ?: 5_000_000.0

        // ==========================================
        // 2. 🏎️ ELITE PRE-SORT & INTELLIGENT HARD-CUT FILTER
        // ==========================================
        // Filter the sweep, rank it and keep only the top 65 tokens for the consensus pass.
        val preSortedAndCommitteeEvaluated = cleanMarketItems
            .asSequence()
            .filter { item ->
                val chainLower = item.chainId.lowercase()
                // Items with no cap data (market cap and FDV both zero or below) pass the cap
                // check only on these chains.
                val isAutoAllowed = chainLower in setOf("solana", "bsc", "base")

                // Buys must exceed 85% of sells: 10 sells need at least 9 buys. There must also be
                // at least 3 trades and 85 USD of 5m volume.
                chainLower in chainScopeSet &&
                item.tokenAddress.lowercase() !in excludedLower &&
                run {
                    // The larger of market cap and FDV must fit under the cap. A token with a 40k
                    // cap but a 6M FDV fails under the default cap.
                    val mc = maxOf(item.marketCapUsd, item.fdvUsd)
                    if (mc <= 0.0) {
                        isAutoAllowed
                    } else {
                        // Hard cutoff sweep limits
                        mc <= maxMcUsdHardCap
                    }
                } &&
                item.tokenAddress !in combinedBlacklistedProfiles.map { it.tokenAddress }.toSet() &&
                item.buys5m > item.sells5m * 0.85 &&
                (item.buys5m + item.sells5m) >= 3 &&
                item.volume5m >= 85.0
            }
            .sortedByDescending { item ->
                val mc = maxOf(item.marketCapUsd, item.fdvUsd)
                val sweepCapUsd = config.maxEntryMarketCapUsd.takeIf { it > 0.0 } ?: 5_000_000.0
                val isDeepRunner = item.liquidityUsd >= 15_000.0 ||
                    (item.volume5m >= 850.0 && item.priceChange1h in 1.5..75.0)
                val inTradableMcSweet = mc >= 55_000.0 && mc <= sweepCapUsd
                val isTacticalCompliant = mc <= sweepCapUsd

                // Every item that passed the filter is within the cap, so the lowest tier any of
                // them gets is 60,000.
                val survivalBoost = when {
                    isDeepRunner -> 1_800_000.0
                    inTradableMcSweet && item.volume5m >= 1_800.0 -> 420_000.0
                    isTacticalCompliant -> 60_000.0
                    else -> 0.0
                }
                // With volume5m 1,000, 20 buys and 10,000 USD of liquidity, this gives 9,200 +
                // 2,900 + 2,200 = 14,300 before the boost.
                var score = (item.volume5m * 9.2) + survivalBoost +
                    (item.buys5m.toDouble() * 145.0) + (item.liquidityUsd * 0.22)

                // The penalty sinks already-traded tokens below untraded peers, but it does not
                // remove them.
                if (item.tokenAddress.lowercase() in everTradedAddresses.map { it.lowercase() }.toSet()) {
                    score -= 1_200_000.0
                }

                // The snapshot map is looked up by lowercased address. Example: 2 SOL net with 10
                // buys adds 100,000 + 12,000, and migration adds a further 450,000.
                val wsSnap = wsHotMints[item.tokenAddress.lowercase()]
                val wsVelocityScore = if (wsSnap != null) {
                    (wsSnap.netSol60s * 50_000.0) + (wsSnap.buys60s * 1_200.0) +
                        (if (wsSnap.isMigrated) 450_000.0 else 0.0)
                } else 0.0

                val socialHaystack = socialPosts
                    .filter { it.matchesToken(item.symbol, item.tokenAddress) }
                    .joinToString(" ") { "${it.text} ${it.language ?: ""}" }
                val socialBurstBoost = learningMemory.classifyMintSocialSentimentTilt(socialHaystack)

                // Mentions match the address or symbol as a case-insensitive substring. The count
                // is capped at 4, so this adds at most 340,000.
                val telegramMentionsCount = learningMemory.telegramSignals.count { tsig ->
                    tsig.strategyRole.equals("ASYM_CONVICTION", ignoreCase = true) &&
                    (tsig.text.contains(item.tokenAddress, ignoreCase = true) || tsig.text.contains(item.symbol, ignoreCase = true))
                }.coerceAtMost(4)
                val telegramHubBoost = telegramMentionsCount * 85_000.0

                score + wsVelocityScore + (socialBurstBoost * 0.45) + telegramHubBoost
            }
            .take(65)
            .toList()

        // When the tradable 55k-to-cap band is healthy, auto runs drop micro caps below 35k and thin pools.
        val coiledSweetSpotHealthCount = preSortedAndCommitteeEvaluated.count { item ->
            val mc = maxOf(item.marketCapUsd, item.fdvUsd)
            // This counts items that are healthy inside the tradable band of 55k up to the cap.
            val inTradableMcSweet = mc >= 55_000.0 && mc <= maxMcUsdHardCap
            inTradableMcSweet &&
                item.liquidityUsd >= effectiveMinLpRequired(item, config) &&
                item.priceChange5m >= 0.25 &&
                effectiveBuyFlowRatio(item) >= 0.54
        }
        // Only auto runs with at least 6 healthy band items tighten the list. Unknown-cap items
        // survive the 35k floor, but every item must meet its minimum LP.
        val preSortedAndCommitteeEvaluatedFinal = if (isAutoTriggered && coiledSweetSpotHealthCount >= 6) {
            preSortedAndCommitteeEvaluated.filter { item ->
                val mc = maxOf(item.marketCapUsd, item.fdvUsd)
                (mc <= 0.0 || mc >= 35_000.0) &&
                    item.liquidityUsd >= effectiveMinLpRequired(item, config)
            }
        } else preSortedAndCommitteeEvaluated

        val approvedCommitteeCandidates = mutableListOf<Triple<MemecoinMarketItem, Int, UnifiedBotConsensusDecision>>()
        val sessionLockAdaptiveCandidates = mutableListOf<Triple<MemecoinMarketItem, Int, UnifiedBotConsensusDecision>>()
        var strictestFallbackDecision: UnifiedBotConsensusDecision? = null
        // Strict auto buy-in sizes against a 5 USD floor. Otherwise the configured ticket is used,
        // never below 5.
        val bankrollTicketFloorUsdForLock = if (isAutoTriggered && config.strictAutoBuyInUsd) 5.0 else config.tradeAmountUsd.coerceAtLeast(5.0)
        // The 0.01 tolerance absorbs rounding. With the bankroll check off, the find-a-way lane is
        // never blocked on funds.
        val bankrollSufficientForSessionLock = !enforceBankrollCheck ||
            bankrollStatus.availableToDeployUsd + 0.01 >= bankrollTicketFloorUsdForLock
        var unanimousSultanBasketFound = 0
        // The scan stops after six unanimous approvals that score at least 94.
        val MIN_WINNER_SCORE_TO_STOP_SCAN = 94

        for (item in preSortedAndCommitteeEvaluatedFinal) {
            val enrichedInsight = externalAiCouncilInsightOverride(externalAiInsight)

            // The regime and clusters are precomputed once for the whole sweep. Peer context uses
            // the full clean list, not only the top 65.
            val decision = evaluateUnifiedMultiBotConsensus(
                item = item,
                config = config,
                learningMemory = learningMemory,
                strategySuggestion = strategySuggestion,
                externalAiInsight = enrichedInsight,
                peerCohort = peerCohort,
                socialPosts = socialPosts,
                blacklistedProfiles = combinedBlacklistedProfiles,
                permanentlyBannedAddresses = permanentlyBannedAddresses,
                highRiskMintAddresses = highRiskMintAddresses,
                bankrollStatus = bankrollStatus,
                isAutoTriggered = isAutoTriggered,
                enforceBankrollCheck = enforceBankrollCheck,
                allMarketItemsCluster = cleanMarketItems,
                wsHotMints = wsHotMints,
                everTradedAddresses = everTradedAddresses,
                previouslyLostAddresses = previouslyLostAddresses,
                precomputedRegime = precomputedMarketRegime,
                precomputedSeasonalClusters = precomputedSeasonalClusters
            )

            // A fallback carrying a zero-sell / already-traded / paid-boost trap veto yields to a cleaner near-miss.
            fun UnifiedBotConsensusDecision.hasTrapRefusalVeto(): Boolean =
                consensusSummary.contains("Zero-Sell", ignoreCase = true) ||
                    consensusSummary.contains("Already traded", ignoreCase = true) ||
                    consensusSummary.contains("Paid-Boost", ignoreCase = true)
            // The fallback is only reported when nothing is bought. A decision with no trap veto
            // replaces one that has it. Between equals, more approvals win, then a higher score: 4
            // approvals at 60 beats 3 at 90.
            val currentHasTrapVeto = decision.hasTrapRefusalVeto()
            val fallbackHasTrapVeto = strictestFallbackDecision?.hasTrapRefusalVeto() == true
            if (strictestFallbackDecision == null ||
                (fallbackHasTrapVeto && !currentHasTrapVeto) ||
                (fallbackHasTrapVeto == currentHasTrapVeto &&
                    (decision.approvalsCount > (strictestFallbackDecision?.approvalsCount ?: -1) ||
                        (decision.approvalsCount == (strictestFallbackDecision?.approvalsCount ?: -1) &&
                            decision.unifiedProfitScorePct > (strictestFallbackDecision?.unifiedProfitScorePct ?: 0))))) {
                strictestFallbackDecision = decision
            }

            // The find-a-way branch below runs only while no candidate has been approved yet. It
            // is also off in asymmetric runner mode and when the bankroll cannot fund the ticket
            // floor.
            if (decision.approvedForBuy) {
                // Approved candidates are ranked by the better of the A+ setup score and the deliberation score
                val aPlusSetupScoreValue = scoreAPlusSetup(item, learningMemory, wsHotMints)
                // The approved candidate is ranked on whichever is higher, the setup score or the
                // consensus score.
                val finalEffectiveSetupSelectionScore = maxOf(aPlusSetupScoreValue, decision.unifiedProfitScorePct)
                approvedCommitteeCandidates.add(Triple(item, finalEffectiveSetupSelectionScore, decision))

                if (decision.approvalsCount == 6 && decision.unifiedProfitScorePct >= MIN_WINNER_SCORE_TO_STOP_SCAN) {
                    unanimousSultanBasketFound++
                    if (unanimousSultanBasketFound >= 6) break
                }
            } else if (allowFindAWayFallback && !config.asymmetricRunnerRiderMode && bankrollSufficientForSessionLock && approvedCommitteeCandidates.isEmpty()) {
                // Find-a-way lane: a rejected candidate may still qualify when every safety shield is clean.
                val isBscCandidate = item.chainId.equals("bsc", ignoreCase = true) || item.chainId.contains("bnb", ignoreCase = true)
                // Every chain that is not BSC, Base included, is inspected as a Solana mint.
                val isSolanaMintCandidate = !isBscCandidate
                // Outside Solana, a ticket floor under 15 USD in the combined scope blocks this
                // lane.
                val isCrossChainMicroStrikeForLock = !item.chainId.equals("solana", ignoreCase = true) &&
                    bankrollTicketFloorUsdForLock < 15.0 &&
                    config.chainScope == DayTradeChainScope.SOL_AND_BNB
                val lockForensicAnalysis = inspectForRugPatterns(item, learningMemory, isSolanaMintCandidate, true)
                val lockDevEdge = detectComplainedDevOrFarmPattern(item, learningMemory)
                val lockSeasonalEdge = analyzeSeasonalAndCopycatEdge(item, cleanMarketItems, combinedBlacklistedProfiles, precomputedSeasonalClusters)
                val lockedOnBadDevId = highRiskMintAddresses.any { it.equals(item.tokenAddress, ignoreCase = true) }
                val lockMcUsd = maxOf(item.marketCapUsd, item.fdvUsd)
                // Unknown cap passes. Otherwise the floor is 30k, which is lower than the 35k
                // tightening floor.
                val lockMcAboveAggressionFloor = lockMcUsd <= 0.0 || lockMcUsd >= 30_000.0
                val lockMinPoolLpUsd = effectiveMinLpRequired(item, config)
                // The tighter of the two stops applies, but never below 2%.
                val lockStopLimitPct = minOf(config.hardStopLossPct, config.strictLiveStopPct).coerceAtLeast(2.0)
                val lockLiveBuyPressureRatio = effectiveBuyFlowRatio(item)
                val isDeepLiquidityRunnerForLock = isVerifiedDeepLiquidityOrganicRunner(
                    item.liquidityUsd, item.volume5m, item.buys5m, item.sells5m,
                    lockLiveBuyPressureRatio, item.priceChange1h
                )
                val lock5mVolatilityGuard = exceeds5mVolatilityGuard(
                    item.priceChange5m, lockLiveBuyPressureRatio, lockStopLimitPct, config.skip5mSwingExceedingStop,
                    item.liquidityUsd, item.volume5m, item.buys5m, item.sells5m, item.priceChange1h
                )
                val momentumWithin5mStopMove = !lock5mVolatilityGuard
                // Hard safety vetoes from the consensus are never unlocked by this lane.
                val hasHardRefusalVetoForLock = decision.blockingVetoes.any { veto ->
                    veto.contains("Liquidity", ignoreCase = true) ||
                    veto.contains("5m candle swing", ignoreCase = true) ||
                    veto.contains("Late extended", ignoreCase = true) ||
                    veto.contains("Sluggish", ignoreCase = true) ||
                    veto.contains("Already traded", ignoreCase = true) ||
                    veto.contains("Previously lost", ignoreCase = true) ||
                    veto.contains("Proxima", ignoreCase = true) ||
                    veto.contains("Anti-Rug", ignoreCase = true) ||
                    veto.contains("RugCheck", ignoreCase = true) ||
                    veto.contains("Zero-Sell", ignoreCase = true) ||
                    veto.contains("Honeypot", ignoreCase = true) ||
                    veto.contains("blacklisted", ignoreCase = true) ||
                    veto.contains("Paid-Boost", ignoreCase = true) ||
                    veto.contains("Missing genuine", ignoreCase = true)
                }
                // At least one 5m sell and two 1h sells are required, as evidence that selling
                // works.
                val hasTwoWaySellFlowForLock = item.sells5m >= 1 && item.sells1h >= 2

                val wsLockSnapshot = wsHotMints[item.tokenAddress.lowercase()]
                // A migrated mint counts as a boost. So does at least 1.5 SOL net with 4 or more
                // buys that outnumber sells. The boost waives several momentum, volume and chase
                // checks below.
                val socialPulseWsHasMintBoost = wsLockSnapshot != null && (wsLockSnapshot.isMigrated ||
                    (wsLockSnapshot.netSol60s >= 1.5 && wsLockSnapshot.buys60s >= 4 && wsLockSnapshot.buys60s > wsLockSnapshot.sells60s))
                // A dump means 3 or more sells whose SOL exceeds 1.4 times the buy SOL: with 2 SOL
                // bought, more than 2.8 SOL sold.
                val isWsDumpForLock = wsLockSnapshot != null && wsLockSnapshot.sells60s >= 3 &&
                    wsLockSnapshot.sellSol60s > wsLockSnapshot.buySol60s * 1.4

                // The seasonal adjustment can push the score out of range, so it is clamped to
                // 0..99.
                val lockBaseScore = (scoreAPlusSetup(item, learningMemory, wsHotMints) + lockSeasonalEdge.scoreAdjustment).coerceIn(0, 99)

                // A deep runner may be up to 55% on 5m. Any other token is rejected above 34%, or
                // above 24% when 1h is also above 85%.
                val notVerticalBlowoffForLock = if (isDeepLiquidityRunnerForLock) {
                    item.priceChange5m <= 55.0
                } else {
                    !(item.priceChange5m > 24.0 && item.priceChange1h > 85.0) && !(item.priceChange5m > 34.0)
                }
                val notLateExtendedChaseForLock = socialPulseWsHasMintBoost ||
                    (!(item.priceChange1h >= 120.0 && lockLiveBuyPressureRatio < 0.62) &&
                        !(item.priceChange1h >= 240.0 && item.priceChange5m >= 10.0 && lockLiveBuyPressureRatio < 0.68))
                val notSluggishHighCapForLock = socialPulseWsHasMintBoost || !(lockMcUsd >= 900_000.0) ||
                    (!(item.priceChange5m < 1.5) && !(item.volume5m < 3_500.0) && !(lockLiveBuyPressureRatio < 0.56))

                // All ranges here are inclusive. The 5m ceiling follows the blow-off limit for
                // deep runners.
                val isGreenVwapAccumulationForLock =
                    item.priceChange5m in 0.15..(if (isDeepLiquidityRunnerForLock) 55.0 else 24.0) &&
                    item.priceChange1h >= -18.0 &&
                    (lockLiveBuyPressureRatio >= 0.525 || socialPulseWsHasMintBoost) &&
                    item.buys5m >= item.sells5m &&
                    ((item.volume5m >= 550.0 && item.buys5m >= 4) || socialPulseWsHasMintBoost) &&
                    lockBaseScore >= 40

                val isArmedBearVReversalBounceForLock =
                    item.priceChange5m in 1.2..24.0 &&
                    item.priceChange1h in -28.0..0.0 &&
                    lockLiveBuyPressureRatio >= 0.55 &&
                    item.buys5m >= 6 &&
                    item.buys5m > item.sells5m &&
                    item.volume5m >= 600.0 &&
                    lockBaseScore >= 42

                val isHighVelocityMultiVenueRunnerForTactic = isHighVelocityMultiVenueRunner(item, lockMinPoolLpUsd)
                val isTacticalMultiVenueRunnerForTactic = isHighVelocityMultiVenueRunnerForTactic &&
                    lockBaseScore >= 42

                // This setup is a flat 5m move (-0.8 to 0.15%) on a positive 1h, with at least 25k
                // LP or the pool minimum if higher.
                val isDeepLpVolatileDipReclaimForLock =
                    item.priceChange5m in -0.8..0.15 &&
                    item.priceChange1h >= 1.5 &&
                    item.liquidityUsd >= maxOf(25_000.0, lockMinPoolLpUsd) &&
                    lockLiveBuyPressureRatio >= 0.53 &&
                    item.buys5m >= item.sells5m &&
                    (item.volume5m >= 450.0 || socialPulseWsHasMintBoost) &&
                    lockBaseScore >= 40

                // The lock needs every shield clear, at least one setup true, and at least 3 of 6
                // bot approvals.
                val isLockAcceptable = !hasHardRefusalVetoForLock &&
                    lockForensicAnalysis.isClean &&
                    !lockDevEdge.isBlocked &&
                    !lockSeasonalEdge.isBlockedCopycat &&
                    !lockedOnBadDevId &&
                    !isCrossChainMicroStrikeForLock &&
                    !isWsDumpForLock &&
                    momentumWithin5mStopMove &&
                    lockMcAboveAggressionFloor &&
                    hasTwoWaySellFlowForLock &&
                    item.liquidityUsd >= lockMinPoolLpUsd &&
                    notVerticalBlowoffForLock &&
                    notLateExtendedChaseForLock &&
                    notSluggishHighCapForLock &&
                    (isGreenVwapAccumulationForLock || isArmedBearVReversalBounceForLock ||
                        isTacticalMultiVenueRunnerForTactic || isDeepLpVolatileDipReclaimForLock) &&
                    decision.approvalsCount >= 3

                if (isLockAcceptable) {
                    // The score is floored at 72, or 78 for tactical runners, and capped at 90. A
                    // base of 50 becomes 72, 85 stays 85, and 95 becomes 90.
                    val finalAdaptiveLockScore = maxOf(lockBaseScore, if (isTacticalMultiVenueRunnerForTactic) 78 else 72).coerceIn(72, 90)
                    // With the bankroll check off, the deployable amount is unbounded, so only the
                    // cohort rules size the ticket.
                    val finalAdaptiveTicketUsd = config.resolveCohortAdaptiveTicketUsd(
                        isAutoTriggered = isAutoTriggered, cohortFitScore = finalAdaptiveLockScore,
                        consensusApprovalsCount = decision.approvalsCount, consensusExpectedProfitEdgePct = decision.expectedProfitEdgePct,
                        bankrollDeployableUsd = if (enforceBankrollCheck) bankrollStatus.availableToDeployUsd else Double.MAX_VALUE
                    )
                    val lockModeLabel = when {
                        socialPulseWsHasMintBoost -> "WS + FIND-A-WAY"
                        isTacticalMultiVenueRunnerForTactic -> "TACTICAL VENUE RUNNER"
                        else -> "ADAPTIVE FIND-A-WAY"
                    }
                    val lockSetupLabel = if (isTacticalMultiVenueRunnerForTactic) "TACTICAL RUNNER BREAKOUT" else "FIND-A-WAY GREEN ACCUMULATION"
                    // 🔧 TOKEN ID & DECISION TRAIL
                    val finalActionCharterReason = "$lockSetupLabel BUY ($finalAdaptiveLockScore% • ${decision.approvalsCount}/6 bots • ${item.dexId.uppercase()}): ${item.symbol} (${item.chainId.uppercase()}) cleared ALL Anti-Rug, Photo, Dev & 2-Way Sell shields (5m ${"%+.1f%%".format(Locale.US, item.priceChange5m)}, ${(lockLiveBuyPressureRatio * 100).toInt()}% buys, LP $${formatCompactMetric(item.liquidityUsd)}) • $${"%.2f".format(Locale.US, finalAdaptiveTicketUsd)}."
                    // The copy flips approval and the score. The consensus decision itself is left
                    // as returned.
                    val unlockedByScanFatigue = decision.copy(
                        finalPositionTicketUsd = finalAdaptiveTicketUsd,
                        approvedForBuy = true,
                        unifiedProfitScorePct = finalAdaptiveLockScore,
                        executionGhostScreenStateLabel = lockModeLabel,
                        actionPlanCharterReason = finalActionCharterReason
                    )
                    sessionLockAdaptiveCandidates.add(Triple(item, finalAdaptiveLockScore, unlockedByScanFatigue))
                }
            }
        }

        // Rank approved candidates: vote count first, then WS velocity, then selection score, deliberation score and liquidity
        val committeeWithSultanBoostRanked = compareBy<Triple<MemecoinMarketItem, Int, UnifiedBotConsensusDecision>> { it.third.approvalsCount }
            .thenBy { wsHotMints[it.first.tokenAddress.lowercase()]?.netSol60s ?: 0.0 }
            .thenBy { it.second }
            .thenBy { it.third.unifiedProfitScorePct }
            .thenBy { it.first.liquidityUsd }

        // Comparators ascend, so the max has the most votes. On a full tie, maxWithOrNull keeps
        // the earlier item, which is the higher pre-sorted one.
        val bestApprovedCommitteeCandidate = approvedCommitteeCandidates.maxWithOrNull(committeeWithSultanBoostRanked)

        // The duration covers the whole sweep and is at least 1 ms. It overwrites the per-decision
        // timing.
        val totalSearchSweepMs = ((System.nanoTime() - multiBotEngineStart) / 1_000_000L).coerceAtLeast(1L)

        // An approved candidate always wins over any find-a-way candidate.
        if (bestApprovedCommitteeCandidate != null) {
            val committeeChampionFinalDecision = bestApprovedCommitteeCandidate.third.copy(
                consensusDurationMs = totalSearchSweepMs
            )
            return Pair(
                Pair(bestApprovedCommitteeCandidate.first, bestApprovedCommitteeCandidate.second),
                committeeChampionFinalDecision
            )
        }

        // Rank and select highest scoring adaptive candidate from Find-A-Way loop
        val findAWayRankWithCounterPenalties = compareBy<Triple<MemecoinMarketItem, Int, UnifiedBotConsensusDecision>> { it.third.approvalsCount }
            .thenBy { wsHotMints[it.first.tokenAddress.lowercase()]?.netSol60s ?: 0.0 }
            .thenBy { it.second }
            .thenBy { it.third.expectedProfitEdgePct }
            .thenBy { it.first.volume5m }
            .thenBy { it.first.liquidityUsd }

        // Find-a-way ties are broken by edge, then 5m volume, before liquidity.
        val bestSessionLockAdaptiveWinner = sessionLockAdaptiveCandidates.maxWithOrNull(findAWayRankWithCounterPenalties)

        if (bestSessionLockAdaptiveWinner != null) {
            val combinedTrailDecision = bestSessionLockAdaptiveWinner.third.copy(
                consensusDurationMs = totalSearchSweepMs
            )
            return Pair(
                Pair(bestSessionLockAdaptiveWinner.first, bestSessionLockAdaptiveWinner.second),
                combinedTrailDecision
            )
        }

        // The result is null when nothing was evaluated. Otherwise it is the best rejection,
        // returned with no token.
        val finalSniperSkipDecision = strictestFallbackDecision?.copy(
            consensusDurationMs = totalSearchSweepMs
        )
        return Pair(null, finalSniperSkipDecision)
    }

}
