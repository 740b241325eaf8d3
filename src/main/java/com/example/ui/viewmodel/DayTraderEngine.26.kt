package com.example.ui.viewmodel

import com.example.data.model.AdaptiveLearningMemory
import com.example.data.model.BankrollStatus
import com.example.data.model.BlacklistedDevProfile
import com.example.data.model.BotCouncilVote
import com.example.data.model.DayTradeChainScope
import com.example.data.model.DayTradeConfig
import com.example.data.model.ExternalAiCouncilInsight
import com.example.data.model.MemecoinMarketItem
import com.example.data.model.PeerTraderCohortProfile
import com.example.data.model.ProfitStrategySuggestion
import com.example.data.model.SocialPulseItem
import com.example.data.model.UnifiedBotConsensusDecision
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

object DayTraderEngine {
    enum class MarketRegimeLevel {
        HOT_BULL,
        CHOP_SIDEWAYS,
        BEAR_RED,
    }

    fun evaluateUnifiedMultiBotConsensus(
        token: MemecoinMarketItem,
        config: DayTradeConfig,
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
        marketContextItems: List<MemecoinMarketItem> = emptyList(),
        wsHotMints: Map<String, com.example.data.model.WsMintVelocitySnapshot> = emptyMap(),
        everTradedAddresses: Set<String> = emptySet(),
        previouslyLostAddresses: Set<String> = emptySet(),
        precomputedMarketRegime: MarketRegimeAssessment? = null,
        precomputedSeasonalClusters: Map<Pair<String, String>, List<MemecoinMarketItem>>? = null
    ): UnifiedBotConsensusDecision {
        val startedNanos = System.nanoTime()
        // Strict auto-buys are locked to $5; otherwise the configured ticket size (at least $5)
        val ticketUsd = if (isAutoTriggered && config.strictAutoBuyInUsd) 5.0 else config.tradeAmountUsd.coerceAtLeast(5.0)

        // ── Pre-Compute Aggregated Strategy Context ─────────────────────────
        val hasPhoto = hasGenuineTokenPhoto(token)
        
        // Reuse the precomputed market regime when the caller supplies one
        val marketRegime = precomputedMarketRegime ?: assessLiveMarketRegime(marketContextItems)
        
        // Caller-supplied profiles come first, so distinctBy keeps the caller's entry when both
        // lists hold the same address in any letter case.
        val allBlacklisted = (blacklistedProfiles + learningMemory.blacklistedDevProfiles).distinctBy { it.tokenAddress.lowercase() }
        
        // Seasonal cycle & copycat deployer check
        val seasonalVerdict = analyzeSeasonalAndCopycatEdge(token, marketContextItems, allBlacklisted, precomputedSeasonalClusters)

        val devComplaintAudit = detectComplainedDevOrFarmPattern(token, learningMemory)
        val proximaCheck = isProximaToolsOrBundledTrap(token)

        // Live WebSocket buy-burst and net-sell dump detection
        val wsSnapshot = wsHotMints[token.tokenAddress.lowercase()]
        // A burst is a migration, or over 60s at least +1.5 SOL net with at least 4 buys that
        // outnumber sells.
        val hasWsBurst = wsSnapshot != null && (
            wsSnapshot.isMigrated ||
                (wsSnapshot.netSol60s >= 1.5 && wsSnapshot.buys60s >= 4 && wsSnapshot.buys60s > wsSnapshot.sells60s)
            )
        // Example dump: 2 SOL bought and 3.5 SOL sold over 3+ sells; 3.5 > 3.0 and net −1.5 ≤
        // −1.0.
        val isWsActiveDump = wsSnapshot != null &&
            wsSnapshot.sells60s >= 3 &&
            wsSnapshot.sellSol60s > wsSnapshot.buySol60s * 1.50 &&
            wsSnapshot.netSol60s <= -1.0

        // Score Baseline Confluence Rank
        val volAccelRatio = computeVolumeAccelerationRatio(token)
        // Only on auto-trigger without a burst: a 5m/1h volume pace under 0.35 on a token already
        // past $25K hourly volume and up less than 0.5% in 5m.
        val isDyingVolumeFade = isAutoTriggered && !hasWsBurst && volAccelRatio < 0.35 && token.volume1h >= 25_000.0 && token.priceChange5m < 0.5
        
        // The seasonal adjustment is added before clamping, so it can push the score to either
        // clamp bound; preBlowoffScore is never clamped.
        val baseConfluence = scoreAPlusSetup(token, learningMemory, wsHotMints) + seasonalVerdict.scoreAdjustment
        val preBlowoffScore = scorePreBlowoffEdge(token)
        val finalConfluence = baseConfluence.coerceIn(0, 99)

        // Only a bear tape raises the gate, by 2 points, before clamping to 35..86.
        val regimeBoost = when (marketRegime.regime) {
            MarketRegimeLevel.HOT_BULL -> 0
            MarketRegimeLevel.CHOP_SIDEWAYS -> 0
            MarketRegimeLevel.BEAR_RED -> 2
        }
        // Regime-adjusted minimum confluence gate
        val regimeAdjustedGate = (min(config.minConfluenceScore, peerCohort.optimalMinConfluence) + regimeBoost)
            .coerceIn(35, 86)

        // Market cap and liquidity limits
        val maxEntryCap = config.maxEntryMarketCapUsd.takeIf { it > 0.0 } ?: 5_000_000.0
        // Taking the larger of market cap and FDV means a low circulating cap cannot hide a large
        // fully diluted value.
        val tokenMc = max(token.marketCapUsd, token.fdvUsd)
        // A non-positive market cap is treated as unknown and passes both cap checks instead of
        // blocking.
        val withinMaxMarketCap = tokenMc <= 0.0 || tokenMc <= maxEntryCap
        
        // Non-positive caps pass; known caps must be at least $30K.
        val aboveMicroCapTrapFloor = tokenMc <= 0.0 || tokenMc >= 30_000.0
        
        val pros5mGateLp = effectiveMinLpRequired(token, config)

        // ── Voter 1: Pro Day Trader Bot ──
        val proScalperStrictStop = min(config.hardStopLossPct, config.strictLiveStopPct).coerceAtLeast(2.0)
        val proFlowIn = effectiveBuyFlowRatio(token)
        val deepOrganicRunnerProvisional = isVerifiedDeepLiquidityOrganicRunner(
            token.liquidityUsd,
            token.volume5m,
            token.buys5m,
            token.sells5m,
            proFlowIn,
            token.priceChange1h,
        )
        val proScalperStrictStopEffective = if (config.asymmetricRunnerRiderMode) {
            min(proScalperStrictStop, 5.5)
        } else {
            proScalperStrictStop
        }

        // Runner blow-off spikes are blocked outright on auto-trigger
        val isRunnerBlowoffCandleShock = config.asymmetricRunnerRiderMode && (
            token.priceChange1h > 300.0 ||
                (token.priceChange1h > 180.0 && tokenMc > 500_000.0) ||
                token.priceChange5m > 22.0
            )
        // Manual calls never count as a candle shock. Runner blow-offs block outright, and the
        // volatility guard decides everything else.
        val exceeds5mCandleShock = if (isAutoTriggered) {
            if (isRunnerBlowoffCandleShock) {
                true
            } else {
                exceeds5mVolatilityGuard(
                    priceChange5mPct = token.priceChange5m,
                    buyPressure = proFlowIn,
                    hardStopLossPct = proScalperStrictStopEffective,
                    skip5mGate = config.skip5mSwingExceedingStop,
                    liquidityUsd = token.liquidityUsd,
                    volume5m = token.volume5m,
                    buys5m = token.buys5m,
                    sells5m = token.sells5m,
                    priceChange1hPct = token.priceChange1h,
                )
            }
        } else false

        // Re-entry / Previous Loss Checks
        val addr = token.tokenAddress.trim().lowercase()
        // Matching uses the trimmed, lowercased address, so both sets must be stored in that form
        // or lookups silently miss.
        val hasBeforeTraded = everTradedAddresses.contains(addr)
        val lostOnThisToken = previouslyLostAddresses.contains(addr)
        
        // This bound is applied to priceChange5m in the re-entry check. Example: a 6% stop gives
        // max(24, 18) = 24%; a deep organic runner gets 48%.
        val maxReentry1hPct = if (deepOrganicRunnerProvisional) 48.0 else max(proScalperStrictStop * 4.0, 18.0)
        // Re-entry demands buys of at least max(15, floor(1.8 × sells)). Example: 10 sells needs
        // 18 buys.
        val canReenterHighConfPlay = hasBeforeTraded &&
            !lostOnThisToken &&
            !proximaCheck.first &&
            !exceeds5mCandleShock &&
            !isWsActiveDump &&
            token.liquidityUsd >= max(pros5mGateLp, 60_000.0) &&
            proFlowIn >= 0.70 &&
            token.buys5m >= (token.sells5m * 1.8).toInt().coerceAtLeast(15) &&
            token.volume5m >= 8_000.0 &&
            token.priceChange5m in 1.0..maxReentry1hPct &&
            token.priceChange1h >= 5.0 &&
            (finalConfluence >= 85 || (hasWsBurst && finalConfluence >= 78))

        // Tokens never traded before are never blocked here; a previous loss always blocks,
        // because canReenterHighConfPlay requires no loss.
        val reentryBlocked = hasBeforeTraded && !canReenterHighConfPlay

        // Honeypot guard: require at least one 5m sell and two 1h sells; estimate round-trip fees
        val twoWaySellable = token.sells5m >= 1 && token.sells1h >= 2
        val dexFeeLoad = estimateRoundTripCostPct(token.chainId, ticketUsd, config.routerMode)

        // Volume activity gate (a WebSocket burst counts as activity)
        val passesSurgeVolume5m = if (isAutoTriggered) {
            (token.volume5m >= 550.0 && token.buys5m >= 4) || hasWsBurst
        } else {
            token.volume5m >= 350.0 || token.volume1h >= 2_500.0 || hasWsBurst
        }

        // Live order-flow alpha (WebSocket burst counts as bull confirmation)
        val proBuyDominance = proFlowIn >= 0.52 || hasWsBurst

        // Noise Filter & Actionable Mid-Range Alpha Window (organic runner rips extend ceiling)
        val runnerSurgeCeiling = if (deepOrganicRunnerProvisional) 55.0 else 34.0
        // && binds tighter than ||, so in the non-runner branch a 5m move above 34% is a spike on
        // its own.
        val isVerticalRippingSpike = if (deepOrganicRunnerProvisional) {
            token.priceChange5m > 55.0 || (token.priceChange5m > 48.0 && token.priceChange1h > 165.0)
        } else {
            token.priceChange5m > 24.0 && token.priceChange1h > 85.0 || token.priceChange5m > 34.0
        }
        
        val isParabolicRipTopChase = isAutoTriggered && !hasWsBurst && (
            (token.priceChange1h >= 120.0 && proFlowIn < 0.62) ||
            (token.priceChange1h >= 240.0 && token.priceChange5m >= 10.0 && proFlowIn < 0.68)
        )
        
        val isSluggishHighCapDD = isAutoTriggered && !hasWsBurst && tokenMc >= 900_000.0 && (
            token.priceChange5m < 1.5 || token.volume5m < 3_500.0 || proFlowIn < 0.56
        )

        // V-reversal: +1.5..28% 5m with buy flow, buys and minimum LP
        val isAProvenVReversal = token.priceChange5m in 1.5..28.0 && proFlowIn >= 0.57 && token.buys5m >= 8 && token.liquidityUsd >= pros5mGateLp

        // Dead-cat bounce: 1h dump below -15% without a confirmed V-reversal
        val isDeadCatBounce = (token.priceChange1h < -15.0 && !isAProvenVReversal)

        // A live WebSocket burst may not show in priceChange5m yet, so it gets a lower 5m floor
        val hardMin5mGate = if (hasWsBurst) 0.10 else 0.25
        val passesClimbingUptrendGate = hardMin5mGate <= token.priceChange5m &&
            (!exceeds5mCandleShock) &&
            (token.priceChange5m <= runnerSurgeCeiling) &&
            !isVerticalRippingSpike &&
            !isParabolicRipTopChase &&
            !isSluggishHighCapDD &&
            !isDeadCatBounce &&
            !isWsActiveDump &&
            !isDyingVolumeFade &&
            passesSurgeVolume5m &&
            proBuyDominance &&
            token.buys5m >= token.sells5m

        // The confluence gate is capped at 45, so this voter never asks for more than 45 whatever
        // the config says.
        val canPassProScalper = hasPhoto &&
            !proximaCheck.first &&
            !reentryBlocked &&
            !exceeds5mCandleShock &&
            withinMaxMarketCap &&
            aboveMicroCapTrapFloor &&
            token.priceUsd > 0.0 &&
            token.liquidityUsd >= pros5mGateLp &&
            twoWaySellable &&
            passesClimbingUptrendGate &&
            finalConfluence >= min(regimeAdjustedGate, 45)

        // A hard failure gives 5. Safe but not passing maps to 22..62, and passing maps to 74..99.
        // Example: confluence 70 with preBlowoff 30 gives 80.
        val voter1Confidence = if (hasPhoto && !proximaCheck.first && !reentryBlocked && !exceeds5mCandleShock && twoWaySellable && withinMaxMarketCap && aboveMicroCapTrapFloor && !isVerticalRippingSpike && !isParabolicRipTopChase && !isSluggishHighCapDD && !isDeadCatBounce && token.liquidityUsd >= pros5mGateLp) {
            if (!canPassProScalper) (finalConfluence - 18).coerceIn(22, 62) 
            else (finalConfluence + preBlowoffScore / 3).coerceIn(74, 99)
        } else 5
        
        // Reasons are checked in this order and the first failure wins, so reordering changes the
        // reported veto.
        val voter1Summary = if (!hasPhoto) {
            "VETO: Missing genuine token photo"
        } else if (proximaCheck.first) {
            "VETO: ${proximaCheck.second ?: "Blocked Proxima Tools deployer"}"
        } else if (reentryBlocked) {
            if (lostOnThisToken) "VETO: Previously lost on ${token.symbol} — re-entry blocked" else "VETO: Already traded before — only re-entering on 100%-confidence profit ride"
        } else if (!withinMaxMarketCap) {
            "VETO: Market Cap $${formatCompactMetric(tokenMc)} > $${formatCompactMetric(maxEntryCap)} max ceiling"
        } else if (!aboveMicroCapTrapFloor) {
            "VETO: Micro-cap spread trap (MC $${formatCompactMetric(tokenMc)} < $32K)"
        } else if (!twoWaySellable) {
            "VETO: Insufficient 2-way sells (${token.sells5m}S)"
        } else if (token.liquidityUsd < pros5mGateLp) {
            "VETO: LP $${token.liquidityUsd.toInt()} < $${pros5mGateLp.toInt()} minimum liquidity rule"
        } else if (isVerticalRippingSpike) {
            "VETO: Vertical blowoff top-wick chase (5m ${String.format(java.util.Locale.US, "%+.1f%%", token.priceChange5m)}, 1h ${String.format(java.util.Locale.US, "%+.0f%%", token.priceChange1h)})"
        } else if (isParabolicRipTopChase) {
            "VETO: Late extended 1h top-chase (1h ${String.format(java.util.Locale.US, "%+.0f%%", token.priceChange1h)}, ${(proFlowIn*100).toInt()}% buys)"
        } else if (isSluggishHighCapDD) {
            "VETO: Sluggish >\$900K MC (5m ${String.format(java.util.Locale.US, "%+.1f%%", token.priceChange5m)}, Vol5m $${token.volume5m.toInt()})"
        } else if (exceeds5mCandleShock) {
            "VETO: 5m swing (${String.format(java.util.Locale.US, "%+.1f%%", token.priceChange5m)}) exceeds ${String.format(java.util.Locale.US, "%.1f%%", proScalperStrictStop)}% stop-loss"
        } else if (isDeadCatBounce) {
            "VETO: Dead-cat bounce (1h ${String.format(java.util.Locale.US, "%+.1f%%", token.priceChange1h)} dump)"
        } else if (!passesSurgeVolume5m) {
            "VETO: Low 5m vol $${token.volume5m.toInt()} / 1h $${token.volume1h.toInt()} (${String.format(java.util.Locale.US, "%+.1f%%", token.priceChange5m)}, ${(proFlowIn*100).toInt()}% buys)"
        } else if (!passesClimbingUptrendGate) {
            "VETO: Weak 5m flow (${String.format(java.util.Locale.US, "%+.1f%%", token.priceChange5m)}, ${(proFlowIn*100).toInt()}% buys, Vol5m $${token.volume5m.toInt()})"
        } else if (!canPassProScalper) {
            "VETO: Confluence $finalConfluence < ${minOf(regimeAdjustedGate, 52)} gate"
        } else {
            val replayWin = if (canReenterHighConfPlay) "GO (RE-ENTRY RIDE): " else "GO: "
            "${replayWin}Score $finalConfluence/99 • MC $${formatCompactMetric(tokenMc)} <= $5M • LP $${formatCompactMetric(token.liquidityUsd)} (${token.dexId})"
        }

        // ── Voter 2: Strategy Sim Lab Bot ──
        val fastSimBase = strategySuggestion?.bestMethod
        // With no strategy suggestion the win rate defaults to 90%, so the learned check passes
        // and the live gates decide.
        val simRollingLearnedConf = fastSimBase?.winRatePct ?: 90.0
        // This threshold is compared with confluence plus a third of preBlowoffScore, not with a
        // win rate.
        val simMinWinRate = if (config.asymmetricRunnerRiderMode && isAutoTriggered) 56 else if (isAutoTriggered) 44 else 40
        // When the sim-trained best method is a runner rider, accept a positive net profit with sub-75% WR.
        val simLearnedPositive = simRollingLearnedConf >= 75.0 || (
            fastSimBase?.config?.asymmetricRunnerRiderMode == true &&
                fastSimBase.netProfitUsd > 0.0 &&
                simRollingLearnedConf >= 45.0
            )
        // The live curve-fit gates apply only to runner-mode auto-triggers; every other call
        // passes.
        val simLiveFlowGate = if (config.asymmetricRunnerRiderMode && isAutoTriggered) {
            !isRunnerBlowoffCandleShock &&
                !isDyingVolumeFade &&
                (volAccelRatio >= 0.75 || hasWsBurst) &&
                (token.buys5m >= 8 || hasWsBurst) &&
                token.priceChange5m in 0.5..22.0 &&
                token.priceChange1h in -8.0..280.0 &&
                (proFlowIn >= 0.55 || hasWsBurst)
        } else {
            true
        }
        // The sim voter also needs at least +0.08% 5m, surge volume and at least 50% buy flow.
        val canSimPass = hasPhoto && simLearnedPositive && simLiveFlowGate && (finalConfluence + preBlowoffScore / 3) >= simMinWinRate && token.priceChange5m >= 0.08 && passesSurgeVolume5m && proFlowIn >= 0.5
        // Example: win rate 80 and confluence 70 give 57.6 + 17.5 + 4 = 79.1, which becomes 79.
        val voter2Confidence = if (canSimPass) (0.72 * simRollingLearnedConf + 0.25 * finalConfluence + 4.0).toInt().coerceIn(75, 99) else 32
        val voter2Summary = if (canSimPass) {
            "GO: ${fastSimBase?.name ?: "Peak-Harvest Runner"} (${simRollingLearnedConf.roundToInt()}% WR • ${String.format(java.util.Locale.US, "%.1fx", volAccelRatio)} vol accel)"
        } else {
            if (!simLiveFlowGate) {
                "VETO: Weak curve fit (5m ${String.format(java.util.Locale.US, "%+.1f%%", token.priceChange5m)}, 1h ${String.format(java.util.Locale.US, "%+.0f%%", token.priceChange1h)}, ${String.format(java.util.Locale.US, "%.1fx", volAccelRatio)} vol)"
            } else {
                "VETO: Outside ${fastSimBase?.name ?: "Sim Lab"} profit curve"
            }
        }

        // ── Voter 3: Dev & Radar Bot (not blacklisted, plus platform buyers, narrative or 5m buys) ──
        val (isBlacklisted, blacklistReason) = matchesBlacklistedDevOrPattern(token, allBlacklisted, permanentlyBannedAddresses)
        val (platformBuyerBonus, verifiedPlatforms) = scorePlatformBuyerConfluence(token, socialPosts, ticketUsd)
        val sentimentBonus = scoreMarketNarrativeConfluence(token, socialPosts)
        // Only runner-mode auto-triggers without a burst need net buyer accumulation: buys above
        // sells, at least 8 buys and 55% flow.
        val isWsHealthyBuyFlow = !config.asymmetricRunnerRiderMode ||
            !isAutoTriggered ||
            hasWsBurst ||
            (token.buys5m > token.sells5m && token.buys5m >= 8 && proFlowIn >= 0.55)
        val canRadarPass = !isBlacklisted &&
            !devComplaintAudit.isBlocked &&
            !seasonalVerdict.isBlockedCopycat &&
            isWsHealthyBuyFlow &&
            (verifiedPlatforms.isNotEmpty() || sentimentBonus >= 15 || token.buys5m >= 5)
        // Example: a platform bonus of 20 and a sentiment of 30 give 73 + 10 + 3 = 86.
        val voter3Confidence = if (isBlacklisted || devComplaintAudit.isBlocked || seasonalVerdict.isBlockedCopycat) 5 else if (!canRadarPass) 36 else (73 + platformBuyerBonus / 2 + sentimentBonus / 10).coerceIn(74, 99)
        // Shows at most three platform names and falls back to "DEX Flow" when none verified.
        val platformNames = verifiedPlatforms.take(3).joinToString("/") { it.platformName }.ifBlank { "DEX Flow" }
        val voter3Summary = when {
            isBlacklisted -> "VETO: ${blacklistReason ?: "Traced to blacklisted dev"}"
            devComplaintAudit.isBlocked -> "VETO: ${devComplaintAudit.reason}"
            seasonalVerdict.isBlockedCopycat -> "VETO: ${seasonalVerdict.summary}"
            !isWsHealthyBuyFlow -> "VETO: Weak net buyer accumulation (${token.buys5m}B/${token.sells5m}S • ${(proFlowIn*100).toInt()}% buys)"
            !canRadarPass -> "VETO: Low verified platform buyer velocity"
            else -> "GO: Clean Dev • ${token.buys5m}B/${token.sells5m}S (${(proFlowIn*100).toInt()}%) • $platformNames"
        }

        // ── Voter 4: Anti-Rug + Self-Evolving AI Bot (clean rug audit AND current setup fingerprint not loss-blacklisted) ──
        val isBnbToken = token.chainId.equals("bsc", ignoreCase = true) || token.chainId.contains("bnb", ignoreCase = true)
        // The rug simulation runs only for non-BNB tokens on manual calls.
        val rugAudit = inspectForRugPatterns(
            token = token,
            learningMemory = learningMemory,
            ruggedSolanaSimulation = !isBnbToken && !isAutoTriggered,
            firedPostBuyFilter = true
        )
        val fingerprint = buildSetupFingerprint(token)
        val lossFingerprintOverrideConfluence = if (config.asymmetricRunnerRiderMode) 84 else 72
        // A loss-blacklisted fingerprint is overridden by confluence of at least 72, or 84 in
        // runner mode.
        val isFingerprintLossBlocked = learningMemory.blacklistedLossFingerprints.contains(fingerprint) && finalConfluence < lossFingerprintOverrideConfluence
        val isRunnerRugPathClean = !config.asymmetricRunnerRiderMode || rugAudit.rugRiskScore <= 28
        // A dev complaint block vetoes here as well as in voter 3.
        val canPassAntiRug = rugAudit.isClean && isRunnerRugPathClean && !isFingerprintLossBlocked && !devComplaintAudit.isBlocked
        // Example: rug risk 20 at generation 7 gives 96 − 5 + 4 = 95; the generation bonus is
        // capped at 4.
        val voter4Confidence = if (!rugAudit.isClean || devComplaintAudit.isBlocked) 5 else if (!isRunnerRugPathClean || isFingerprintLossBlocked) 24 else (96 - rugAudit.rugRiskScore / 4 + min(learningMemory.evolutionGeneration, 4)).coerceIn(78, 99)
        val voter4Summary = when {
            !rugAudit.isClean -> "VETO: ${rugAudit.primaryBlockReason ?: "8-vector anti-rug failed"}"
            devComplaintAudit.isBlocked -> "VETO: ${devComplaintAudit.reason}"
            !isRunnerRugPathClean -> "VETO: Elevated rug-risk score (${rugAudit.rugRiskScore}/100 > 28 max)"
            isFingerprintLossBlocked -> "VETO: AI Gen v${learningMemory.evolutionGeneration} blocks recurring [$fingerprint] loss pattern"
            else -> "GO: 8/8 Anti-Rug Clean (Risk ${rugAudit.rugRiskScore}) • AI v${learningMemory.evolutionGeneration}"
        }

        // ── Voter 5: External AI Council Bot (high-risk flags, fear/greed macro and council confluence) ──
        val isAutoShieldedBlocked = highRiskMintAddresses.any { it.equals(token.tokenAddress, ignoreCase = true) } || 
            externalAiInsight.riskAlerts.any { 
                // The symbol must be at least 3 characters and the alert must say "danger", so
                // short tickers don't match unrelated alert text.
                it.contains(token.tokenAddress, ignoreCase = true) || (token.symbol.length >= 3 && it.contains(token.symbol, ignoreCase = true) && it.contains("danger", ignoreCase = true))
            }
        val isExtremeFearTrap = externalAiInsight.fearGreedBadge.contains("Extreme Fear", ignoreCase = true) || 
            externalAiInsight.regimeVerdict.contains("Extreme Fear", ignoreCase = true)
        val isCapitulationBearTape = marketRegime.regime == MarketRegimeLevel.BEAR_RED || isExtremeFearTrap
        // BSC and Base use a lower LP floor than other chains for extreme-fear stand-down; runner
        // mode raises every floor.
        val externalBearStandDownLp = if (token.chainId.equals("bsc", ignoreCase = true) || token.chainId.equals("base", ignoreCase = true)) {
            if (config.asymmetricRunnerRiderMode) 25_000.0 else 12_000.0
        } else {
            if (config.asymmetricRunnerRiderMode) max(pros5mGateLp, 30_000.0) else 18_000.0
        }
        val isDowntrendAgainstCouncil = isExtremeFearTrap && token.liquidityUsd < externalBearStandDownLp
        val bearEliteCapCeilingUsd = 1_500_000.0
        // In the general case this is true, so only the capitulation-tape runner path demands an
        // elite setup.
        val isBearRiderEliteAlpha = if (config.asymmetricRunnerRiderMode && isAutoTriggered && isCapitulationBearTape && !hasWsBurst) {
            token.liquidityUsd >= externalBearStandDownLp &&
                (tokenMc <= 0.0 || tokenMc <= bearEliteCapCeilingUsd) &&
                token.priceChange5m in 1.5..15.0 &&
                token.priceChange1h in 2.0..180.0 &&
                proFlowIn >= 0.60 &&
                token.buys5m >= 16 &&
                token.buys5m > token.sells5m &&
                token.volume5m >= 2_500.0
        } else {
            true
        }
        val councilMinConfFloor = externalAiInsight.recommendedMinConfluence
        // The council floor applies only to live-consulted runner auto-triggers and is capped at
        // 68.
        val passesCouncilConfluenceDiscipline = !config.asymmetricRunnerRiderMode ||
            !isAutoTriggered ||
            !externalAiInsight.isConsultedLive ||
            councilMinConfFloor == null ||
            finalConfluence >= min(councilMinConfFloor, 68)
        val canPassExternalAi = !isAutoShieldedBlocked && !isDowntrendAgainstCouncil && isBearRiderEliteAlpha && passesCouncilConfluenceDiscipline
        // An oracle block gives 8 and other failures 28. A live pass is confluence/6 + 83;
        // example: confluence 72 gives 95.
        val externalAiConfidence = when {
            isAutoShieldedBlocked -> 8
            !canPassExternalAi -> 28
            externalAiInsight.isConsultedLive -> (finalConfluence / 6 + 83).coerceIn(80, 99)
            else -> (finalConfluence / 7 + 77).coerceIn(75, 95)
        }
        val externalAiSummary = when {
            isAutoShieldedBlocked -> "VETO: High-Risk Flag by RugCheck Oracle"
            !isBearRiderEliteAlpha -> {
                val greenPct = marketRegime.greenPct5m.toInt()
                val fear = externalAiInsight.fearGreedBadge
                "VETO: AI Cash Shield ($greenPct% green / $fear) — requires Elite Runner (MC <=\$1.5M, +1.5..15% 5m, +2..180% 1h, >=60% buys, >=16B, >=\$2.5K 5m, >=\$30K LP)"
            }
            // The shown floor mirrors the cap used in the check, with 68 when the council gives
            // none.
            !passesCouncilConfluenceDiscipline -> "VETO: Below External AI Council min confluence ($finalConfluence < ${min(councilMinConfFloor ?: 68, 68)})"
            !canPassExternalAi -> "VETO: Extreme Fear requires >= \$${(externalBearStandDownLp / 1000.0).toInt()}K LP"
            else -> {
                val badge = if (externalAiInsight.isConsultedLive) externalAiInsight.regimeVerdict else "Fast Cache"
                "GO: $badge • ${externalAiInsight.fearGreedBadge}"
            }
        }

        // ── Voter 6: $5 Peer Trader Cohort Bot (bankroll, market cap, LP impact and bridge-fee math) ──
        val aPlusPreCouncilCount = listOf(canPassProScalper, canSimPass, canRadarPass, canPassAntiRug, canPassExternalAi).count { it }
        // Example: preBlowoff 20 → 9.0, flow 0.70 → 8.4, 5m +10% → 5.5, two platforms → 3.2, minus
        // a 2% fee, gives 24.1%, clamped to 0.5..45.
        val estimatedStrongAlphaPct = (
            preBlowoffScore * 0.45 +
                max(0.0, proFlowIn - 0.5) * 42.0 +
                token.priceChange5m.coerceIn(0.0, 20.0) * 0.55 +
                verifiedPlatforms.size.toDouble() * 1.6 -
                dexFeeLoad.coerceAtMost(18.0)
            ).coerceIn(0.5, 45.0)
        val strongAlphaChaseMax5m = if (deepOrganicRunnerProvisional) 48.0 else 18.0
        // Strong alpha needs all five earlier voters to approve and every one of their confidences
        // to be at least 85.
        val canPassStrongAlphaGate = aPlusPreCouncilCount == 5 &&
            !isAutoShieldedBlocked &&
            !reentryBlocked &&
            hasPhoto &&
            rugAudit.rugRiskScore <= 10 &&
            token.priceChange1h >= 12.0 &&
            token.priceChange5m in 5.0..strongAlphaChaseMax5m &&
            proFlowIn >= 0.75 &&
            token.buys5m >= 25 &&
            token.liquidityUsd >= 30_000.0 &&
            (token.socialLinks.isNotEmpty() || verifiedPlatforms.size >= 2) &&
            minOf(voter1Confidence, voter2Confidence, voter3Confidence, voter4Confidence, externalAiConfidence) >= 85
        // The 0.01 tolerance keeps floating-point rounding from rejecting a bankroll that exactly
        // equals the ticket.
        val bankrollSatisfied = !enforceBankrollCheck || bankrollStatus.availableToDeployUsd + 0.01 >= ticketUsd
        
        // Lets a negative 1h still qualify for ascension when the 5m uptrend is strong and well
        // bought.
        val hasConfirmedUptrendEdge = token.priceChange5m >= 10.0 && proFlowIn >= 0.72 && token.liquidityUsd >= 35_000.0 && token.buys5m >= 40
        
        // Ticket boost only when Pro Day Trader approves and 1h is flat/up or a strong reversal is confirmed
        val isEligibleForAscension = bankrollSatisfied && canPassProScalper && (token.priceChange1h >= 0.0 || hasConfirmedUptrendEdge)
        
        val missionTicketUsd = if (isEligibleForAscension) {
            // The +1 counts the cohort voter in advance, because voter 6 itself depends on the
            // ticket this call produces.
            val approvalsWithAscensionAttempt = aPlusPreCouncilCount + 1
            // Without bankroll enforcement the headroom is unbounded, so the ticket is limited
            // only by the config rules.
            val bankrollHeadroomLimit = if (enforceBankrollCheck) bankrollStatus.availableToDeployUsd else Double.MAX_VALUE
            config.resolveCohortAdaptiveTicketUsd(
                isAutoTriggered = isAutoTriggered,
                finalConfluence = finalConfluence,
                aPlusVoterCount = approvalsWithAscensionAttempt,
                estimatedStrongEdgePct = estimatedStrongAlphaPct,
                bankrollHeadroomUsd = bankrollHeadroomLimit,
                isProven100pctStrongAlpha = canPassStrongAlphaGate,
            )
        } else {
            ticketUsd
        }
        
        // Tier labels apply only when the base ticket is about $5. A boosted ticket between 6.94
        // and 6.95 falls in neither tier and shows its plain amount.
        val is7DollarTier = ticketUsd <= 5.05 && missionTicketUsd >= 6.95
        val is6DollarTier = ticketUsd <= 5.05 && missionTicketUsd in 5.95..6.94
        // The bankroll is checked again against the boosted ticket, since ascension can raise it
        // above the base amount.
        val bankrollCoversTicket = !enforceBankrollCheck || bankrollStatus.availableToDeployUsd + 0.01 >= missionTicketUsd

        // Share of the pool's liquidity this ticket would consume (in %)
        val lpRecycledPct = if (token.liquidityUsd > 0.0) (missionTicketUsd * 100.0) / token.liquidityUsd else 999.0

        // Small non-Solana tickets in SOL+BNB scope must clear bridge fees with an elite setup
        val isCrossChainSmallTicket = !token.chainId.equals("solana", ignoreCase = true) &&
            missionTicketUsd < 15.0 &&
            config.chainScope == DayTradeChainScope.SOL_AND_BNB
        // Non-Solana tickets under $15 in SOL+BNB scope need confluence of 90+, a 16%+ 5m move and
        // $45K+ LP.
        val canPassBridgeFeeDeposit = !isCrossChainSmallTicket ||
            (finalConfluence >= 90 && token.priceChange5m >= 16.0 && token.liquidityUsd >= 45_000.0)

        // Outside runner auto-trigger mode this is always true. Inside it, the estimated edge must
        // be at least 4.5% and at least 1.6× the round-trip fee.
        val isRunnerCohortDisciplined = !config.asymmetricRunnerRiderMode || !isAutoTriggered || (
            token.liquidityUsd >= pros5mGateLp &&
                (token.volume5m >= 1_200.0 || hasWsBurst) &&
                (proFlowIn >= 0.55 || hasWsBurst) &&
                estimatedStrongAlphaPct >= max(4.5, dexFeeLoad * 1.6)
            )
        
        // A lpRecycledPct of 0.3 or less means the ticket takes at most 0.3% of pool liquidity.
        // Example: $7,000 LP allows a ticket up to $21.
        val canPassCohortConf = bankrollCoversTicket && withinMaxMarketCap && hasPhoto && token.liquidityUsd >= 7_000.0 && lpRecycledPct <= 0.3 && token.buys5m >= token.sells5m && passesSurgeVolume5m && proFlowIn >= 0.5 && canPassBridgeFeeDeposit && isRunnerCohortDisciplined
        
        // Bankroll and cap failures rank lowest at 10; a pass uses the cohort win rate plus 3 at
        // $15K+ LP, clamped to 78..99.
        val voter6Confidence = if (!bankrollCoversTicket || !withinMaxMarketCap) 10 else if (!canPassBridgeFeeDeposit) 32 else if (!canPassCohortConf) 38 else {
            val baseWrProxy = peerCohort.cohortWinRatePct.toInt()
            (baseWrProxy + if (token.liquidityUsd >= 15_000.0) 3 else 0).coerceIn(78, 99)
        }
        val voter6Summary = when {
            !bankrollCoversTicket -> "VETO: \$31 Bankroll Protect — \$${String.format(java.util.Locale.US, "%.2f", bankrollStatus.availableToDeployUsd)} free < \$${String.format(java.util.Locale.US, "%.2f", missionTicketUsd)}"
            !withinMaxMarketCap -> "VETO: Market Cap $${formatCompactMetric(tokenMc)} > $${formatCompactMetric(maxEntryCap)} max ($${missionTicketUsd.toInt()} ticket needs <= \$5M MC)"
            !canPassBridgeFeeDeposit -> "VETO: Bridge fee (${String.format(java.util.Locale.US, "%.1f%%", dexFeeLoad)}) too high for $${missionTicketUsd.toInt()} cross-chain"
            !canPassCohortConf -> "VETO: Suboptimal $${missionTicketUsd.toInt()} LP/fee efficiency"
            else -> {
                val ascWin = when {
                    is7DollarTier -> "\$7 (\$5→\$7 100% Apex)"
                    is6DollarTier -> "\$6 (\$5→\$6 A+ Boost)"
                    else -> "\$${missionTicketUsd.toInt()}"
                }
                "GO: $ascWin Cohort (${peerCohort.cohortWinRatePct.let { String.format(java.util.Locale.US, "%.1f%%", it) }} WR • MC <= \$5M • ${String.format(java.util.Locale.US, "%.2f%%", dexFeeLoad)} RT fee)"
            }
        }

        // ── Assemble The 6-Bot Council ──
        val rawCandidateVotes = listOf(
            BotCouncilVote("Pro Day Trader", canPassProScalper, voter1Confidence, voter1Summary),
            BotCouncilVote("Strategy Sim Lab", canSimPass, voter2Confidence, voter2Summary),
            BotCouncilVote("Dev & Radar Bot", canRadarPass, voter3Confidence, voter3Summary),
            BotCouncilVote("Anti-Rug + AI Evolve", canPassAntiRug, voter4Confidence, voter4Summary),
            BotCouncilVote("External AI × Gemini", canPassExternalAi, externalAiConfidence, externalAiSummary),
            BotCouncilVote("\$5 Profit Cohort", canPassCohortConf, voter6Confidence, voter6Summary)
        )
        
        val isBearRegime = marketRegime.regime == MarketRegimeLevel.BEAR_RED
        val isChopRegime = marketRegime.regime == MarketRegimeLevel.CHOP_SIDEWAYS

        // Regime-adaptive baseline flow gates
        val baselineBuyFlowOk = when {
            isBearRegime -> proFlowIn >= 0.55
            isChopRegime -> proFlowIn >= 0.525
            else -> proFlowIn >= 0.52
        }
        val baselineVolOk = hasWsBurst || when {
            isBearRegime -> token.volume5m >= 550.0 && token.buys5m >= 4
            isChopRegime -> token.volume5m >= 450.0 && token.buys5m >= 4
            else -> token.volume5m >= 400.0 && token.buys5m >= 3
        }
        // A WebSocket burst always gets the lowest 0.10% floor; otherwise bear needs 0.25% and
        // chop 0.20%.
        val min5mForRegime = if (hasWsBurst) 0.10 else if (isBearRegime) 0.25 else if (isChopRegime) 0.20 else 0.10
        
        // Manual calls skip the momentum gate entirely; auto-triggers also cap the 5m move at 60%.
        val hasMomentumGate = !isAutoTriggered || (
            token.priceChange5m in min5mForRegime..60.0 &&
                (baselineBuyFlowOk || hasWsBurst) &&
                token.buys5m >= token.sells5m &&
                baselineVolOk
            )

        // ── Absolute Safety Veto Engine ──────────────────────────────────────────────
        val hardVetoReasons = mutableListOf<String>()
        if (!hasPhoto) hardVetoReasons += "Missing genuine token photo"
        if (proximaCheck.first) hardVetoReasons += (proximaCheck.second ?: "Blocked Proxima Tools deployer")
        if (reentryBlocked) hardVetoReasons += if (lostOnThisToken) "Previously lost on ${token.symbol} — re-entry blocked" else "Already traded before — requires 100%-confidence profit ride to re-enter"
        if (!withinMaxMarketCap) hardVetoReasons += "Market Cap $${formatCompactMetric(tokenMc)} exceeds $${formatCompactMetric(maxEntryCap)} max ceiling"
        // Voter 1 vetoes micro-caps on every call, but the hard veto only applies on auto-trigger,
        // so a manual call can still buy through the quorum.
        if (isAutoTriggered && !aboveMicroCapTrapFloor) hardVetoReasons += "Micro-cap spread trap (MC $${formatCompactMetric(tokenMc)} < \$32K)"
        
        // Global LP gate mirrored from Pro Day Trader
        if (token.liquidityUsd < pros5mGateLp) hardVetoReasons += "Liquidity $${token.liquidityUsd.toInt()} < $${pros5mGateLp.toInt()} minimum LP shield"
        if (exceeds5mCandleShock) hardVetoReasons += "5m candle swing (${String.format(java.util.Locale.US, "%+.1f%%", token.priceChange5m)}) exceeds ${String.format(java.util.Locale.US, "%.1f%%", proScalperStrictStop)}% stop-loss"
        if (isVerticalRippingSpike) hardVetoReasons += "Vertical blowoff top-wick chase (5m ${String.format(java.util.Locale.US, "%+.1f%%", token.priceChange5m)}, 1h ${String.format(java.util.Locale.US, "%+.0f%%", token.priceChange1h)})"
        if (isParabolicRipTopChase) hardVetoReasons += "Late extended 1h top-chase (1h ${String.format(java.util.Locale.US, "%+.0f%%", token.priceChange1h)}, ${(proFlowIn*100).toInt()}% buys)"
        if (isSluggishHighCapDD) hardVetoReasons += "Sluggish >\$900K MC (5m ${String.format(java.util.Locale.US, "%+.1f%%", token.priceChange5m)}, Vol5m $${token.volume5m.toInt()})"
        if (isDeadCatBounce) hardVetoReasons += "Dead-cat bounce (1h ${String.format(java.util.Locale.US, "%+.1f%%", token.priceChange1h)} dump)"
        
        // Live WebSocket net-sell dump and fading volume acceleration
        if (isWsActiveDump) {
            hardVetoReasons += "Live WebSocket net-sell dump (${wsSnapshot?.sells60s ?: 0}S, ${String.format(java.util.Locale.US, "%+.2f", wsSnapshot?.netSol60s ?: 0.0)} SOL)"
        }
        if (isDyingVolumeFade) {
            hardVetoReasons += "Fading volume acceleration (${String.format(java.util.Locale.US, "%.2fx", volAccelRatio)} 5m/1h pace)"
        }
        
        if (isBlacklisted) hardVetoReasons += blacklistReason ?: "Traced to blacklisted dev"
        if (devComplaintAudit.isBlocked) hardVetoReasons += devComplaintAudit.reason
        if (seasonalVerdict.isBlockedCopycat) hardVetoReasons += seasonalVerdict.summary
        // The hard veto text is taken from voter summaries with the "VETO: " prefix removed, so
        // rewording those summaries changes these reasons too.
        if (!canPassAntiRug) hardVetoReasons += voter4Summary.removePrefix("VETO: ")
        if (isAutoShieldedBlocked) hardVetoReasons += "High-Risk RugCheck Oracle alert"
        if (!twoWaySellable) hardVetoReasons += "Zero-Sell / Honeypot risk (${token.sells5m} sells)"
        if (!bankrollCoversTicket) hardVetoReasons += voter6Summary.removePrefix("VETO: ")
        // Global Bullish Flow Gate — Green Trend Only (dynamic regime thresholds)
        if (!hasMomentumGate) {
            hardVetoReasons += "Weak 5m flow (${String.format(java.util.Locale.US, "%+.1f%%", token.priceChange5m)}, ${(proFlowIn*100).toInt()}% buys, Vol5m $${token.volume5m.toInt()})"
        }
        
        // Bear-tape shield: on auto-trigger require minimum LP, +0.25% 5m and baseline buy flow
        val bearBlockedWeakLp = token.liquidityUsd < pros5mGateLp || (token.priceChange5m < 0.25 && !hasWsBurst) || (!baselineBuyFlowOk && !hasWsBurst)
        // On auto-trigger in a bear regime, weak LP always blocks; a burst only excuses the 5m and
        // buy-flow parts.
        if (isAutoTriggered && isBearRegime && bearBlockedWeakLp) {
            hardVetoReasons += "Bear/Red Shield (${marketRegime.greenPct5m.toInt()}% green) — needs >= $${pros5mGateLp.toInt()} LP & +0.25% 5m (LP $${token.liquidityUsd.toInt()})"
        }
        // isBearRiderEliteAlpha is true unless runner mode, auto-trigger and a capitulation tape
        // all hold without a WebSocket burst, so this veto only fires in that case.
        if (!isBearRiderEliteAlpha) {
            val greenPct = marketRegime.greenPct5m.toInt()
            val fear = externalAiInsight.fearGreedBadge
            hardVetoReasons += "AI Cash Shield ($greenPct% green / $fear): Holding SOL until an Elite Relative-Strength Leader emerges"
        }
        if (!canPassBridgeFeeDeposit) hardVetoReasons += voter6Summary.removePrefix("VETO: ")

        val isAllSafe = hardVetoReasons.isEmpty()

        // ── Quorum and average-confidence gate ──
        val approvedBots = rawCandidateVotes.filter { it.approved }
        val rejectedBots = rawCandidateVotes.filterNot { it.approved }.map { "${it.botName}: ${it.summary.removePrefix("VETO: ")}" }
        
        val approvedCount = approvedBots.size
        // A capitulation tape in runner auto mode needs all six; a configured quorum is clamped to
        // 4..6.
        val minimumAllBotsQuorum = if (config.asymmetricRunnerRiderMode && isAutoTriggered && isCapitulationBearTape) {
            // Capitulation tape in runner mode: require all six bots
            6
        } else if (config.requireAllBotsConsensus) {
            config.minConsensusVotes.coerceIn(4, 6)
        } else {
            // Default quorum of 4/6
            4
        }
        val votesPassQuorum = approvedCount >= minimumAllBotsQuorum
        // The confidence floor rises from 62 to 74 for runner auto-triggers and to 80 on a
        // capitulation tape.
        val minRequiredAvgConfidence = if (config.asymmetricRunnerRiderMode && isAutoTriggered && isCapitulationBearTape) {
            80.0
        } else if (config.asymmetricRunnerRiderMode && isAutoTriggered) {
            74.0
        } else {
            62.0
        }
        // The average covers all six votes, including rejected ones, so one low-confidence veto
        // can pull a quorum below the floor.
        val meetsMinConfidence = rawCandidateVotes.map { it.confidencePct }.average() >= minRequiredAvgConfidence
        val isUnifiedBuy = isAllSafe && votesPassQuorum && meetsMinConfidence

        // ── Dynamic 4/6-6/6 Tiered Priority Tags & Expected Edge Gauge ──
        val consensusTag: String
        val unifiedConfPct: Int
        // Same formula as the cohort alpha estimate, except it uses the raw token.buyPressureRatio
        // instead of effectiveBuyFlowRatio, so the two percentages can differ for the same token.
        val multiBotEdgePct: Double = (
            preBlowoffScore * 0.45 + 
                max(0.0, token.buyPressureRatio - 0.5) * 42.0 + 
                token.priceChange5m.coerceIn(0.0, 20.0) * 0.55 + 
                verifiedPlatforms.size.toDouble() * 1.6 -
                dexFeeLoad.coerceAtMost(18.0)
            ).coerceIn(0.5, 45.0)

        // A safety veto caps shown confidence at 65 using the weakest vote; a quorum miss scales
        // the average by 0.78, capped at 72.
        if (!isAllSafe) {
            consensusTag = "SAFETY VETO"
            unifiedConfPct = rawCandidateVotes.minOf { it.confidencePct }.coerceIn(5, 65)
        } else if (!isUnifiedBuy) {
            consensusTag = "LOW VOTES ($approvedCount/6)"
            unifiedConfPct = (0.78 * rawCandidateVotes.map { it.confidencePct }.average()).roundToInt().coerceIn(20, 72)
        } else when (approvedCount) {
            6 -> {
                consensusTag = "6/6 UNANIMOUS"
                // Example: an average of 88 with a 20% edge gives 57.2 + 20 + 14 = 91.2, which
                // becomes 91 within 90..99.
                unifiedConfPct = (0.65 * rawCandidateVotes.map { it.confidencePct }.average() + min(24.0, multiBotEdgePct) + 14.0).roundToInt().coerceIn(90, 99)
            }
            5 -> {
                consensusTag = "5/6 STRONG"
                unifiedConfPct = (0.65 * rawCandidateVotes.map { it.confidencePct }.average() + min(20.0, multiBotEdgePct) + 8.0).roundToInt().coerceIn(82, 89)
            }
            else -> {
                consensusTag = "4/6 FAST ALPHA"
                unifiedConfPct = (0.65 * rawCandidateVotes.map { it.confidencePct }.average() + min(16.0, multiBotEdgePct) + 4.0).roundToInt().coerceIn(74, 81)
            }
        }

        val ticketLabel = when {
            is7DollarTier -> "\$7.00 Apex Cohort (\$5→\$7)"
            is6DollarTier -> "\$6.00 Cohort Boost (\$5→\$6)"
            else -> "Strict $${String.format(java.util.Locale.US, "%.2f", missionTicketUsd)}"
        }

        val finalConsensusSummary = when {
            // Only the first hard veto is shown, so the order of the checks above decides which
            // reason the user sees.
            !isAllSafe -> "SAFETY VETO (${approvedCount}/6): ${hardVetoReasons.first()}"
            isUnifiedBuy && approvedCount == 6 -> "6/6 UNANIMOUS PRIORITY BUY (${unifiedConfPct}% • +${String.format(java.util.Locale.US, "%.1f%%", multiBotEdgePct)} edge): ${token.symbol} (${token.chainId.uppercase()}) cleared ALL 6 bots • $ticketLabel."
            isUnifiedBuy -> "$consensusTag BUY (${unifiedConfPct}% • +${String.format(java.util.Locale.US, "%.1f%%", multiBotEdgePct)} edge): ${token.symbol} (${token.chainId.uppercase()}) approved by ${approvedCount}/6 bots (Safety Clean) • $ticketLabel."
            else -> "BLOCKED (${approvedCount}/6 < $minimumAllBotsQuorum/6 needed): ${rejectedBots.firstOrNull() ?: "Insufficient profit consensus"}"
        }

        // Clamped to 1 ms so a very fast evaluation never reports zero latency.
        val durationMs = ((System.nanoTime() - startedNanos) / 1_000_000L).coerceAtLeast(1L)

        // vetoReasons carries the rejected voters' summaries, not hardVetoReasons; the hard veto
        // list reaches the result only through the first entry in the summary.
        return UnifiedBotConsensusDecision(
            timestampMs = System.currentTimeMillis(),
            symbol = token.symbol,
            tokenName = token.name,
            tokenAddress = token.tokenAddress,
            chainId = token.chainId,
            isUnifiedBuy = isUnifiedBuy,
            unifiedConfidencePct = unifiedConfPct,
            approvedCount = approvedCount,
            totalBotCount = rawCandidateVotes.size,
            minApprovalsRequired = minimumAllBotsQuorum,
            consensusTag = consensusTag,
            multiBotEdgePct = multiBotEdgePct,
            simulationLatencyMs = durationMs,
            tradeTicketUsd = missionTicketUsd,
            startingCapitalUsd = bankrollStatus.startingCapitalUsd,
            availableCapitalUsd = bankrollStatus.availableToDeployUsd,
            votes = rawCandidateVotes,
            vetoReasons = rejectedBots,
            summary = finalConsensusSummary
        )
    }

}
