/*
 * Chooses one token to day-trade, with its score, by first asking the multi-bot consensus picker
 * and then, only if that yields nothing and the config does not demand full consensus, falling
 * back to a per-chain comparison. Along the way it publishes the consensus decision and a pre-buy
 * audit into the view model's state. On the consensus path it also writes the decision into the
 * caller's `precomputedCouncilDecision` ref. It returns null when neither path picks anything, or
 * when consensus finds nothing and `requireAllBotsConsensus` is set.
 */
package com.example.ui.viewmodel

import com.example.data.model.AdaptiveLearningMemory
import com.example.data.model.BankrollStatus
import com.example.data.model.BotExecutionMode
import com.example.data.model.DayTradeConfig
import com.example.data.model.DualChainPreBuyAudit
import com.example.data.model.MemecoinMarketItem
import com.example.data.model.SocialPulseItem
import com.example.data.model.UnifiedBotConsensusDecision

import kotlin.jvm.internal.Ref

internal fun pickDayTradeCandidate(
    cfg: DayTradeConfig,
    mergedPool: List<MemecoinMarketItem>,
    excludeAddrs: Set<String>,
    currentLearningMemory: AdaptiveLearningMemory,
    model: MoonPulseViewModel,
    liveSocialPosts: List<SocialPulseItem>,
    bannedAddrs: Set<String>,
    bankrollStatus: BankrollStatus,
    isAutoTriggered: Boolean,
    mode: BotExecutionMode,
    everTradedAddrs: Set<String>,
    previouslyLostAddrs: Set<String>,
    precomputedCouncilDecision: Ref.ObjectRef<UnifiedBotConsensusDecision?>,
    solChainReady: Boolean,
    solLatencyNow: Long?,
    bscChainReady: Boolean,
    bscLatencyNow: Long?,
    baseChainReady: Boolean,
    baseLatencyNow: Long?,
    liveMinLpOverride: Double,
    baseTradeUsd: Double
): Pair<MemecoinMarketItem, Int>? {
    // Stays null unless one of the two branches below assigns it, so null is the result when both
    // paths come up empty.
    var picked: Pair<MemecoinMarketItem, Int>? = null
    // The find-a-way fallback inside the consensus picker is allowed only while
    // `asymmetricRunnerRiderMode` is off.
    val allowExpandedFindAWay = !cfg.asymmetricRunnerRiderMode
    // The result is a pair of (chosen item and score, top decision); either half may be null. The
    // bankroll check is enforced for auto-triggered runs and for `PUMP_PORTAL_LIVE`, even when the
    // run was started manually.
    val expandedConsensus = DayTraderEngine.pickBestMultiBotConsensusCandidate(
        marketItems = mergedPool,
        config = cfg,
        excludeAddresses = excludeAddrs,
        learningMemory = currentLearningMemory,
        strategySuggestion = model._profitStrategySuggestion.value,
        externalAiInsight = model._externalAiCouncilInsight.value,
        peerCohort = model._peerTraderCohortProfile.value,
        socialPosts = liveSocialPosts,
        blacklistedProfiles = model._blacklistedDevProfiles.value,
        permanentlyBannedAddresses = bannedAddrs,
        highRiskMintAddresses = model.seenAuditBlockedRugs,
        bankrollStatus = bankrollStatus,
        isAutoTriggered = isAutoTriggered,
        enforceBankrollCheck = isAutoTriggered || mode == BotExecutionMode.PUMP_PORTAL_LIVE,
        allowFindAWayFallback = allowExpandedFindAWay,
        wsHotMints = model.liveWsRepo.getRecentHotMints(),
        everTradedAddresses = everTradedAddrs,
        previouslyLostAddresses = previouslyLostAddrs
    )
    val expandedConsensusPair = expandedConsensus.first
    val expandedTopDecision = expandedConsensus.second
    // The top decision is published even when no candidate was chosen, so model state reflects the
    // latest consensus round either way.
    if (expandedTopDecision != null) {
        model._unifiedBotConsensus.value = expandedTopDecision
    }
    // Both halves are required here, because the audit summary below reads fields from the
    // decision as well as the item.
    if (expandedConsensusPair != null && expandedTopDecision != null) {
        precomputedCouncilDecision.element = expandedTopDecision
        val pickedItem = expandedConsensusPair.first
        // Chain ids are compared in lowercase. An id other than solana, bsc or base leaves all
        // three flags false, giving three "Verified" summaries with score 0 while `winnerChain`
        // still names that chain.
        val pickedChain = pickedItem.chainId.lowercase()
        val isSol = pickedChain == "solana"
        val isBsc = pickedChain == "bsc"
        val isBase = pickedChain == "base"
        // Missing live latencies fall back to the last values stored on the model. Example: a
        // solana item with score 80 gives `solTopCandidateSummary` "SYM (80/99)", and BNB/Base get
        // their "Verified" placeholder with score 0.
        val audit = DualChainPreBuyAudit(
            checkedAtMs = System.currentTimeMillis(),
            solReady = solChainReady,
            solLatencyMs = solLatencyNow ?: model._rpcLatencyMs.value,
            bscReady = bscChainReady,
            bscLatencyMs = bscLatencyNow ?: model._bscLatencyMs.value,
            baseReady = baseChainReady,
            baseLatencyMs = baseLatencyNow ?: model._baseLatencyMs.value,
            solTopCandidateSummary = if (isSol) "${pickedItem.symbol} (${expandedConsensusPair.second}/99)" else "SOL Verified",
            solTopScore = if (isSol) expandedConsensusPair.second else 0,
            bnbTopCandidateSummary = if (isBsc) "${pickedItem.symbol} (${expandedConsensusPair.second}/99)" else "BNB Verified",
            bnbTopScore = if (isBsc) expandedConsensusPair.second else 0,
            baseTopCandidateSummary = if (isBase) "${pickedItem.symbol} (${expandedConsensusPair.second}/99)" else "Base Verified",
            baseTopScore = if (isBase) expandedConsensusPair.second else 0,
            winnerChain = pickedChain,
            decisionSummary = "${expandedTopDecision.approvalsCount}/${expandedTopDecision.totalBotsCount} Bots (${expandedTopDecision.decisionTierLabel}) picked ${pickedChain.uppercase()} ${pickedItem.symbol} (${expandedConsensusPair.second}/99)"
        )
        model._dualChainPreBuyAudit.value = audit
        picked = expandedConsensusPair
    } else if (!cfg.requireAllBotsConsensus) {
        val dualRes = DayTraderEngine.compareBetweenSolAndBscAndPick(
            marketItems = mergedPool,
            chainScope = cfg.chainScope,
            excludeAddresses = excludeAddrs,
            minConfluenceScore = cfg.minConfluenceScore,
            permanentlyBannedAddresses = bannedAddrs,
            socialPosts = liveSocialPosts,
            requireMarketNarrative = false,
            minLiquidityOverrideUsd = liveMinLpOverride,
            solReady = solChainReady,
            solLatencyMs = solLatencyNow ?: model._rpcLatencyMs.value,
            bscReady = bscChainReady,
            bscLatencyMs = bscLatencyNow ?: model._bscLatencyMs.value,
            baseReady = baseChainReady,
            baseLatencyMs = baseLatencyNow ?: model._baseLatencyMs.value,
            tradeAmountUsd = baseTradeUsd,
            learningMemory = currentLearningMemory,
            requireGenuinePhoto = true
        )
        // The audit is replaced even when `dualRes.picked` is null.
        model._dualChainPreBuyAudit.value = dualRes.audit
        picked = dualRes.picked
    }
    return picked
}
