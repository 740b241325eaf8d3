/*
 * Builds a buy candidate by handing the caller's market, cohort, social, ban, bankroll and
 * prior-loss inputs to the day-trader engine's multi-bot consensus picker. It adds the view
 * model's current config, learning memory, strategy suggestion, external council insight, dev
 * blacklist, audit-blocked mints, ever-traded set and live websocket hot mints. The result pairs
 * an optional item-with-integer and an optional consensus decision.
 */
package com.example.ui.viewmodel

import com.example.data.model.BankrollStatus
import com.example.data.model.MemecoinMarketItem
import com.example.data.model.PeerTraderCohortProfile
import com.example.data.model.SocialPulseItem
import com.example.data.model.UnifiedBotConsensusDecision

/**
 * Tokens still keyed in recentlyLostTokenCooldownMs are excluded alongside open addresses. The
 * pick counts as auto-triggered when the day bot runs or strictAutoBuyInUsd is set, passes false
 * for the bankroll check and allows the find-a-way fallback.
 */
internal fun MoonPulseViewModel.pickBestConsensusCandidateBlock(
    marketItems: List<MemecoinMarketItem>,
    openAddrs: Set<String>,
    cohort: PeerTraderCohortProfile,
    liveSocial: List<SocialPulseItem>,
    bannedAddrs: Set<String>,
    bankroll: BankrollStatus,
    prevLostAddrs: Set<String>
): Pair<Pair<MemecoinMarketItem, Int>?, UnifiedBotConsensusDecision?> =
    DayTraderEngine.pickBestMultiBotConsensusCandidate(
        marketItems = marketItems,
        config = _dayTradeConfig.value,
        excludeAddresses = openAddrs + recentlyLostTokenCooldownMs.keys,
        learningMemory = _learningMemory.value,
        strategySuggestion = _profitStrategySuggestion.value,
        externalAiInsight = _externalAiCouncilInsight.value,
        peerCohort = cohort,
        socialPosts = liveSocial,
        blacklistedProfiles = _blacklistedDevProfiles.value,
        permanentlyBannedAddresses = bannedAddrs,
        highRiskMintAddresses = seenAuditBlockedRugs,
        bankrollStatus = bankroll,
        isAutoTriggered = _isDayBotAutoRunning.value || _dayTradeConfig.value.strictAutoBuyInUsd,
        enforceBankrollCheck = false,
        allowFindAWayFallback = true,
        wsHotMints = liveWsRepo.getRecentHotMints(),
        everTradedAddresses = _everTradedAddresses.value,
        previouslyLostAddresses = prevLostAddrs
    )
