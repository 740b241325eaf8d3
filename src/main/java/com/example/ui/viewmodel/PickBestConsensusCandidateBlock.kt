package com.example.ui.viewmodel

import com.example.data.model.BankrollStatus
import com.example.data.model.MemecoinMarketItem
import com.example.data.model.PeerTraderCohortProfile
import com.example.data.model.SocialPulseItem
import com.example.data.model.UnifiedBotConsensusDecision

/**
 * Excluded mints are the open positions plus every key in recentlyLostTokenCooldownMs.
 * prevLostAddrs goes separately as previouslyLostMints. workerShield is on while the day bot
 * auto-runs or strictAutoBuyInUsd is set. Returns the picked item with its Int, or null, alongside
 * the decision.
 */
internal fun MoonPulseViewModel.pickBestConsensusCandidateBlock(
    marketItems: List<MemecoinMarketItem>,
    openAddrs: Set<String>,
    cohort: PeerTraderCohortProfile,
    liveSocial: List<SocialPulseItem>,
    bannedAddrs: Set<String>,
    bankroll: BankrollStatus,
    prevLostAddrs: Set<String>
): Pair<Pair<MemecoinMarketItem, Int>?, UnifiedBotConsensusDecision> =
    DayTraderEngine.pickBestMultiBotConsensusCandidate(
        ledger = marketItems,
        config = _dayTradeConfig.value,
        excludedMints = openAddrs + recentlyLostTokenCooldownMs.keys,
        memory = _learningMemory.value,
        profitSuggestion = _profitStrategySuggestion.value,
        externalCouncilInsight = _externalAiCouncilInsight.value,
        cohortProfile = cohort,
        liveSocialPulse = liveSocial,
        blacklist = _blacklistedDevProfiles.value,
        sniperBannedAddresses = bannedAddrs,
        bankrollStatus = bankroll,
        workerShield = _isDayBotAutoRunning.value || _dayTradeConfig.value.strictAutoBuyInUsd,
        requireFullCouncil = false,
        ironCladGem = true,
        recentWsHotMints = liveWsRepo.getRecentHotMints(),
        everTradedMints = _everTradedAddresses.value,
        previouslyLostMints = prevLostAddrs
    )
