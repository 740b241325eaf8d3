/*
 * Picks one day-trade candidate and its score from the current pool. It tries the multi-bot
 * consensus pick first and, when the config allows, falls back to a chain-comparison pick. The
 * consensus path calls DayTraderEngine with view-model state, publishes the decision, writes it
 * into the caller's holder and builds a pre-buy audit covering the three chains. The fallback path
 * publishes the audit returned by the comparison call instead. A null result means no candidate
 * was accepted.
 */
package com.example.ui.viewmodel

import com.example.data.model.DayTradeConfig
import com.example.data.model.DualChainPreBuyAudit
import com.example.data.model.MemecoinMarketItem

import java.util.Locale

import kotlin.jvm.internal.Ref

/**
 * Returns the chosen item with its score, which the audit text shows as a value out of 99. Chain
 * readiness and latency come from the caller, and a null latency falls back to the latency held in
 * the view model. Both engine calls read whatever list candidatePool holds at the time of the
 * call.
 */
private suspend fun executeDayTradeChosenWithScore(
    cfg: DayTradeConfig,
    candidatePool: Ref.ObjectRef<List<MemecoinMarketItem>>,
    excludeAddrs: Set<String>,
    currentLearningMemory: com.example.data.model.AdaptiveLearningMemory,
    viewModel: MoonPulseViewModel,
    liveSocialPosts: List<com.example.data.model.SocialPulseItem>,
    bannedAddrs: Set<String>,
    bankrollStatus: com.example.data.model.BankrollStatus,
    isAutoTriggered: Boolean,
    mode: com.example.data.model.BotExecutionMode,
    everTradedAddrs: Set<String>,
    previouslyLostAddrs: Set<String>,
    precomputedCouncilDecision: Ref.ObjectRef<com.example.data.model.UnifiedBotConsensusDecision?>,
    solChainReady: Boolean,
    solLatencyNow: Long?,
    bscChainReady: Boolean,
    bscLatencyNow: Long?,
    baseChainReady: Boolean,
    baseLatencyNow: Long?,
    liveMinLpOverride: Double,
    baseTradeUsd: Double
): Pair<MemecoinMarketItem, Int>? {
    // Runner-rider mode switches off the find-a-way fallback of the consensus pick.
    val allowLiveFindAWay = !cfg.asymmetricRunnerRiderMode
    // Bankroll checks are enforced for automatic runs and for PUMP_PORTAL_LIVE, so a manual run in
    // any other mode skips them.
    val (bestInCohort, topDecision) = DayTraderEngine.pickBestMultiBotConsensusCandidate(
        marketItems = candidatePool.element,
        config = cfg,
        excludeAddresses = excludeAddrs,
        learningMemory = currentLearningMemory,
        strategySuggestion = viewModel._profitStrategySuggestion.value,
        externalAiInsight = viewModel._externalAiCouncilInsight.value,
        peerCohort = viewModel._peerTraderCohortProfile.value,
        socialPosts = liveSocialPosts,
        blacklistedProfiles = viewModel._blacklistedDevProfiles.value,
        permanentlyBannedAddresses = bannedAddrs,
        highRiskMintAddresses = viewModel.seenAuditBlockedRugs,
        bankrollStatus = bankrollStatus,
        isAutoTriggered = isAutoTriggered,
        enforceBankrollCheck = isAutoTriggered || mode == com.example.data.model.BotExecutionMode.PUMP_PORTAL_LIVE,
        allowFindAWayFallback = allowLiveFindAWay,
        wsHotMints = viewModel.liveWsRepo.getRecentHotMints(),
        everTradedAddresses = everTradedAddrs,
        previouslyLostAddresses = previouslyLostAddrs
    )
    // The consensus decision is published even when no candidate came with it.
    if (topDecision != null) {
        viewModel._unifiedBotConsensus.value = topDecision
    }
    return if (bestInCohort != null && topDecision != null) {
        // Stored in the shared holder so the caller can read this decision after the call returns.
        precomputedCouncilDecision.element = topDecision
        // The picked chain shows the token and score; the other chains show their latency
        val auditResult = DualChainPreBuyAudit(
            checkedAtMs = System.currentTimeMillis(),
            solReady = solChainReady,
            solLatencyMs = solLatencyNow ?: viewModel._rpcLatencyMs.value,
            bscReady = bscChainReady,
            bscLatencyMs = bscLatencyNow ?: viewModel._bscLatencyMs.value,
            baseReady = baseChainReady,
            baseLatencyMs = baseLatencyNow ?: viewModel._baseLatencyMs.value,
            solTopCandidateSummary = if (bestInCohort.first.chainId.lowercase() == "solana")
                "${bestInCohort.first.symbol} (${bestInCohort.second}/99)"
            else "SOL Verified (${solLatencyNow ?: viewModel._rpcLatencyMs.value ?: "--"}ms)",
            solTopScore = if (bestInCohort.first.chainId.lowercase() == "solana") bestInCohort.second else 0,
            bnbTopCandidateSummary = if (bestInCohort.first.chainId.lowercase() == "bsc")
                "${bestInCohort.first.symbol} (${bestInCohort.second}/99)"
            else "BNB Verified (${bscLatencyNow ?: viewModel._bscLatencyMs.value ?: "--"}ms)",
            bnbTopScore = if (bestInCohort.first.chainId.lowercase() == "bsc") bestInCohort.second else 0,
            baseTopCandidateSummary = if (bestInCohort.first.chainId.lowercase() == "base")
                "${bestInCohort.first.symbol} (${bestInCohort.second}/99)"
            else "Base Verified (${baseLatencyNow ?: viewModel._baseLatencyMs.value ?: "--"}ms)",
            baseTopScore = if (bestInCohort.first.chainId.lowercase() == "base") bestInCohort.second else 0,
            winnerChain = bestInCohort.first.chainId.lowercase(),
            decisionSummary = "${topDecision.approvalsCount}/${topDecision.totalBotsCount} Bots (${topDecision.decisionTierLabel}) picked ${bestInCohort.first.chainId.uppercase()}/${bestInCohort.first.dexId} ${bestInCohort.first.symbol} (${bestInCohort.second}/99 • +${String.format(Locale.US, "%.1f%%", topDecision.expectedProfitEdgePct)} edge)"
        )
        // Only the winner's chain slot shows a symbol and score. For example, chainId "BSC"
        // lowercases to "bsc", so the BNB slot reads "SYM (82/99)" with score 82. The SOL and Base
        // slots then show latency, or "--" when both latencies are null, with score 0. The edge is
        // formatted with Locale.US, so 12.34 prints as "+12.3%" in every locale.
        viewModel._dualChainPreBuyAudit.value = auditResult
        bestInCohort
    } else {
        // When all-bots consensus is required, a failed consensus returns null and leaves the
        // audit state unchanged.
        if (!cfg.requireAllBotsConsensus) {
            // Fall back to DualChain resolution if Multi-bot breadth cohort fails
            val resolution = DayTraderEngine.compareBetweenSolAndBscAndPick(
                marketItems = candidatePool.element,
                chainScope = cfg.chainScope,
                excludeAddresses = excludeAddrs,
                minConfluenceScore = cfg.minConfluenceScore,
                permanentlyBannedAddresses = bannedAddrs,
                socialPosts = liveSocialPosts,
                requireMarketNarrative = false,
                minLiquidityOverrideUsd = liveMinLpOverride,
                solReady = solChainReady,
                solLatencyMs = solLatencyNow ?: viewModel._rpcLatencyMs.value,
                bscReady = bscChainReady,
                bscLatencyMs = bscLatencyNow ?: viewModel._bscLatencyMs.value,
                baseReady = baseChainReady,
                baseLatencyMs = baseLatencyNow ?: viewModel._baseLatencyMs.value,
                tradeAmountUsd = baseTradeUsd,
                learningMemory = currentLearningMemory,
                requireGenuinePhoto = true
            )
            // The comparison's audit replaces the previous one even if nothing was picked, and its
            // pick is returned as is.
            viewModel._dualChainPreBuyAudit.value = resolution.audit
            resolution.picked
        } else {
            null
        }
    }
}
