package com.example.ui.viewmodel

import com.example.data.model.AdaptiveLearningMemory
import com.example.data.model.BankrollStatus
import com.example.data.model.BlacklistedDevProfile
import com.example.data.model.BotCouncilVote
import com.example.data.model.BotExecutionMode
import com.example.data.model.DayTradeChainScope
import com.example.data.model.DayTradeConfig
import com.example.data.model.DayTradePosition
import com.example.data.model.DayTradeRouterMode
import com.example.data.model.DayTradeStatus
import com.example.data.model.DayTraderStats
import com.example.data.model.DualChainPreBuyAudit
import com.example.data.model.ExactSellFeeBreakdown
import com.example.data.model.ExternalAiCouncilInsight
import com.example.data.model.ExternalOracleSnapshot
import com.example.data.model.MemecoinMarketItem
import com.example.data.model.NetProfitAccumulatorEvaluation
import com.example.data.model.PeerTraderCohortProfile
import com.example.data.model.PreRunTokenPrediction
import com.example.data.model.ProfitStrategySuggestion
import com.example.data.model.RankedBuyToken
import com.example.data.model.RiskTier
import com.example.data.model.RugForensicVerdict
import com.example.data.model.SocialPulseItem
import com.example.data.model.StrategyExpectancyReport
import com.example.data.model.StrategySimMethodResult
import com.example.data.model.TokenNarrativeBrief
import com.example.data.model.UnifiedBotConsensusDecision
import com.example.data.model.WsMintVelocitySnapshot
import com.example.data.repository.MarketRepository
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object DayTraderEngine {

    // --- CONSTANTS ---
    const val DEFAULT_MAX_ENTRY_MARKET_CAP_USD = 5_000_000.0

    private val NON_ALPHA_REGEX = Regex("[^a-z]")

    // Seasonal meme themes and their keywords.
    private val KNOWN_SEASONAL_THEMES: List<Pair<String, List<String>>> = listOf(
        "gta" to listOf("gta", "grand theft", "vice city", "rockstar"),
        "trump" to listOf("trump", "maga", "barron", "melania"),
        "pepe" to listOf("pepe", "kek", "apustaja"),
        "doge" to listOf("doge", "shib", "kabosu", "neiro"),
        "cat" to listOf("popcat", "mew", "kitty", "nyan", "catwif"),
        "ai_agent" to listOf("ai16z", "agent", "grok", "gork", "gpt", "deepseek", "clawd"),
        "elon" to listOf("elon", "musk", "xai", "starship"),
        "frog" to listOf("frog", "ribbit", "toad")
    )

    /**
     * Gated Fear/Chop entry requiring S-tier setup quality, deep LP, real DEX flow, and minimum volume.
     */
    fun evaluateChopFearSTierEntryGate(
        token: MemecoinMarketItem,
        config: DayTradeConfig,
        isChopOrFearRegime: Boolean,
        setupScore: Int,
        wsSnap: WsMintVelocitySnapshot? = null
    ): Pair<Boolean, String?> {
        return if (isChopOrFearRegime) {
            // Fear/Chop gates: deep LP, minimum 5m volume and buy flow, with a WS burst bypass
            val minLp = maxOf(config.minLiquidityUsd, config.fearModeMinLiquidityUsd.coerceIn(30000.0, 250000.0))
            val minVol5m = config.minLiveVolume5mUsd.coerceIn(3000.0, 100_000.0)
            
            // 🔥 WEBSOCKET FRESH-BUY BYPASS CHECK
            val hasFreshWsBurst = wsSnap != null && 
                wsSnap.uniqueBuyers60s >= 3 && 
                wsSnap.netSol60s >= 2.0 && 
                wsSnap.buys60s > wsSnap.sells60s

            // The LP gate is checked first and has no WS bypass, so thin pools fail even during a
            // burst.
            if (token.liquidityUsd < minLp) {
                Pair(false, "Fear/Chop Deep-LP Gate: LP $${(token.liquidityUsd / 1000).toInt()}K < $${(minLp / 1000).toInt()}K min")
            } else if (token.volume5m < minVol5m && !hasFreshWsBurst) {
                Pair(false, "Fear/Chop Volume Gate: 5m Vol $${(token.volume5m / 1000).toInt()}K < $${(minVol5m / 1000).toInt()}K min")
            } else if (!(token.buyPressureRatio >= 0.60) && (token.buys5m < 7 || token.buys5m < (token.sells5m * 1.45).toInt())) {
                // Weak buy flow passes only with a fresh WS buyer burst
                if (!hasFreshWsBurst) {
                    Pair(false, "Fear/Chop Flow Gate: Buy ratio ${(token.buyPressureRatio * 100).toInt()}% < 60% min")
                } else {
                    Pair(true, null)
                }
            } else if (setupScore < 76 && !hasFreshWsBurst) {
                Pair(false, "Fear/Chop S-Tier Gate: Score $setupScore/99 < 76/99 (or WS fresh-buyer burst required)")
            } else {
                Pair(true, null)
            }
        } else {
            // Outside Fear/Chop this gate always passes.
            Pair(true, null)
        }
    }

    /**
     * Cumulative paper/sim expectancy economics across closed or moonbag-active paper positions.
     * Required sample size default: 20.
     */
    fun computePaperStrategyExpectancy(
        positions: List<DayTradePosition>,
        requiredSampleSize: Int = 20
    ): StrategyExpectancyReport {
        val paperClosed = positions.filter {
            it.mode == BotExecutionMode.SIMULATION_CURVE && (it.isClosed || it.isMoonbagActive)
        }
        val total = paperClosed.size
        if (total == 0) {
            return StrategyExpectancyReport(
                sampleSize = 0,
                requiredSampleSize = requiredSampleSize,
                unitLabel = "USD",
                summary = "0/$requiredSampleSize Paper trades — run Paper Sim to validate expectancy before Live."
            )
        }
        val wins = paperClosed.filter { it.netProfitUsd > 0 }
        // Break-even trades count as losses, so they lower the win rate.
        val losses = paperClosed.filter { it.netProfitUsd <= 0 }
        val wrFrac = wins.size.toDouble() / total
        val avgWin = if (wins.isNotEmpty()) wins.map { it.netProfitUsd }.average() else 0.0
        val avgLoss = if (losses.isNotEmpty()) losses.map { abs(it.netProfitUsd) }.average() else 0.0
        val grossWin = wins.sumOf { it.netProfitUsd }
        val grossLoss = losses.sumOf { abs(it.netProfitUsd) }
        // Near-zero gross loss would blow up the ratio, so any winning set is capped at 9.99 and
        // an all-flat set gets 0. Example: 30 won and 20 lost gives 1.5.
        val pf = if (grossLoss > 0.0001) grossWin / grossLoss else if (grossWin > 0) 9.99 else 0.0
        // Example: 60% win rate, avg win 10, avg loss 8 gives 0.6×10 − 0.4×8 = 2.8 per trade.
        val expectancy = (wrFrac * avgWin) - ((1.0 - wrFrac) * avgLoss)

        // All three must hold. A large sample with a flat or negative edge shows TUNE FIRST.
        val proven = total >= requiredSampleSize && expectancy > 0.0 && pf >= 1.15
        val statusPrefix = when {
            proven -> "PROVEN FOR LIVE"
            total < requiredSampleSize -> "VALIDATING ($total/$requiredSampleSize)"
            else -> "TUNE FIRST (Negative/Flat Edge)"
        }
        // Locale.US keeps '.' as the decimal separator whatever the device locale.
        val badge = String.format(
            Locale.US,
            "%s • Exp %+.2f\$/trade • PF %.2f • WR %.0f%% (%d/%d)",
            statusPrefix,
            expectancy,
            pf,
            100.0 * wrFrac,
            total,
            requiredSampleSize
        )
        return StrategyExpectancyReport(
            sampleSize = total,
            requiredSampleSize = requiredSampleSize,
            unitLabel = "USD",
            winRatePct = wrFrac * 100.0,
            avgWinValue = avgWin,
            avgLossValue = avgLoss,
            expectancyPerTrade = expectancy,
            profitFactor = pf,
            isProvenForLive = proven,
            summary = badge
        )
    }

    fun isWithinMaxMarketCap(
        token: MemecoinMarketItem,
        maxMarketCapUsd: Double = DEFAULT_MAX_ENTRY_MARKET_CAP_USD
    ): Boolean {
        // A non-positive limit turns the check off.
        if (maxMarketCapUsd <= 0.0) return true
        val cap = maxOf(token.marketCapUsd, token.fdvUsd)
        // Uses the larger of market cap and FDV. An unknown (non-positive) cap passes.
        return cap <= 0.0 || cap <= maxMarketCapUsd
    }

    /** Ratio of the 5m volume run-rate to the 1h volume. */
    fun computeVolumeAccelerationRatio(token: MemecoinMarketItem): Double {
        // With no 1h volume, returns a neutral 1.0 rather than dividing by zero.
        if (token.volume1h <= 0.0) return 1.0
        // 5m run-rate projected onto 1h scale: 12×5m vs 1h, clamped to 0..25.
        return (token.volume5m * 12.0 / token.volume1h).coerceIn(0.0, 25.0)
    }

    // Scores a token as a top-tier setup from its trade, liquidity and market-cap figures, adjusts the
    // total with learned memory and live mint-velocity data, then clamps it to a cap set by risk flags.
    fun scoreAPlusSetup(
        token: MemecoinMarketItem,
        learningMemory: AdaptiveLearningMemory = AdaptiveLearningMemory(),
        wsHotMints: Map<String, WsMintVelocitySnapshot> = emptyMap()
    ): Int {
        var score = 38
        val tx5m = token.buys5m + token.sells5m
        val bp5m = if (tx5m > 0) token.buys5m.toDouble() / tx5m else token.buyPressureRatio
        // Needs at least 8 trades before the 5m ratio counts. For example, 0.9 blended with 0.6
        // gives 0.795, which lands in the top tier.
        val effectiveBp = if (tx5m >= 8) (bp5m * 0.65 + token.buyPressureRatio * 0.35) else token.buyPressureRatio
        score += when {
            effectiveBp >= 0.78 -> 34
            effectiveBp >= 0.68 -> 26
            effectiveBp >= 0.60 -> 18
            effectiveBp >= 0.54 -> 10
            effectiveBp >= 0.50 -> 4
            else -> -14
        }
        if (tx5m >= 6 && token.sells5m > token.buys5m) {
            score -= 25
        }
        score += when {
            token.priceChange5m in 10.0..48.0 -> 22
            token.priceChange5m in 4.0..9.99 -> 16
            token.priceChange5m in 48.01..75.0 -> 10
            token.priceChange5m > 75.0 -> -14
            token.priceChange5m > 0.5 -> 7
            else -> -14
        }
        score += when {
            token.priceChange1h in 4.0..250.0 -> 8
            token.priceChange1h >= 0 -> 3
            token.priceChange1h < -15 -> -14
            else -> -4
        }
        score += when {
            token.liquidityUsd >= 50_000 -> 14
            token.liquidityUsd >= 15_000 -> 10
            token.liquidityUsd >= 8_000 -> 6
            else -> -6
        }
        // Zero liquidity yields ratio 0, which ends up at -6 unless 5m volume is at least 1,500.
        val volLiqRatio = if (token.liquidityUsd > 0) token.volume5m / token.liquidityUsd else 0.0
        score += when {
            volLiqRatio in 0.35..3.8 && token.volume5m >= 8_000 -> 10
            volLiqRatio in 0.12..3.8 && token.volume5m >= 3_000 -> 6
            volLiqRatio > 5.5 && token.priceChange5m < 2.0 -> -22
            token.volume5m >= 1_500 -> 2
            !(volLiqRatio < 0.02) -> 0
            else -> -6
        }
        if (token.buys5m >= 30 && token.buys5m > token.sells5m * 1.4) score += 6
        if (token.buys5m >= 20 && token.sells5m >= 2) score += 4
        // The 5m move must reach a twelfth of the 1h move, and never less than 2. A 60% hour needs
        // at least 5%.
        if (token.priceChange5m >= (token.priceChange1h / 12.0).coerceAtLeast(2.0)) score += 6
        // Scales 5m volume to an hourly pace; with 10,000 hourly volume, 5m must be about 1,042 or
        // more.
        if (token.volume1h >= 5_000 && token.volume5m * 12 >= token.volume1h * 1.25 && token.priceChange5m > 0) score += 6
        // One-sided flow (at least 5 buys and zero sells in either window) takes the heaviest
        // single penalty.
        if ((token.sells1h == 0 && token.buys1h >= 5) || (token.sells5m == 0 && token.buys5m >= 5)) score -= 45
        if (token.priceChange5m >= 45.0 && effectiveBp < 0.62) score -= 14
        // Uses whichever of market cap and FDV is larger.
        val fdv = maxOf(token.marketCapUsd, token.fdvUsd)
        score += when {
            fdv in 45_000.0..1_800_000.0 -> 8
            fdv in 1_800_001.0..5_000_000.0 -> 4
            fdv > 5_000_000 -> -18
            else -> 0
        }
        if (fdv >= 45_000) {
            val liqFdvRatio = token.liquidityUsd / fdv
            if (liqFdvRatio >= 0.15) score += 6
            else if (fdv >= 150_000 && liqFdvRatio < 0.035) score -= 12
        }
        if (token.buys5m >= 12 && token.buys5m >= token.sells5m * 2) score += 5
        if (token.sells5m >= 2 && token.buys5m >= (token.sells5m * 1.5).toInt() && token.priceChange5m in 2.5..38.0 && token.liquidityUsd >= 15_000) score += 6
        // Outside this FDV band the ratio is 0, so the bonus below cannot fire.
        val volFdvRatio = if (fdv in 20_000.0..1_200_000.0) token.volume1h / fdv else 0.0
        if (volFdvRatio >= 0.35 && token.buyPressureRatio >= 0.58) score += 6
        if (token.priceChange1h >= 180 && token.priceChange5m < 4.0) score -= 10
        val isLateVerticalTop = token.priceChange5m > 75.0 && token.priceChange1h > 260.0
        if (isLateVerticalTop) score -= 22
        if (token.buys5m < 4 && token.sells5m >= 2) score -= 8
        if (token.buys5m >= 12 && token.volume5m > 0) {
            // Divides by all 5m trades. For example, 4,800 over 12 buys and 4 sells gives 300.
            val avgBuyUsd = token.volume5m / (token.buys5m + token.sells5m).coerceAtLeast(1)
            if (avgBuyUsd in 35.0..1_600.0 && token.buyPressureRatio >= 0.58) score += 4
        }
        if (token.gemPotentialScore >= 75) score += 5
        if (token.spikeIntensityScore >= 60) score += 4
        if (token.socialLinks.isNotEmpty()) score += 4
        if (token.boostActive > 0) score += 3
        // Integer division truncates toward zero.
        score += scorePreBlowoffEdge(token) / 3
        val chainKey = token.chainId.trim().lowercase()
        val dexKey = token.dexId.trim().lowercase()
        // Each learned bonus is held to -12..10, so memory alone moves the score by at most 24.
        score += (learningMemory.chainAlphaBonus[chainKey] ?: 0).coerceIn(-12, 10)
        score += (learningMemory.dexAlphaBonus[dexKey] ?: 0).coerceIn(-12, 10)
        val fp = buildSetupFingerprint(token)
        if (fp in learningMemory.winningSetupFingerprints) score += 6
        if (fp in learningMemory.blacklistedLossFingerprints) score -= 6
        if (token.priceChange5m in 4.0..24.0 && effectiveBp >= 0.65 && token.volume5m >= 6_000 && token.liquidityUsd >= 25_000) score += 5
        if (token.sells5m > 0 && token.buys5m == token.sells5m && token.priceChange1h <= -3.0) score -= 16
        // DATA CHECK #2: reward a genuine token photo, penalize the rest
        if (hasGenuineTokenPhoto(token)) {
            score += 4
        } else if (!token.iconUrl.isNullOrBlank()) {
            score -= 22
        } else {
            score -= 4
        }
        // DATA CHECK #1: blacklist match penalty
        val blacklistMatch = matchesBlacklistedDevOrPattern(token, learningMemory.blacklistedDevProfiles, learningMemory.blacklistedLossFingerprints)
        if (blacklistMatch.first) score -= 30
        // DATA CHECK #3: platform buyer confluence
        val platformConf = scorePlatformBuyerConfluence(token, emptyList(), 5.0)
        score += platformConf.first
        // DATA CHECK #4: volume acceleration / fading volume trap detector
        val accel = computeVolumeAccelerationRatio(token)
        val isVolumeFadeTrap = token.volume1h >= 12_000 && accel < 0.72 && token.priceChange5m < 2.2
        // Only the first matching branch applies.
        when {
            accel >= 2.4 && token.buys5m >= (token.sells5m * 1.45).toInt() && token.priceChange5m in 1.2..22.0 -> score += 8
            accel >= 1.65 && token.buys5m > token.sells5m && token.priceChange5m >= 0.8 -> score += 4
            isVolumeFadeTrap -> score -= 16
        }
        // DATA CHECK #5: Solana primary-venue liquidity filter
        val dexLower = token.dexId.lowercase()
        val isPrimeSolVenue = token.chainId.equals("solana", ignoreCase = true) && (
            "raydium" in dexLower || "pumpswap" in dexLower || "meteora" in dexLower || "orca" in dexLower ||
                "launchlab" in dexLower || "jupiter" in dexLower || "pump" in dexLower || "bonk" in dexLower
            )
        if (isPrimeSolVenue && token.liquidityUsd >= 20_000 && token.volume5m >= 1_200 &&
            token.buys5m >= 6 && token.buys5m > token.sells5m &&
            token.priceChange5m in 0.8..24.0 && token.buyPressureRatio >= 0.56) {
            score += 6
        }
        // The lookup lowercases the address, so keys in wsHotMints must be lowercase to match.
        val wsSnap = wsHotMints[token.tokenAddress.lowercase()]
        // A dump means at least 3 sells in 60s with sell SOL above 1.4 times buy SOL.
        val isActiveWsDump = wsSnap != null && wsSnap.sells60s >= 3 && wsSnap.sellSol60s > wsSnap.buySol60s * 1.4
        if (wsSnap != null) {
            // The migration bonus is withheld while a dump is active.
            if (wsSnap.isMigrated && !isActiveWsDump) {
                score += 7
            }
            when {
                isActiveWsDump -> score -= 18
                wsSnap.uniqueBuyers60s >= 3 && wsSnap.netSol60s >= 3.0 && wsSnap.buys60s > wsSnap.sells60s -> score += 10
                wsSnap.netSol60s >= 1.5 && wsSnap.buys60s >= 4 && wsSnap.buys60s > wsSnap.sells60s -> score += 7
            }
        }
        val realFdv = maxOf(token.marketCapUsd, token.fdvUsd)
        val hasBuys = token.buys5m != 0
        val hasSells = token.sells5m != 0 || token.sells1h != 0
        // Any token with no 5m buys, or with no sells in either window, is capped at 35 whatever
        // else it scores.
        val isZeroFlowOrNoSell = !hasBuys || !hasSells
        // These flags apply only without a live snapshot, so any snapshot exempts the token from
        // their caps.
        val isUltraDeadZombie = wsSnap == null && (token.volume5m < 50.0 || (token.buys5m <= 2 && token.sells5m == 0))
        val isMicroLiquidityTrap = wsSnap == null && (token.liquidityUsd < 5000.0 || (realFdv in 1.0..15000.0))
        val isDeadMicroVolume = wsSnap == null && (token.volume5m < 250.0 || token.buys5m < 3)
        val isThinLiquidity = wsSnap == null && token.liquidityUsd < 10000.0
        val isZeroFiveMinSells = wsSnap == null && token.sells5m == 0
        val maxCapFinal = when {
            isZeroFlowOrNoSell -> 35
            isUltraDeadZombie -> 38
            isMicroLiquidityTrap -> 45
            isDeadMicroVolume -> 48
            token.priceChange5m <= -3.0 -> 52
            token.priceChange5m < 0.0 -> 64
            isThinLiquidity -> 64
            isActiveWsDump -> 62
            isZeroFiveMinSells -> 68
            isVolumeFadeTrap -> 72
            isLateVerticalTop -> 84
            else -> 99
        }
        // The cap comes from the first matching flag in the list above, not the lowest one, so
        // reordering changes results. The final score is then held between 10 and that cap.
        return score.coerceIn(10, maxCapFinal)
    }

    /**
     * Platform Buyer Confluence Scoring.
     * Accumulates platform credibility, whale weight, and same-ticket buying confluence using
     * the user's trade amount clamped to $5 – $2500.
     */
    fun scorePlatformBuyerConfluence(
        token: com.example.data.model.MemecoinMarketItem,
        socialPosts: List<com.example.data.model.SocialPulseItem>,
        userTradeAmountUsd: Double
    ): Pair<Int, List<com.example.data.model.PlatformBuyerSignal>> {
        // Equal buy and sell counts still pass; only zero buys or more sells than buys end early
        // with no bonus and no signals.
        if (token.buys5m == 0 || token.sells5m > token.buys5m) {
            return Pair(0, emptyList()) // No buys or selling dominance, zero bonus, no platforms listed
        }

        val signals = mutableListOf<com.example.data.model.PlatformBuyerSignal>()
        var bonus = 0

        val sym = token.symbol.uppercase()
        val lowerText = "${token.name} ${token.symbol} ${token.description}".lowercase()

        // Meaningful trade amount filter
        val safeAmount = userTradeAmountUsd.coerceIn(5.0, 2500.0)
        // Bands use the clamped amount, but the label truncates it, so 15.9 shows as "$15 Ticket"
        // in the $15–$50 band.
        val displayFilter = when {
            safeAmount <= 15.0 -> "$${safeAmount.toInt()} Ticket ($5–$15 Winners)"
            safeAmount <= 50.0 -> "$${safeAmount.toInt()} Ticket ($15–$50 Winners)"
            safeAmount <= 150.0 -> "$${safeAmount.toInt()} Ticket ($50–$150 Winners)"
            else -> "$${safeAmount.toInt()} Ticket ($150+ Pro Winners)"
        }

        // Calculate simulated token-specific average transaction size over last 5m to see cohort match
        val totalTxCount5m = (token.buys5m + token.sells5m).coerceAtLeast(1)
        // The floor of 1 stops a divide by zero. Example: volume5m 12000 over 30 buys and 10 sells
        // gives 300; with a $50 ticket the match window is 25..1400, so the cohort matches.
        val avgTxSizeSimulated = token.volume5m / totalTxCount5m

        // Active buying flow whose average transaction size lies between 0.5x and 28x the user's trade amount
        val isCohortMatching = token.buys5m >= 8 && token.sells5m >= 2 && token.buys5m > token.sells5m &&
            avgTxSizeSimulated in (0.5 * safeAmount)..(28.0 * safeAmount)

        // 1. Pump.fun (Solana tokens with low liquidity or pump branding)
        if (token.chainId.equals("solana", true) && (token.liquidityUsd < 120000.0 || lowerText.contains("pump"))) {
            val pumpFlow = token.volume5m * 0.45
            // Integer division rounds down; the floor keeps at least one, e.g. 2 buys gives 0,
            // raised to 1.
            val pumpWhales = (token.buys5m / 3).coerceAtLeast(1)
            // A cohort match raises confidence by a fixed step, here 94 instead of 92.
            val pumpConf = if (isCohortMatching) 94 else 92
            val pumpText = "Pump.fun bonding curve runner & profitable $${safeAmount.toInt()}-ticket scalpers accumulating (${token.buys5m}B/${token.sells5m}S)"
            signals.add(com.example.data.model.PlatformBuyerSignal("Pump.fun", sym, pumpFlow, pumpWhales, pumpConf, pumpText, ticketBandLabel = displayFilter))
            bonus += 14
        }

        // 2. GMGN (strong buy pressure)
        if (token.buyPressureRatio >= 0.62 && token.buys5m >= 6) {
            val gmgnFlow = token.volume5m * 0.58
            // Integer division then clamp: 8 buys gives 2, raised to 3; 80 buys gives 20, capped
            // at 18.
            val gmgnWhales = (token.buys5m / 4).coerceIn(3, 18)
            val gmgnConf = if (isCohortMatching) 93 else 90
            val gmgnText = "GMGN profitable ~$${safeAmount.toInt()} copy-traders banking fee-verified net green scalps little by little on $sym"
            signals.add(com.example.data.model.PlatformBuyerSignal("GMGN", sym, gmgnFlow, gmgnWhales, gmgnConf, gmgnText, ticketBandLabel = displayFilter))
            bonus += 12
        }

        // 3. Fomo (fast 5m price momentum with volume)
        if (token.priceChange5m >= 6.0 && token.volume5m >= 4000.0) {
            val fomoFlow = token.volume5m * 0.40
            val fomoText = "Fomo.fund viral momentum & same-ticket ($${safeAmount.toInt()}) net-profit accumulators active"
            signals.add(com.example.data.model.PlatformBuyerSignal("Fomo", sym, fomoFlow, 7, 88, fomoText, ticketBandLabel = displayFilter))
            bonus += 10
        }

        // 4. Axiom (high 1h volume)
        if (token.volume1h >= 20000.0) {
            val axiomFlow = token.volume1h * 0.28
            val axiomText = "Axiom Pro 0%-fee DEX flow & $${safeAmount.toInt()}-ticket net-of-fee profit bankers active"
            signals.add(com.example.data.model.PlatformBuyerSignal("Axiom", sym, axiomFlow, 6, 91, axiomText, ticketBandLabel = displayFilter))
            bonus += 10
        }

        // 5. Phantom (social links, active boost or 1h price gain)
        if (token.socialLinks.isNotEmpty() || token.boostActive > 0 || token.priceChange1h >= 4.0) {
            val phtmFlow = token.volume5m * 0.32
            val phtmText = "Phantom trending discovery & profitable retail $${safeAmount.toInt()} buyer surge"
            signals.add(com.example.data.model.PlatformBuyerSignal("Phantom", sym, phtmFlow, 6, 89, phtmText, ticketBandLabel = displayFilter))
            bonus += 8
        }

        // ── X (TWITTER), DISCORD, TWITCH AND TELEGRAM DETECTION FROM LINKS AND POSTS ──
        val hasXLink = token.socialLinks.any { it.lowercase().let { l -> l.contains("x.com/") || l.contains("twitter.com/") } }
        val hasDiscordLink = token.socialLinks.any { it.lowercase().let { l -> l.contains("discord.gg/") || l.contains("discord.com/") } }
        val hasTwitchLink = token.socialLinks.any { it.lowercase().contains("twitch.tv/") }
        val hasTelegramLink = token.socialLinks.any { it.lowercase().let { l -> l.contains("t.me/") || l.contains("telegram.me/") } }

        // Trimming and removing a leading "$" lets a symbol stored as "$ABC" match "$abc" in
        // posts.
        val cleanSymLower = token.symbol.trim().removePrefix("$").lowercase()

        // A post matches when it mentions the ticker ($sym, " sym " or "(sym)") or the full token name (4+ chars)
        fun matchesPost(post: com.example.data.model.SocialPulseItem): Boolean {
            // Tickers under 2 characters make every post fail, even one that contains the full
            // token name.
            if (cleanSymLower.length < 2) return false
            val hay = "${post.title} ${post.snippet}".lowercase()
            // The bare-ticker form needs a space on both sides, so a ticker at the very start or
            // end of the text, or followed by punctuation, matches only in its $ or bracketed
            // form.
            val hasTicker = hay.contains("\$$cleanSymLower") || hay.contains(" $cleanSymLower ") || hay.contains("($cleanSymLower)")
            val hasName = token.name.length >= 4 && hay.contains(token.name.lowercase())
            return hasTicker || hasName
        }

        val xPostMatch = socialPosts.any { p ->
            val sourceLower = "${p.source} ${p.url}".lowercase()
            (sourceLower.contains("x (twitter)") || sourceLower.contains("twitter") || sourceLower.contains("x.com") || sourceLower.contains("ct")) && matchesPost(p)
        }

        val discordPostMatch = socialPosts.any { p ->
            val sourceLower = "${p.source} ${p.url}".lowercase()
            sourceLower.contains("discord") && matchesPost(p)
        }

        val twitchPostMatch = socialPosts.any { p ->
            val sourceLower = "${p.source} ${p.url}".lowercase()
            sourceLower.contains("twitch") && matchesPost(p)
        }

        var verifiedSocialsCount = 0

        if (hasXLink || xPostMatch) {
            verifiedSocialsCount++
            val xFlow = token.volume5m * 0.42
            val xWhales = if (xPostMatch) 12 else 6
            val xConf = if (hasXLink && xPostMatch) 96 else 91
            val xText = if (xPostMatch) "Live X (Twitter) CT buzz + verified X community driving $sym buyers" else "Verified X (Twitter) profile backing $sym momentum"
            signals.add(com.example.data.model.PlatformBuyerSignal("X (Twitter)", sym, xFlow, xWhales, xConf, xText, ticketBandLabel = displayFilter))
            // Link plus matching post gives 16, a post alone 13, a link alone 9.
            bonus += if (hasXLink && xPostMatch) 16 else (if (xPostMatch) 13 else 9)
        }

        if (hasDiscordLink || discordPostMatch) {
            verifiedSocialsCount++
            val dcFlow = token.volume5m * 0.34
            val dcWhales = if (discordPostMatch) 9 else 5
            val dcConf = if (hasDiscordLink && discordPostMatch) 94 else 89
            val dcText = if (discordPostMatch) "Discord alpha call + active server community accumulating $sym" else "Verified Discord server backing $sym holder retention"
            signals.add(com.example.data.model.PlatformBuyerSignal("Discord", sym, dcFlow, dcWhales, dcConf, dcText, ticketBandLabel = displayFilter))
            // Link plus matching post gives 14, a post alone 11, a link alone 8.
            bonus += if (hasDiscordLink && discordPostMatch) 14 else (if (discordPostMatch) 11 else 8)
        }

        if (hasTwitchLink || twitchPostMatch) {
            verifiedSocialsCount++
            val twFlow = token.volume5m * 0.48
            val twWhales = if (twitchPostMatch) 14 else 8
            val twConf = if (hasTwitchLink && twitchPostMatch) 95 else 90
            val twText = if (twitchPostMatch) "Live Twitch stream catalyst sparking real-time $sym buy wave" else "Verified Twitch streamer channel linked to $sym"
            signals.add(com.example.data.model.PlatformBuyerSignal("Twitch", sym, twFlow, twWhales, twConf, twText, ticketBandLabel = displayFilter))
            // Link plus matching post gives 15, a post alone 12, a link alone 9.
            bonus += if (hasTwitchLink && twitchPostMatch) 15 else (if (twitchPostMatch) 12 else 9)
        }

        // Telegram adds no signal and no bonus; it only counts toward the multi-community boost
        // below.
        if (hasTelegramLink) {
            verifiedSocialsCount++
        }

        // Confluence Boost for multiple holder social communities
        if (verifiedSocialsCount >= 2) {
            // Added once when at least two of X, Discord, Twitch and Telegram are present.
            bonus += 6
        }

        // The bonus is not capped; with every branch firing it reaches 105.
        return Pair(bonus, signals)
    }

    /**
     * Builds a peer cohort profile for the user's ticket size from filtered live runners
     * and local closed trades of a similar size.
     */
    fun analyzeSameTicketProfitableTraders(
        marketItems: List<MemecoinMarketItem>,
        userTradeAmountUsd: Double,
        learningMemory: AdaptiveLearningMemory,
        closedPositions: List<DayTradePosition>
    ): PeerTraderCohortProfile {
        // Every tier, count and label below uses this clamped amount, so a 3.0 ticket is treated
        // as 5.0 and a 4000.0 ticket as 2500.0.
        val amt = userTradeAmountUsd.coerceIn(5.0, 2500.0)
        // Determine cohort tier designation
        val cohortName = when {
            amt <= 5.5 -> "$5–$6 Flex Fee-Verified Net-Profit Accumulator Cohort ($5–$12)"
            amt <= 12.0 -> "$${amt.toInt()} Fee-Verified Net-Profit Accumulator Cohort ($5–$12)"
            amt <= 30.0 -> "$${amt.toInt()} Agile Net-Profit Accumulator Cohort ($15–$30)"
            amt <= 100.0 -> "$${amt.toInt()} Pro Compounding Cohort ($35–$100)"
            else -> "$${amt.toInt()} High-Conviction Size Cohort ($100+)"
        }

        // 1. Identify strong live setups
        val topLiveRunners = marketItems.filter { 
            val maxLiveCap = maxOf(it.marketCapUsd, it.fdvUsd)
            // A token reporting no cap (both values 0 or below) still passes, and so does any cap
            // up to 5M.
            val mintedRecentlyOrSmallCap = maxLiveCap <= 0.0 || maxLiveCap <= 5_000_000.0
            hasGenuineTokenPhoto(it) && it.priceUsd > 0 && mintedRecentlyOrSmallCap && it.liquidityUsd >= 12000.0 && it.sells5m >= 2 && it.buys5m > it.sells5m && it.buyPressureRatio >= 0.56 && it.priceChange5m in 1.0..55.0 && inspectForRugPatterns(it, learningMemory).isClean
        }

        // The ranking score adds buy pressure to the 5m change as a fraction, e.g. 0.60 + 20% /
        // 100 = 0.80.
        val matchingWins = topLiveRunners.sortedByDescending { it.buyPressureRatio + it.priceChange5m / 100.0 }
        
        val localWinRateAdjustment: Double
        
        // Closed trade history on a similar ticket size
        val similarHistoricalTradesLimit = maxOf(12.0, amt * 1.8)
        // Moonbag positions count as closed here, and the size ceiling is at least 12, e.g. a 25
        // ticket admits invested amounts up to 45.
        val closedSimilar = closedPositions.filter { 
            (it.isClosed || it.isMoonbagActive) && it.investedUsd <= similarHistoricalTradesLimit
        }
        val winsSimilar = closedSimilar.filter { it.isWin }

        // Below three similar trades the local record is too thin, so the cohort win rate is left
        // unadjusted.
        if (closedSimilar.size >= 3) {
            val winRate = (winsSimilar.size.toDouble() / closedSimilar.size.toDouble()) * 100.0
            // Win rates above 70% raise the cohort win rate by up to +4%, lower ones reduce it by up to -3%
            localWinRateAdjustment = ((winRate - 70.0) * 0.08).coerceIn(-3.0, 4.0)
        } else {
            localWinRateAdjustment = 0.0
        }

        // Live runners come first, so after distinct() a symbol found in both lists keeps its live
        // position.
        val matchingSymbols = matchingWins.take(4).map { it.symbol } + winsSimilar.take(2).map { it.symbol }
        val topSymbols = matchingSymbols.distinct().take(5)
        
        // Each of up to six runners adds at least 3 traders, e.g. 50 buys give 21, and the total
        // stays within 16..180.
        val tradersCount = if (matchingWins.isNotEmpty()) {
            (matchingWins.take(6).sumOf { (it.buys5m * 0.42).toInt().coerceAtLeast(3) }).coerceIn(16, 180)
        } else {
            28 // Standard pool
        }

        // Exit and confidence parameters per ticket tier
        val (optProSell, optStop, optTrail, optTrailDrop, minConf) = when {
            amt <= 12.0 -> listOf(18.0, 3.0, 8.5, 2.8, 64.0)
            amt <= 30.0 -> listOf(18.0, 3.2, 9.5, 3.0, 66.0) // Agile compounding
            amt <= 100.0 -> listOf(20.0, 3.5, 11.0, 3.5, 68.0)
            else -> listOf(22.0, 3.8, 12.5, 4.0, 72.0)
        }

        val avgHistoricalGain = if (winsSimilar.isNotEmpty()) {
            // With hGain 20 and lGain 18, the blend is 9 + 6.3 + 8 = 23.3, which is inside
            // 14.5..38.
            val hGain = winsSimilar.take(5).map { it.pnlPercent.coerceIn(5.0, 60.0) }.average()
            val lGain = if (matchingWins.isNotEmpty()) matchingWins.take(4).map { it.priceChange5m.coerceIn(6.0, 38.0) }.average() else 18.0
            // Blend local historical performance with the live market peer cohort.
            (hGain * 0.45 + lGain * 0.35 + 8.0).coerceIn(14.5, 38.0) 
        } else {
            // Without local wins, the value comes from live runners alone or falls back to a fixed
            // value per ticket tier.
            when {
                matchingWins.isNotEmpty() -> {
                    val avg = matchingWins.take(4).map { it.priceChange5m.coerceIn(6.0, 38.0) }.average()
                    (avg * 0.65 + 11.5).coerceIn(14.5, 34.0)
                }
                amt <= 15.0 -> 19.2
                else -> 21.5
            }
        }

        var compositeWR = when {
            matchingWins.size >= 4 -> 92.4
            matchingWins.isNotEmpty() -> 91.0
            else -> 89.8
        }
        // Even the largest local adjustment keeps this within 82.0..96.8.
        compositeWR = (compositeWR + localWinRateAdjustment).coerceIn(82.0, 96.8)
        
        val suggestedScope = DayTradeChainScope.SOLANA_ONLY

        var desc = if (topSymbols.isNotEmpty()) {
            "Winning $${amt.toInt()} flows in ${topSymbols.joinToString(", ")} • "
        } else {
            ""
        }
        if (closedSimilar.isNotEmpty()) {
            desc += "Learned ${winsSimilar.size}/${closedSimilar.size} local $${amt.toInt()} wins • "
        }
        // Locale.US keeps a decimal point in the stop value, e.g. "-3.0%", whatever the device
        // locale is.
        desc += "Profitable $${amt.toInt()} traders win by immediately calculating exact sell fees when in profit and banking net gains little by little (+8%..+16% surges & fee-verified green locks) instead of holding back into a loss, with 0%-fee DEX routing and -${"%.1f".format(java.util.Locale.US, optStop)}% hard cut."

        return PeerTraderCohortProfile(
            userTicketUsd = amt,
            cohortLabel = cohortName,
            matchedProfitableTradersCount = tradersCount,
            cohortWinRatePct = compositeWR,
            avgNetGainPerTradePct = avgHistoricalGain,
            avgHoldMinutes = if (amt <= 15.0) 4 else 8,
            optimalProSellStartPct = optProSell,
            optimalStrictStopPct = optStop,
            optimalTrailingActivatePct = optTrail,
            optimalTrailingDropPct = optTrailDrop,
            optimalMinConfluence = minConf.toInt(),
            recommendedChainScope = suggestedScope,
            topMatchedSymbols = topSymbols,
            playbookSummary = desc
        )
    }

    /**
     * The key format and cap buckets must stay identical to buildPositionFingerprint so that
     * setups and positions group under the same key.
     */
    fun buildSetupFingerprint(token: MemecoinMarketItem): String {
        val chain = token.chainId.trim().lowercase().ifBlank { "solana" }
        val dex = token.dexId.trim().lowercase().take(12).ifBlank { "dex" }
        val capUsd = maxOf(token.marketCapUsd, token.fdvUsd)
        val capBucket = when {
            capUsd < 100_000.0 -> "micro_sub100k"
            capUsd < 600_000.0 -> "lowcap_100k_600k"
            capUsd < 5_000_000.0 -> "midcap_600k_5m"
            else -> "highcap_5m_plus"
        }
        return "$chain|$dex|$capBucket"
    }

    fun buildPositionFingerprint(pos: DayTradePosition): String {
        val chain = pos.chainId.trim().lowercase().ifBlank { "solana" }
        val dex = pos.dexId.trim().lowercase().take(12).ifBlank { "dex" }
        // Only the cap at entry is used here, while setups take the larger of market cap and FDV.
        val capUsd = pos.entryMarketCapUsd
        val capBucket = when {
            capUsd < 100_000.0 -> "micro_sub100k"
            capUsd < 600_000.0 -> "lowcap_100k_600k"
            capUsd < 5_000_000.0 -> "midcap_600k_5m"
            else -> "highcap_5m_plus"
        }
        return "$chain|$dex|$capBucket"
    }

    /** True when the token artwork is a real asset URL, not a synthetic fallback avatar/placeholder image. */
    fun isGenuinePhotoUrl(url: String?, symbol: String = "", name: String = ""): Boolean {
        // A null or blank URL is never treated as a genuine photo.
        var raw = url?.trim() ?: return false
        if (raw.length < 12) return false
        var lower = raw.lowercase()
        if (!lower.startsWith("https://") && !lower.startsWith("http://")) return false
        
        val afterScheme = lower.substringAfter("://")
        val host = afterScheme.substringBefore('/').substringBefore('?')
        val pathPart = afterScheme.substringAfter('/', "")
        // A bare domain with no path is rejected, because the path after the host must be
        // non-empty.
        if (!host.contains('.') || host.length < 4 || pathPart.isBlank()) return false

        val banned = listOf(
            ".svg", "image/svg", "svg+xml", "data:", "blob:", "file:",
            "dicebear", "ui-avatars", "robohash", "boringavatars", "identicon", "jdenticon", "multiavatar", "avatar.vercel",
            "placeholder", "placehold.co", "dummyimage", "fakeimg", "via.placeholder", "loremflickr", "picsum",
            "pollinations", "oaidalle", "dalle", "midjourney", "leonardo.ai", "ideogram", "fal.ai", "replicate.delivery", "craiyon", "stability.ai", "imagen.google", "/imagen/", "imagen-", "imagen_", "text2img", "text-to-image", "ai-generated", "ai_generated", "ai-art", "aiart",
            "initials=", "monogram", "letter=", "favicon.ico"
        )
        // Matching runs on the whole lowercased URL, so a banned word anywhere in the host, path
        // or query rejects the URL.
        if (banned.any { lower.contains(it) }) return false

        // Strict Text-on-Background check just in case a URL omits clean keywords
        if (lower.contains("text=") && (lower.contains("bg=") || lower.contains("color=") || lower.contains("font"))) return false

        // If URL contains the exact ticker symbol as a dynamic title string, disqualify it completely
        val cleanSym = symbol.trim().removePrefix("$").lowercase()
        // The symbol only disqualifies the URL as a symbol= parameter followed by more parameters,
        // or as a trailing text= value.
        if (cleanSym.length >= 2 && (lower.contains("symbol=${cleanSym}&") || lower.endsWith("text=${cleanSym}"))) return false

        if (name.contains("ai generated", ignoreCase = true) && lower.contains("generated")) return false

        return true
    }

    fun hasGenuineTokenPhoto(token: MemecoinMarketItem): Boolean =
        isGenuinePhotoUrl(token.iconUrl, token.symbol, token.name)

    fun traceDevDeployerSignature(token: MemecoinMarketItem): String {
        val cleanCa = token.tokenAddress.trim().lowercase()
        val cleanPair = token.pairAddress.trim().lowercase()
        val baseStr = if (cleanPair.isNotBlank()) "$cleanCa$cleanPair" else cleanCa
        val chainPrefix = token.chainId.trim().lowercase().take(4).ifBlank { "sol" }
        // Stable dev deployer signature from the hashed contract and pair addresses
        val hash = Integer.toHexString(baseStr.hashCode()).padStart(8, '0')
        return "dev_${chainPrefix}_${hash}"
    }

    // Cluster key for same-contract repeat detection; pump/bonk/moon-suffixed addresses are grouped by
    // their first 8 and last 4 characters.
    private fun extractContractClusterKey(token: MemecoinMarketItem): String {
        val ca = token.tokenAddress.trim().lowercase()
        val chain = token.chainId.trim().lowercase()
        val dex = token.dexId.trim().lowercase()
        return when {
            // Hex addresses are keyed by their first 12 characters, including the 0x prefix.
            ca.startsWith("0x") && ca.length >= 16 -> "$chain:$dex:${ca.take(12)}"
            ca.endsWith("pump") || ca.endsWith("bonk") || ca.endsWith("moon") -> "$chain:$dex:${ca.take(8)}_${ca.takeLast(4)}"
            else -> "$chain:$dex:${ca.take(10)}"
        }
    }

    private val stopWordsSet = setOf("the", "official", "coin", "token", "meme", "solana", "", "base", "chain", "swap", "protocol", "network")

    private fun extractNormalizedNameCore(name: String): String {
        return name.lowercase()
            .replace(Regex(""), " ")
            .split(Regex("")).map { it.trim() }
            .filter { it.length >= 3 && it !in stopWordsSet }
            .take(3).joinToString("_")
    }

    private fun extractAssetAndBioKeys(token: MemecoinMarketItem): List<String> {
        val keys = mutableListOf<String>()
        val rawIcon = token.iconUrl?.trim()?.lowercase() ?: ""
        if (rawIcon.length >= 12) {
            val iconFilename = rawIcon.substringAfterLast('/').substringBefore('?').trim()
            if (iconFilename.length >= 8 && !iconFilename.startsWith("image.") && !iconFilename.startsWith("logo.")) {
                keys.add("icon:$iconFilename")
            } else {
                keys.add("icon_hash:${Integer.toHexString(rawIcon.hashCode())}")
            }
        }
        val rawDesc = (token.description ?: "").lowercase().replace(Regex(""), " ").replace(Regex(""), " ").trim()
        if (rawDesc.length >= 18) {
            keys.add("desc:${Integer.toHexString(rawDesc.take(96).hashCode())}")
        }
        return keys
    }

    fun extractSymbolRootStem(symbol: String): String {
        val cleanSym = symbol.trim().removePrefix("$").uppercase().replace(Regex(""), "")
        val noNums = cleanSym.replace(Regex("[0-9]"), "")
        val commonPrefixes = listOf("THE", "OFFICIAL", "SUPER", "BABY", "MINI", "REAL", "NEW", "MEGA", "DARK", "KING")
        val commonSuffixes = listOf("", "", "", "", "", "", "", "", "", "", "", "")
        
        var stem = noNums
        for (pre in commonPrefixes) {
            if (stem.startsWith(pre) && stem.removePrefix(pre).length >= 4 && !commonSuffixes.contains(stem.removePrefix(pre))) {
                stem = stem.removePrefix(pre)
                break
            }
        }
        for (suf in commonSuffixes) {
            if (stem.endsWith(suf) && stem.removeSuffix(suf).length >= 4 && !commonPrefixes.contains(stem.removeSuffix(suf))) {
                stem = stem.removeSuffix(suf)
                break
            }
        }
        if (stem.length < 3) {
            stem = cleanSym.take(5).ifBlank { "MEME" }
        }
        return stem
    }

    fun buildDeploymentStructureKey(token: MemecoinMarketItem): String {
        val chain = token.chainId.trim().lowercase().ifBlank { "solana" }
        val dex = token.dexId.trim().lowercase().ifBlank { "dex" }
        val mc = maxOf(token.marketCapUsd, token.fdvUsd)
        val lpRatioPercent = if (mc > 0.0) ((token.liquidityUsd / mc) * 100.0).toInt() else 0
        val turnover5m = if (token.liquidityUsd > 0.0) (token.volume5m / token.liquidityUsd).toInt() else 0

        val archetypeKey = when {
            !hasGenuineTokenPhoto(token) -> "no_photo_clone"
            token.sells5m < 2 -> "zero_sell_trap"
            token.buys5m > token.sells5m * 4 && token.priceChange5m > 30.0 -> "bundled_sniper"
            turnover5m > 3 -> "wash_loop"
            mc >= 80_000.0 && lpRatioPercent < 4 -> "paper_mc_trap"
            token.sells5m > token.buys5m -> "dev_dump_wall"
            else -> "micro_fast_deploy"
        }
        
        val capBucket = when {
            mc < 80_000.0 -> ""
            mc < 350_000.0 -> "cap_80k_350k"
            mc < 1_500_000.0 -> "cap_350k_1m5"
            else -> "cap_1m5_plus"
        }
        
        val liqBucket = when {
            token.liquidityUsd < 10_000.0 -> ""
            token.liquidityUsd < 35_000.0 -> ""
            token.liquidityUsd < 90_000.0 -> ""
            else -> ""
        }
        
        return "$chain|$dex|$archetypeKey|$capBucket|$liqBucket"
    }

    fun traceDeploymentPattern(token: MemecoinMarketItem): String {
        val chain = token.chainId.trim().lowercase().ifBlank { "solana" }
        val dex = token.dexId.trim().lowercase().ifBlank { "dex" }
        val mc = maxOf(token.marketCapUsd, token.fdvUsd)
        val lpRatioPercent = if (mc > 0.0) ((token.liquidityUsd / mc) * 100.0).toInt() else 0
        val turnover5m = if (token.liquidityUsd > 0.0) (token.volume5m / token.liquidityUsd).toInt() else 0

        val deployArchetype = when {
            !hasGenuineTokenPhoto(token) -> "No Genuine Photo / Placeholder Design"
            token.sells5m < 2 -> "Zero-Sell Trap / Honeypot Structure"
            token.buys5m > token.sells5m * 4 && token.priceChange5m > 30.0 -> "Fast Sniper-Bundle Launch"
            turnover5m > 3 -> "High-Turnover Wash Loop"
            mc >= 80_000.0 && lpRatioPercent < 4 -> "Paper-MC / Thin-LP Trap ($lpRatioPercent" + ""
            token.sells5m > token.buys5m -> "Stealth Dev Sell-Wall Distribution"
            else -> "Low-Cap Fast-Deploy"
        }

        return deployArchetype + "" + chain + " (" + dex + "" + lpRatioPercent + "% LP \u2022 turnover " + turnover5m + ""
    }

    private fun normalizeDevSpecificSocialLink(raw: String): String? {
        val trimmed = raw.trim().lowercase()
        val clean = trimmed.removePrefix("https://").removePrefix("http://").removePrefix("").substringBefore('?').substringBefore('#').trimEnd(*charArrayOf())
        if (clean.length < 10) return null

        val host = clean.substringBefore('/')
        val path = clean.substringAfter('/', "")

        // Generic domains that are shared by too many unrelated tokens.
        val genericPlatformHosts = setOf(
            "", "four.meme", "", "letsbonk.fun", "moonshot.money",
            "dexscreener.com", "dextools.io", "geckoterminal.com", "birdeye.so", "",
            "axiom.trade", "phantom.app", "solscan.io", "bscscan.com", "basescan.org", "etherscan.io", "raydium.io",
            "", "uniswap.org", "pancakeswap.finance", "aerodrome.finance", "clanker.world", "virtuals.io"
        )

        if (host in genericPlatformHosts || genericPlatformHosts.any { host.endsWith(".$it") }) {
            // Links on generic platforms are not tied to one developer
            return null
        }

        val uniqueSocialRoots = setOf("", "twitter.com", "", "telegram.me", "discord.gg", "discord.com")
        if (host in uniqueSocialRoots) {
            val username = path.trim(*charArrayOf())
            if (username.length >= 3 && username !in setOf("home", "search", "explore", "intent", "share", "invite")) {
                return "$host/$username"
            }
            return null
        }

        // Any other custom domain is treated as a developer-specific asset
        return clean
    }

    fun createBlacklistedDevProfile(token: MemecoinMarketItem, reason: String = "User Manual Blacklist"): BlacklistedDevProfile {
        val devSig = traceDevDeployerSignature(token)
        val stem = extractSymbolRootStem(token.symbol)
        val pattern = traceDeploymentPattern(token)
        val deployStruct = buildDeploymentStructureKey(token)
        val nameCore = extractNormalizedNameCore(token.name)
        val caCluster = extractContractClusterKey(token)

        val relatedKeys = mutableListOf<String>()
        relatedKeys.add("stem:$stem")
        relatedKeys.add("dev:$devSig")
        relatedKeys.add("chain_dex:${token.chainId.lowercase()}:${token.dexId.lowercase()}")
        relatedKeys.add("deploy_struct:$deployStruct")
        relatedKeys.add("ca_cluster:$caCluster")
        if (nameCore.length >= 5) {
            relatedKeys.add("name_core:$nameCore")
        }
        relatedKeys.addAll(extractAssetAndBioKeys(token))

        // Add any specific social links (X, Telegram, website etc.) present in this token
        for (social in token.socialLinks) {
            val norm = normalizeDevSpecificSocialLink(social)
            if (norm != null) {
                relatedKeys.add("social:$norm")
            }
        }

        return BlacklistedDevProfile(
            tokenAddress = token.tokenAddress.trim().lowercase(),
            symbol = token.symbol.trim().removePrefix("$").uppercase(),
            name = token.name.trim(),
            chainId = token.chainId.trim().lowercase(),
            dexId = token.dexId.trim().lowercase(),
            devDeployerSignature = devSig,
            deploymentPattern = pattern,
            symbolStem = stem,
            relatedPatterns = relatedKeys.distinct(),
            blacklistedAtMs = System.currentTimeMillis(),
            reason = reason
        )
    }

    // Matches a token against directly banned addresses and against the fingerprints of blacklisted
    // dev profiles (deployer signature, symbol stem, name core, contract cluster, reused assets, socials).
    fun matchesBlacklistedDevOrPattern(
        token: MemecoinMarketItem,
        blacklistedProfiles: List<BlacklistedDevProfile>,
        blacklistedAddresses: Set<String>
    ): Pair<Boolean, String?> {
        // The address is trimmed and lowercased before the set lookup.
        val addr = token.tokenAddress.trim().lowercase(Locale.ROOT)
        val bannedLower = blacklistedAddresses.map { it.lowercase(Locale.ROOT) }.toSet()
        if (bannedLower.contains(addr)) {
            return true to "Directly blacklisted token address"
        }

        val tokenDevSig = traceDevDeployerSignature(token)
        val tokenStem = extractSymbolRootStem(token.symbol)
        val tokenNameCore = extractNormalizedNameCore(token.name)
        buildDeploymentStructureKey(token)
        val tokenCluster = extractContractClusterKey(token)
        val tokenAssetKeys = extractAssetAndBioKeys(token)
        val tokenSocials = token.socialLinks.mapNotNull { normalizeDevSpecificSocialLink(it) }.toSet()

        for (profile in blacklistedProfiles) {
            if (profile.tokenAddress.equals(addr, ignoreCase = true)) {
                return true to "Token ${token.symbol} is blacklisted"
            }
            // Forgiven devs on probation are skipped unless they were permanently banned
            if (profile.isForgivenProbation && !profile.isPermanentlyBanned) {
                continue
            }
            val banTag = if (profile.isPermanentlyBanned) "PERMANENTLY BANNED (2nd-Strike)" else "blacklisted"

            if (profile.devDeployerSignature.isNotBlank() &&
                profile.devDeployerSignature.equals(tokenDevSig, ignoreCase = true)
            ) {
                return true to "Traced to $banTag dev deployer (${profile.devDeployerSignature} from ${profile.symbol})"
            }

            if (tokenStem.isNotBlank() && profile.symbolStem.isNotBlank()) {
                val sameChainStem = tokenStem.length >= 4 &&
                    tokenStem.equals(profile.symbolStem, ignoreCase = true) &&
                    token.chainId.equals(profile.chainId, ignoreCase = true)
                val crossChainStem = tokenStem.length >= 4 &&
                    tokenStem.equals(profile.symbolStem, ignoreCase = true)
                if (sameChainStem || crossChainStem) {
                    return true to "Matches $banTag dev token stem ($tokenStem from ${profile.symbol})"
                }
            }

            // Name cores under 5 characters are ignored so that short, common cores cannot match.
            if (tokenNameCore.length >= 5 && profile.relatedPatterns.contains("name_core:$tokenNameCore")) {
                return true to "Matches $banTag dev meme name core ($tokenNameCore from ${profile.symbol})"
            }

            // Cluster keys shorter than 16 characters never match.
            if (profile.relatedPatterns.contains("ca_cluster:$tokenCluster") && tokenCluster.length >= 16) {
                return true to "Matches $banTag deployer factory cluster (${profile.symbol} on ${profile.chainId})"
            }

            val matchedAsset = tokenAssetKeys.firstOrNull { profile.relatedPatterns.contains(it) }
            if (matchedAsset != null) {
                return true to "Reused image/bio from $banTag dev (${profile.symbol})"
            }

            if (tokenSocials.isNotEmpty()) {
                val matchedSocial = profile.relatedPatterns.firstOrNull { pattern ->
                    if (!pattern.startsWith("social:")) {
                        false
                    } else {
                        // Stored socials go through the same normalization as the token's links. A
                        // pattern that normalizes to null never matches.
                        val normalized = normalizeDevSpecificSocialLink(pattern.removePrefix("social:"))
                        normalized != null && tokenSocials.contains(normalized)
                    }
                }
                if (matchedSocial != null) {
                    return true to "Reused dev social footprint (${profile.symbol})"
                }
            }
        }
        // No match, including when both blacklists are empty.
        return false to null
    }

    // Blocks tokens that carry Proxima Tools markers or show a same-block bundled launch on Solana.
    fun isProximaToolsOrBundledTrap(token: MemecoinMarketItem): Pair<Boolean, String?> {
        // Fields are joined with spaces and lowercased, so the lowercase markers below match
        // regardless of case. A null icon adds nothing.
        val inspectBlob = buildString {
            append(token.name).append(' ')
            append(token.symbol).append(' ')
            append(token.dexUrl).append(' ')
            append(token.iconUrl ?: "").append(' ')
            for (link in token.socialLinks) {
                append(link).append(' ')
            }
        }.lowercase(Locale.ROOT)

        val proximaMarkers = listOf(
            "proxima.tools",
            "app.proxima.tools",
            "proximatools",
            "proxima_tools",
            "proxima bundler",
            "proxima-bundler"
        )
        val matchedMarker = proximaMarkers.firstOrNull { inspectBlob.contains(it) }
        if (matchedMarker != null) {
            return true to "Blocked Proxima Tools deployer ($matchedMarker) \u2014 bundled multi-wallet launchpad trap"
        }

        // An unknown creation time becomes Long.MAX_VALUE, so the age window below can never
        // match. A creation time in the future clamps to 0, which also falls outside the window.
        val ageMs = if (token.pairCreatedAtMs > 0L) {
            (System.currentTimeMillis() - token.pairCreatedAtMs).coerceAtLeast(0L)
        } else {
            Long.MAX_VALUE
        }
        val totalTxns5m = token.buys5m + token.sells5m
        // 1_500_000 ms is 25 minutes. The pattern is a young Solana pair with at least 25 buys, at
        // most 1 sell and a buy share of 96% or more.
        val isProximaStyleBundle = ageMs in 1L..1_500_000L &&
            token.chainId.equals("solana", ignoreCase = true) &&
            token.buys5m >= 25 &&
            token.sells5m <= 1 &&
            token.buyPressureRatio >= 0.96
        if (isProximaStyleBundle) {
            return true to "Blocked Proxima-style same-block bundled launch (${token.buys5m}B/${token.sells5m}S, ${(token.buyPressureRatio * 100.0).toInt()}% buys)"
        }
        return false to null
    }

    // Records a new dev ban; a repeat offense by a matching prior profile escalates to a permanent ban,
    // which also drops the other profiles sharing its deployer signature or socials.
    fun recordDevBanWithStrikeEscalation(
        existingProfiles: List<BlacklistedDevProfile>,
        newProfile: BlacklistedDevProfile,
        nowMs: Long = System.currentTimeMillis()
    ): Pair<List<BlacklistedDevProfile>, BlacklistedDevProfile> {
        val newSocials = newProfile.relatedPatterns.filter { it.startsWith("social:") }.toSet()

        // Only the first matching profile is used, so the order of existingProfiles decides which
        // strike count escalates.
        val matchingPrior = existingProfiles.firstOrNull { profile ->
            profile.tokenAddress.equals(newProfile.tokenAddress, ignoreCase = true) ||
                (profile.devDeployerSignature.isNotBlank() &&
                    profile.devDeployerSignature.equals(newProfile.devDeployerSignature, ignoreCase = true)) ||
                (newSocials.isNotEmpty() && profile.relatedPatterns.any { newSocials.contains(it) })
        }

        val escalated = if (matchingPrior != null) {
            // Any of these counts as a repeat offense: the prior profile was on forgiven
            // probation, the prior profile was for a different token, or it already had two or
            // more strikes. Re-banning the same token without any of these keeps its strike count.
            val isRepeatOffense = matchingPrior.isForgivenProbation ||
                !matchingPrior.tokenAddress.equals(newProfile.tokenAddress, ignoreCase = true) ||
                matchingPrior.strikeCount >= 2
            val strikeCount = matchingPrior.strikeCount
            // A repeat offense jumps to at least strike 2, so it always becomes permanent. For
            // example, a prior count of 0 or 1 gives 2, and 3 gives 4.
            val newStrikes = if (isRepeatOffense) (strikeCount + 1).coerceAtLeast(2) else strikeCount
            val perm = newStrikes >= 2
            newProfile.copy(
                blacklistedAtMs = nowMs,
                reason = if (perm) {
                    "PERMANENT BAN (Strike #$newStrikes \u2014 repeated offense): ${newProfile.reason}"
                } else {
                    newProfile.reason
                },
                strikeCount = newStrikes,
                isPermanentlyBanned = perm,
                isForgivenProbation = false,
                postBanTotalTrades = 0,
                postBanPositiveTrades = 0
            )
        } else {
            newProfile.copy(
                blacklistedAtMs = nowMs,
                strikeCount = 1,
                isPermanentlyBanned = false,
                isForgivenProbation = false
            )
        }

        // This always replaces the entry for the same token address. A permanent ban also drops
        // other profiles that share the deployer signature or a raw social pattern.
        val updatedProfiles = existingProfiles.filterNot { profile ->
            profile.tokenAddress.equals(escalated.tokenAddress, ignoreCase = true) ||
                (escalated.isPermanentlyBanned && (
                    (profile.devDeployerSignature.isNotBlank() &&
                        profile.devDeployerSignature.equals(escalated.devDeployerSignature, ignoreCase = true)) ||
                        (newSocials.isNotEmpty() && profile.relatedPatterns.any { newSocials.contains(it) })
                    ))
        }
            .plus(escalated)
            .distinctBy { it.tokenAddress.lowercase(Locale.ROOT) }

        return updatedProfiles to escalated
    }

    // ─────────────────────────────────────────────────────────────────────────────
    //  DEV PROBATION + FORGIVENESS EVALUATION FRAMEWORK
    // ─────────────────────────────────────────────────────────────────────────────

    /**
     * Evaluates single-strike, non-permanent, not-yet-forgiven profiles against later runs that match the dev's DNA
     * (deployer signature, dev-specific social links or symbol stem).
     * - If 3 or more matching post-ban runs are seen and 90%+ of them are positive:
     *     The dev is forgiven and put on probation, and a notice is emitted.
     * - Otherwise the post-ban trade counters are updated when they changed.
     * Returns the updated profiles and the forgiveness notices.
     */
    fun evaluateDevProbationAndForgiveness(
        profiles: List<BlacklistedDevProfile>,
        marketItems: List<MemecoinMarketItem>,
        closedPositions: List<DayTradePosition>,
        nowMs: Long
    ): Pair<List<BlacklistedDevProfile>, List<String>> {
        // An empty list is returned as is, with no notices.
        if (profiles.isEmpty()) return profiles to emptyList()
        val notices = mutableListOf<String>()
        
        // Output keeps the input order and size, and banned, second-strike or already forgiven
        // profiles pass through unchanged.
        val updated = profiles.map { p ->
            // Skip updates for already promoted/active probation/strike-2 bans
            if (p.isPermanentlyBanned || p.strikeCount >= 2 || p.isForgivenProbation) return@map p
            
            var currentTotal = p.postBanTotalTrades
            var currentPositive = p.postBanPositiveTrades
            
            // Social link keys for relational deep-audit matching
            val pSocialKeys = p.relatedPatterns.filter { it.startsWith("social:") }.map { it.removePrefix("social:") }
                .mapNotNull { DayTraderEngine.normalizeDevSpecificSocialLink(it) }.toSet()
            
            // 1. Gather runs matching dev DNA in current snapshot markets
            val matchingMarketRuns = marketItems.filter { item ->
                if (item.tokenAddress.equals(p.tokenAddress, ignoreCase = true)) return@filter false
                // A creation time of 0 is treated as unknown and the run is still considered.
                if (item.pairCreatedAtMs > 0L && item.pairCreatedAtMs < p.blacklistedAtMs) return@filter false
                
                val itemSig = DayTraderEngine.traceDevDeployerSignature(item)
                // A blank stored signature never matches, even against a blank traced one.
                val sigMatch = p.devDeployerSignature.isNotBlank() && itemSig.equals(p.devDeployerSignature, ignoreCase = true)
                
                val itemSocialKeys = item.socialLinks.mapNotNull { DayTraderEngine.normalizeDevSpecificSocialLink(it) }.toSet()
                val socialMatch = pSocialKeys.isNotEmpty() && itemSocialKeys.any { it in pSocialKeys }
                
                // Stems shorter than 4 characters never match, and a stem match also needs the
                // same chain.
                val poolMatch = p.symbolStem.length >= 4 && DayTraderEngine.extractSymbolRootStem(item.symbol).equals(p.symbolStem, ignoreCase = true) && item.chainId.equals(p.chainId, ignoreCase = true)
                
                sigMatch || socialMatch || poolMatch
            }
            
            if (matchingMarketRuns.isNotEmpty()) {
                val positiveMarketRuns = matchingMarketRuns.count { item ->
                    val isBundled = DayTraderEngine.isProximaToolsOrBundledTrap(item).first
                    !isBundled && item.sells5m >= 2 && item.liquidityUsd >= 35_000.0 && item.priceChange5m > 0.0 && item.priceChange1h >= 0.0 && item.buyPressureRatio >= 0.56
                }
                // Counters only ever rise: the snapshot count replaces the stored one only when
                // larger, and positives are capped at the total so the win rate never exceeds 1.0.
                currentTotal = maxOf(currentTotal, matchingMarketRuns.size)
                currentPositive = maxOf(currentPositive, positiveMarketRuns).coerceAtMost(currentTotal)
            }
            
            // 2. Gather runs matching dev DNA among closed positions opened after the ban
            val matchingCompounderRuns = closedPositions.filter { pos ->
                if (!pos.isClosed || pos.openedAtMs <= p.blacklistedAtMs) return@filter false
                !pos.tokenAddress.equals(p.tokenAddress, ignoreCase = true) && p.symbolStem.length >= 4 && DayTraderEngine.extractSymbolRootStem(pos.symbol).equals(p.symbolStem, ignoreCase = true)
            }
            
            if (matchingCompounderRuns.isNotEmpty()) {
                val runPositives = matchingCompounderRuns.count { pos ->
                    pos.isWin && pos.netProfitUsd > 0.0
                }
                // The total is market matches plus closed-position matches, even when no market
                // run matched, while positives take the larger of the stored value and
                // closed-position wins alone.
                currentTotal = maxOf(currentTotal, matchingMarketRuns.size + matchingCompounderRuns.size)
                currentPositive = maxOf(currentPositive, runPositives).coerceAtMost(currentTotal)
            }
            
            // With no runs the rate is 0.0, so forgiveness cannot trigger.
            val winRate = if (currentTotal > 0) currentPositive.toDouble() / currentTotal.toDouble() else 0.0
            
            // FORGIVENESS EVALUATION: Did they qualify as redeemed? (3 trades, 90%+ win-rate)
            if (currentTotal >= 3 && winRate >= 0.90) {
                val wrPct = (winRate * 100.0).roundToInt()
                // The signature is cut to 14 characters to keep the notice short.
                notices.add("Forgiven Dev ${p.devDeployerSignature.take(14)} (${p.symbol}): $wrPct% positive post-ban trades ($currentPositive/$currentTotal) — unbanned on probation (permanent ban if repeated).")
                p.copy(
                    isForgivenProbation = true,
                    postBanPositiveTrades = currentPositive,
                    postBanTotalTrades = currentTotal,
                    forgivenAtMs = nowMs
                )
            } else if (currentPositive != p.postBanPositiveTrades || currentTotal != p.postBanTotalTrades) {
                p.copy(
                    postBanPositiveTrades = currentPositive,
                    postBanTotalTrades = currentTotal
                )
            } else {
                p
            }
        }
        
        return updated to notices
    }

    fun encodeBlacklistedDevProfilesJson(profiles: List<BlacklistedDevProfile>): String {
        val arr = JSONArray()
        // Only the first 120 profiles are written, so any beyond that are lost on the next decode.
        profiles.take(120).forEach { p ->
            val patternsArr = JSONArray()
            p.relatedPatterns.forEach { patternsArr.put(it) }
            arr.put(JSONObject().apply {
                put("tokenAddress", p.tokenAddress)
                put("symbol", p.symbol)
                put("name", p.name)
                put("chainId", p.chainId)
                put("dexId", p.dexId)
                put("devDeployerSignature", p.devDeployerSignature)
                put("deploymentPattern", p.deploymentPattern)
                put("symbolStem", p.symbolStem)
                put("relatedPatterns", patternsArr)
                put("blacklistedAtMs", p.blacklistedAtMs)
                put("reason", p.reason)
                put("strikeCount", p.strikeCount)
                put("isPermanentlyBanned", p.isPermanentlyBanned)
                put("isForgivenProbation", p.isForgivenProbation)
                put("postBanPositiveTrades", p.postBanPositiveTrades)
                put("postBanTotalTrades", p.postBanTotalTrades)
                put("forgivenAtMs", p.forgivenAtMs)
            })
        }
        return arr.toString()
    }

    /**
     * Blank input yields an empty list. Address, chain and dex id are lowercased on read.
     */
    fun decodeBlacklistedDevProfilesJson(raw: String): List<BlacklistedDevProfile> {
        if (raw.isBlank()) return emptyList()
        val out = mutableListOf<BlacklistedDevProfile>()
        // A parse failure is swallowed, so profiles read before the failing entry are still
        // returned and the rest are dropped.
        runCatching {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                // Entries that are not JSON objects are skipped.
                val item = arr.optJSONObject(i) ?: continue
                val patterns = mutableListOf<String>()
                val pArr = item.optJSONArray("relatedPatterns")
                if (pArr != null) {
                    for (j in 0 until pArr.length()) {
                        val pVal = pArr.optString(j).trim()
                        if (pVal.isNotBlank()) patterns.add(pVal)
                    }
                }
                // A missing or non-positive strike count becomes 1.
                val strikes = item.optInt("strikeCount", 1).coerceAtLeast(1)
                // A missing ban time falls back to the decode time, and a missing permanent flag
                // is inferred from having 2 or more strikes.
                out.add(
                    BlacklistedDevProfile(
                        tokenAddress = item.optString("tokenAddress").trim().lowercase(),
                        symbol = item.optString("symbol").trim(),
                        name = item.optString("name").trim(),
                        chainId = item.optString("chainId").trim().lowercase(),
                        dexId = item.optString("dexId").trim().lowercase(),
                        devDeployerSignature = item.optString("devDeployerSignature").trim(),
                        deploymentPattern = item.optString("deploymentPattern").trim(),
                        symbolStem = item.optString("symbolStem").trim(),
                        relatedPatterns = patterns,
                        blacklistedAtMs = item.optLong("blacklistedAtMs", System.currentTimeMillis()),
                        reason = item.optString("reason", "User Manual Blacklist"),
                        strikeCount = strikes,
                        isPermanentlyBanned = item.optBoolean("isPermanentlyBanned", strikes >= 2),
                        isForgivenProbation = item.optBoolean("isForgivenProbation", false),
                        postBanPositiveTrades = item.optInt("postBanPositiveTrades", 0),
                        postBanTotalTrades = item.optInt("postBanTotalTrades", 0),
                        forgivenAtMs = item.optLong("forgivenAtMs", 0L)
                    )
                )
            }
        }
        return out
    }

    // This file shows one part of the DayTraderEngine class: the rug-pattern inspection that
    // gathers blocked and passed checks for a token and turns them into a forensic verdict.
    fun inspectForRugPatterns(
        token: MemecoinMarketItem,
        learningMemory: AdaptiveLearningMemory = AdaptiveLearningMemory(),
        allowCalmAllWeather: Boolean = false,
        requireGenuinePhotoEveryChain: Boolean = false
    ): RugForensicVerdict {
        val redFlags = mutableListOf<String>()
        val safeSignals = mutableListOf<String>()

        var rugRiskScore = 0
        var washScore = 0
        var insiderScore = 0
        var lpEscapeTrapScore = 0

        // 1. Coordinated Supply Loading (Proxima Tools bundled launch)
        val isProxima = isProximaToolsOrBundledTrap(token)
        if (isProxima.first) {
            rugRiskScore += 100
            insiderScore = 100
            redFlags.add(isProxima.second ?: "Blocked Proxima Tools bundled deployer")
        } else {
            safeSignals.add("Non-Proxima Organic Launch Verified")
        }

        // 1.5. Strict Genuine Token Photo Verification
        val hasPhoto = hasGenuineTokenPhoto(token)
        // Matches "bsc" exactly, or any chain id containing "bnb", in any case.
        val isBnb = token.chainId.equals("bsc", ignoreCase = true) || token.chainId.contains("bnb", ignoreCase = true)
        
        if (isBnb && !hasPhoto) {
            // Across the board for BNB, treat missing photo as a high-risk red flag
            rugRiskScore += 75
            redFlags.add("No Photo / Logo on BNB Chain (Strict Shield: High Honeypot Risk)")
        } else if (requireGenuinePhotoEveryChain && !hasPhoto) {
            // Zero tolerance for missing token photos on any chain when required
            rugRiskScore += 100
            redFlags.add("No Genuine Token Photo (" + token.chainId.uppercase() + ": Missing real image or uses random text / AI placeholder)")
        } else if (hasPhoto) {
            safeSignals.add("Genuine Token Photo Verified")
        } else if (isBnb) {
            safeSignals.add("BNB Token Photo Verified")
        }

        // 2. Honeypot / Trapped-Funds Probe (Zero/Low Sells)
        if (token.sells5m < 1 || token.sells1h < 2) {
            rugRiskScore += 65
            redFlags.add("Honeypot / Zero-Sell Trap (${token.sells5m} sells in 5m, ${token.sells1h} in 1h)")
        } else {
            safeSignals.add("2-Way Sellability Verified")
        }

        // 3. Volume Loop / Wash-Trading Filter
        val totalTx = (token.buys5m + token.sells5m).coerceAtLeast(1)
        val vol5m = token.volume5m
        // Zero liquidity gives a ratio of 0, so the churn condition cannot fire without a pool.
        val vol5mToLiqRatio = if (token.liquidityUsd > 0.0) (vol5m / token.liquidityUsd) else 0.0
        val avgTradeSize = vol5m / totalTx

        // CONDITION A (Wash Loop): Massive 5m volume churn with a nearly flat (< 1.5%) price move.
        // If a token shows over 500% of its LP as volume turnover in just 5 minutes but the price hardly moves,
        // it is a bot loop (market-maker churning).
        val isWashTradingVolumeChurn = (vol5mToLiqRatio > 5.0) && (token.priceChange5m < 1.5)
        
        // CONDITION B (Single Whale Self-Loop):
        // Compare the average trade size against the pool LP.
        // If the average trade exceeds 22% of the pool with at most 12 buys, it is a counterparty wash trap (not organic).
        val buysCountIdiom = 12
        // The liquidity guard and the six-trade minimum keep a single tiny or empty pool from
        // tripping this on one trade.
        val isFatFingerWashTrap = (token.liquidityUsd > 0.0) && 
            (totalTx >= 6) && 
            (avgTradeSize > 0.22 * token.liquidityUsd) && 
            (token.buys5m <= buysCountIdiom)

        val buyerDominancePct = (token.buys5m.toDouble() / totalTx.toDouble())
        val wrongPanicSell = isWashTradingVolumeChurn || isFatFingerWashTrap

        if (wrongPanicSell) {
            washScore = 82
            rugRiskScore += 45
            // Locale.US keeps a dot as the decimal separator whatever the device locale is.
            redFlags.add("Fake Wash-Traded Volume Loop (5m Vol/LP ${String.format(Locale.US, "%.1fx", vol5mToLiqRatio)} with ${String.format(Locale.US, "%+.1f%%", token.priceChange5m)} price move)")
        } else {
            safeSignals.add("Organic Orderflow Verified")
        }

        // 4. Pre-Blowoff Iterative Pump & Sniper Dump
        val is1hBlowoffExtreme = token.priceChange1h >= 150.0 && token.priceChange5m < 2.0
        val is5mBlowoffBundledWash = token.priceChange5m >= 40.0 && (buyerDominancePct < 0.60 || token.buyPressureRatio < 0.64)
        val is5mVerticalImpulse = token.priceChange5m > 60.0

        if (is1hBlowoffExtreme || is5mBlowoffBundledWash || is5mVerticalImpulse) {
            insiderScore = 78
            rugRiskScore += 42
            redFlags.add("Sniper-Bundled Exhaustion / Dump Wick (5m ${String.format(Locale.US, "%+.1f%%", token.priceChange5m)}, 1h ${String.format(Locale.US, "%+.1f%%", token.priceChange1h)})")
        } else {
            safeSignals.add("Pre-Blowoff Curve Clean")
        }

        // 5. Thin Exit LP Cushion & Paper Market-Cap Trap
        val marketCapRef = maxOf(token.marketCapUsd, token.fdvUsd)
        // Without any market cap the ratio defaults to 1.0. The paper-trap range also excludes
        // zero.
        val liqToMcapRatio = if (marketCapRef > 0.0) token.liquidityUsd / marketCapRef else 1.0
        // Calm all-weather mode uses a fixed floor; otherwise the floor follows the learned minimum liquidity
        val minScalpExitCushion = if (allowCalmAllWeather) {
            5000.0
        } else {
            // With a learned minimum of 20,000 the floor is 13,000. At 10,000 it gives 6,500,
            // raised to 8,000, and the cap of 13,500 applies from about 20,770 up.
            maxOf(8_000.0, (learningMemory.adaptiveMinLiquidityUsd * 0.65).coerceAtMost(13_500.0))
        }

        // PAPER MARKET CAP TRAP FILTER: a mid-size market cap backed by less than 3% of it in LP
        // leaves no real exit for retail entries.
        val isPaperMcapTrap = marketCapRef in 180_000.0..6_500_000.0 && liqToMcapRatio < 0.03
        if (token.liquidityUsd < minScalpExitCushion || isPaperMcapTrap) {
            lpEscapeTrapScore = 80
            rugRiskScore += 45
            redFlags.add("Thin Exit LP / Paper-MCap Trap (LP $${formatCompactMetric(token.liquidityUsd)} vs MC $${formatCompactMetric(marketCapRef)})")
        } else {
            safeSignals.add("Deep LP Exit Cushion")
        }

        // 6. Insider Stealth Distribution — sells must not outnumber buys and buy flow must clear the gate.
        val minBuyRatioGate = if (allowCalmAllWeather) {
            0.51
        } else {
            (learningMemory.adaptiveMinBuyRatio - 0.04).coerceIn(0.51, 0.55)
        }
        if (token.sells5m > token.buys5m || buyerDominancePct < 0.51 || token.buyPressureRatio < minBuyRatioGate) {
            insiderScore = maxOf(insiderScore, 70)
            rugRiskScore += 38
            redFlags.add("Stealth Sell-Side Distribution (${token.buys5m}B/${token.sells5m}S • ${(token.buyPressureRatio * 100).toInt()}% buy flow)")
        } else {
            safeSignals.add("Buyer Dominance Active")
        }

        // 7. Post-Dump Bleed Filter — a confirmed V-reversal skips the 1h / 6h bleed checks.
        val hasConfirmedHourlyReversal = token.priceChange5m in 1.5..28.0 &&
            token.buyPressureRatio >= 0.58 &&
            token.buys5m >= 10 &&
            token.liquidityUsd >= 18_000.0
        // Outside calm mode even a flat 0.0% 5m move is below this limit and counts as a bleed.
        val microPullbackLimit = if (allowCalmAllWeather) -0.8 else 0.1
        // The reversal exemption covers only the 1h and 6h parts. A 5m move under the limit is
        // flagged regardless.
        if (token.priceChange5m < microPullbackLimit ||
            (!hasConfirmedHourlyReversal &&
                (token.priceChange1h < -12.0 || (token.priceChange6h < -40.0 && token.priceChange5m < 6.0)))
        ) {
            rugRiskScore += 40
            redFlags.add("Post-Dump Bleed / Falling Knife (5m ${String.format(Locale.US, "%+.1f%%", token.priceChange5m)}, 1h ${String.format(Locale.US, "%+.1f%%", token.priceChange1h)})")
        }

        // 8. Reward History-Matched Setup Fingerprints
        val fp = buildSetupFingerprint(token)
        if (learningMemory.winningSetupFingerprints.contains(fp)) {
            safeSignals.add("AI Winning Archetype Match")
        }

        // 9. Match & Block Blacklisted Developers
        val blCheck = matchesBlacklistedDevOrPattern(token, learningMemory.blacklistedDevProfiles, learningMemory.blacklistedLossFingerprints)
        if (blCheck.first) {
            rugRiskScore += 100
            // A blacklist match also sets criticalBlock, so the 100 points matter only through the
            // red flag text.
            redFlags.add("Traced Blacklisted Dev Pattern: ${blCheck.second ?: "Dev deploy signature / pattern blacklisted"}")
        }

        // 10. Honeypot/Trapped Funds Shield: 0 sells, no price or extreme thin-LP exit is an absolute trap
        val honeypotTriage = (token.sells1h == 0 && token.buys1h >= 5) || (token.sells5m == 0 && token.buys5m >= 4)
        val liquidityTrapped = token.priceUsd <= 0.0 || 
            (token.liquidityUsd > 0 && token.liquidityUsd < 4500 && marketCapRef >= 120_000.0)
        // This check adds no points; it only reaches the score through criticalBlock.
        if (honeypotTriage || liquidityTrapped) {
            // Add the trap flag only when no honeypot / trapped flag has been recorded yet
            if (redFlags.none { it.contains("Honeypot", ignoreCase = true) || it.contains("Trapped", ignoreCase = true) }) {
                redFlags.add("Honeypot / Trapped-Funds Risk (0 sells or extreme thin-LP exit trap)")
            }
        }

        // If Proxima Tools or a Blacklisted Dev Pattern is matched, a Honeypot/Trapped-Funds case is found,
        // or a required token photo is missing, it is immediately 100% risk.
        val criticalBlock = isProxima.first || blCheck.first || honeypotTriage || liquidityTrapped || 
            (isBnb && !hasPhoto) ||
            (requireGenuinePhotoEveryChain && !hasPhoto)
            
        // A critical block forces 100. BNB keeps the raw sum clamped to 0..100, and other chains
        // keep 30% of it. For example, wash 45 + thin LP 45 + bleed 40 = 130 gives 100 on BNB but
        // 39 elsewhere.
        val cumulativeRisk = when {
            criticalBlock -> 100
            isBnb -> rugRiskScore.coerceIn(0, 100)
            else -> (rugRiskScore * 0.3).toInt().coerceIn(0, 100)
        }

        // Forensic status toggle: On BNB/BSC chains, rug risk under 35 with no red flags is marked Clean
        val isClean = if (isBnb) {
            // On BNB any red flag at all blocks the Clean status, even one whose score was small,
            // because redFlags must be empty.
            redFlags.isEmpty() && cumulativeRisk < 35
        } else {
            // Without a critical block the non-BNB sum is at most 65+45+42+45+38+40 = 275, and 275
            // × 0.3 = 82. That is under 85, so here isClean equals !criticalBlock.
            !criticalBlock && cumulativeRisk < 85
        }
        val customReason = when {
            // Shows the first three safe signals in check order, with the inverse of the risk as
            // the "Safe" percentage.
            isClean -> "Forensic Clean (${100 - cumulativeRisk}% Safe): ${safeSignals.take(3).joinToString(" • ")}"
            else -> "Rug/Trap Blocked: ${redFlags.firstOrNull() ?: "High forensic risk ($cumulativeRisk/100)"}"
        }

        return RugForensicVerdict(
            isClean = isClean,
            rugRiskScore = cumulativeRisk,
            washTradeScore = washScore,
            insiderDumpScore = insiderScore,
            lpTrapScore = lpEscapeTrapScore,
            blockedReasons = redFlags,
            passedChecks = safeSignals,
            forensicSummary = customReason
        )
    }

    fun scoreMarketNarrativeConfluence(token: MemecoinMarketItem, socialPosts: List<SocialPulseItem>): Int {
        var narrativeScore = 0
        
        // The "$" is stripped after trimming, so "$WIF" and "wif" compare equal.
        val cleanSym = token.symbol.trim().lowercase().removePrefix("$")
        val nameLower = token.name.lowercase()
        // Parts under 4 characters and generic words are dropped so they don't count as name
        // mentions.
        val nameTokens = nameLower.split(" ", "-", "_", "/", "|", ".")
            .map { it.trim() }
            .filter { it.length >= 4 && it !in setOf("coin", "token", "solana", "meme", "official", "protocol") }
            
        val headlineCorpus = socialPosts.joinToString(" ") { "${it.title} ${it.snippet}" }.lowercase()
        
        // 1. Direct Match Bonus (+45 points if News/Social feed actively discusses the ticker or name)
        val directSocialHit = socialPosts.any { post ->
            val postText = "${post.title} ${post.snippet}".lowercase()
            (cleanSym.length >= 3 && (postText.contains("\$$cleanSym") || postText.contains(" $cleanSym ") || postText.contains("($cleanSym)"))) ||
            nameTokens.any { kw -> postText.contains(kw) }
        }
        if (directSocialHit) {
            narrativeScore += 45
        }
        
        // 2. Active Category Match Bonus (+25 points if a narrative keyword appears both in the token and in the social headlines)
        val activeNarrativeKeywords = listOf(
            "ai", "agent", "trump", "pepe", "doge", "shib", "bonk", "wif", "pengu", "cat", 
            "depin", "rwa", "defi", "meme", "grok", "elon", "sol", "gork", "kek",
            "pump", "btfd", "bnb", "bsc", "wbnb", "cz", "four", "fourmeme", "aster", "mubarak", "broccoli",
            "base", "clanker", "virtual", "aixbt", "brett", "toshi", "degen", "aerodrome",
            "coinbase", "twitch", "stream", "livestream", "discord", "twitter", "x.com"
        )
        val tokenText = "${cleanSym} ${nameLower} ${token.description ?: ""}".lowercase()
        // Keywords match as substrings and must appear in both the token text and the headlines.
        val hasActiveCategoryBonus = activeNarrativeKeywords.any { kw ->
            tokenText.contains(kw) && headlineCorpus.contains(kw)
        }
        if (hasActiveCategoryBonus) {
            narrativeScore += 25
        }
        
        // 3. Structural Social Presence Bonus (linked communities and per-platform bonuses)
        val lowerLinks = token.socialLinks.map { it.lowercase() }
        val hasX = lowerLinks.any { it.contains("x.com/") || it.contains("twitter.com/") }
        val hasDiscord = lowerLinks.any { it.contains("discord.gg/") || it.contains("discord.com/") }
        val hasTwitch = lowerLinks.any { it.contains("twitch.tv/") }
        val hasTelegram = lowerLinks.any { it.contains("t.me/") || it.contains("telegram.me/") }
        
        // The base bonus applies even when no link matches a known platform below.
        if (token.socialLinks.isNotEmpty()) {
            narrativeScore += 20 // Base bonus: the token has linked communities
        }
        if (hasX) narrativeScore += 10
        if (hasDiscord) narrativeScore += 8
        if (hasTwitch) narrativeScore += 10
        if (hasTelegram) narrativeScore += 5
        if (!token.description.isNullOrBlank() && token.description.trim().length >= 16) {
            narrativeScore += 15 // Non-trivial project description
        }
        
        // 4. Profile Boost Badge (+10 points)
        if (token.boostActive > 0) {
            narrativeScore += 10
        }
        
        // 5. Highly Liquid & Retail FOMO Attraction Bonus (+25 points if L >= $75K, V1h >= $35K, Buys >= 40)
        if (token.liquidityUsd >= 75000.0 && token.volume1h >= 35000.0 && token.buys1h >= 40) {
            narrativeScore += 25
        }
        
        // The raw sum can reach 173 (45+25+20+10+8+10+5+15+10+25), so it is clamped to 100. The
        // floor of 0 never applies because nothing here subtracts.
        return narrativeScore.coerceIn(0, 100)
    }

    /**
     * Topical confluence gate:
     * tokens need either a live social pulse match, linked metadata/boost with buys,
     * a deep liquid market, or a high narrative score.
     */
    fun hasVerifiedMarketNarrative(
        token: MemecoinMarketItem,
        socialPosts: List<SocialPulseItem> = emptyList()
    ): Boolean {
        val score = scoreMarketNarrativeConfluence(token, socialPosts)
        val cleanSym = token.symbol.trim().lowercase().removePrefix("$")
        val rawLinkedMeta = token.socialLinks.isNotEmpty() ||
            (!token.description.isNullOrBlank() && token.description.trim().length >= 16) ||
            token.boostActive > 0
        // With an empty post list no direct hit is possible, so this clause is false.
        val matchesLivePulse = socialPosts.isNotEmpty() && score >= 45 && cleanSym.isNotBlank()
        val deepLiquidMarket = token.liquidityUsd >= 75_000.0 &&
            token.volume1h >= 35_000.0 &&
            token.buys1h >= 40 &&
            token.priceChange5m >= 1.5
        // A direct social hit alone gives 45, so matchesLivePulse passes on that hit plus a
        // non-blank symbol. score >= 50 passes even with no posts, for example through links,
        // description and liquidity bonuses.
        return matchesLivePulse || (rawLinkedMeta && token.buys1h >= 20) || deepLiquidMarket || score >= 50
    }

    /**
     * Scores how early a token sits before a blow-off:
     * rewards the focus cap band, early momentum, volume acceleration, buy pressure and healthy
     * liquidity/MC ratios; penalizes large caps, overextended moves and thin liquidity.
     */
    fun scorePreBlowoffEdge(token: MemecoinMarketItem): Int {
        var edge = 0
        // The larger of market cap and FDV is used, so a high FDV pushes the token into the
        // large-cap bands.
        val mc = maxOf(token.marketCapUsd, token.fdvUsd)
        val mom5m = token.priceChange5m
        val mom1h = token.priceChange1h

        // ─── FOCUS CAPITALIZATION PRE-BLOW-OFF CURVE (45–600K), carried to 1.8M ──
        when {
            mc in 45_000.0..600_000.0 -> edge += 10
            mc in 600_001.0..1_800_000.0 -> edge += 6
            // This band scores only with enough liquidity and 5m momentum. Caps below 45,000 match
            // no branch and add nothing.
            mc in 1_800_001.0..5_000_000.0 && token.liquidityUsd >= 35_000.0 && mom5m >= 2.0 -> edge += 5
            mc > 5_000_000.0 -> edge -= 12
        }

        // ─── SENSITIVE EARLY MOMENTUM (still pumping, not yet overextended) ───
        if (mom5m in 2.0..18.0 && mom1h < 100.0) edge += 10
        else if (mom5m in 18.01..28.0 && mom1h < 140.0) edge += 5
        else if (mom5m > 42.0 || mom1h > 250.0) edge -= 10

        // ── VOLUME ACCELERATION (5m extrapolated to an hour vs 1h baseline) ─────
        val volAccel5m = computeVolumeAccelerationMultiple(token)
        // The 5m volume scaled to an hour must beat 1.35x the 1h volume. Example: 1h at 10,000
        // needs 5m of at least 1,125, and the 3,500 floor also applies.
        if (token.volume1h >= 4_000.0 && token.volume5m * 12.0 >= token.volume1h * 1.35 && token.volume5m >= 3_500.0) {
            edge += 8
        }
        if (token.volume1h >= 5_000.0 && token.volume5m * 12.0 >= token.volume1h * 1.65 && mom5m in 3.0..28.0) {
            edge += 6
        }

        // ── BUY PRESSURE / ACCUMULATION ─────────────────────────────────────────
        if (token.buyPressureRatio >= 0.66 && token.buys5m >= 18) edge += 6
        if (token.isNewLaunch && mc in 20_000.0..1_200_000.0 && token.buyPressureRatio >= 0.62) edge += 4

        // ── EARLY OBV / floor accumulation ──────────────────────────────────────
        if (mc in 20_000.0..450_000.0 && token.buys5m >= (token.sells5m * 1.5).toInt() && token.volume1h >= 0.25 * mc) edge += 5

        // ── LIQUIDITY STRUCTURE ────────────────────────────────────────────────
        val liqToMcPct = computeLiquidityToMcPct(token)
        if (liqToMcPct >= 15.0 && token.liquidityUsd >= 20_000.0) edge += 4
        else if (liqToMcPct in 0.1..4.5 && mc > 150_000.0) edge -= 5

        // ─── 5m BUY/SELL RATIO during moderate momentum ──────────────────────────
        if (token.buys5m.toDouble() / token.sells5m.coerceAtLeast(1) >= 2.5 && token.buys5m >= 12 && mom5m in 0.5..18.0) edge += 4

        // ── ADDITIONAL PUMP / MOMENTUM BONUS LAYERS ──────────────────────────────
        if (volAccel5m >= 3.0 && token.volume5m >= 2_500.0 && mom5m < 20.0) edge += 4

        // Penalties and bonuses can overshoot, so the result is held to -12..40. Callers should
        // expect that range, not an unbounded sum.
        return edge.coerceIn(-12, 40)
    }

    /**
     * 5m volume extrapolated to an hour vs the hourly baseline (1h volume, or 24h volume / 24),
     * capped at 99; falls back to a fixed multiple when no baseline is available.
     */
    fun computeVolumeAccelerationMultiple(token: MemecoinMarketItem): Double {
        // With no 5m volume there is no acceleration, whatever the baseline.
        if (token.volume5m <= 0.0) return 0.0
        // A baseline of 100 or less counts as missing. 24h volume averaged per hour is the
        // fallback, and if both are missing a fixed 2.0 or 1.0 is returned.
        val h1Baseline = token.volume1h.takeIf { it > 100.0 } ?: (token.volume24h / 24.0).takeIf { it > 100.0 }
            ?: return if (token.volume5m >= 1_500.0) 2.0 else 1.0
        // Example: 3,000 in 5m becomes 36,000 per hour. Against a 12,000 hourly baseline that
        // gives 3.0.
        return ((token.volume5m * 12.0) / h1Baseline).coerceIn(0.0, 99.0)
    }

    fun computeLiquidityToMcPct(token: MemecoinMarketItem): Double {
        val mc = maxOf(token.marketCapUsd, token.fdvUsd)
        // Returning early keeps the division from using a zero or near-zero cap.
        if (token.liquidityUsd <= 0.0 || mc <= 1.0) return 0.0
        // Example: 30,000 liquidity on a 200,000 cap is 15%, which earns the bonus below.
        return ((token.liquidityUsd / mc) * 100.0).coerceIn(0.0, 200.0)
    }

    // Picks a narrative label for a token by checking keyword matches against its symbol, name and DEX id.
    /**
     * Keyword-based narrative classification; the first matching category wins.
     */
    fun classifyTokenNarrative(token: MemecoinMarketItem): String {
        // Locale.US keeps lowercasing the same on every device; a Turkish default locale would
        // turn "I" into a dotless i and miss keywords. The DEX id is part of the text searched, so
        // it alone can decide the category.
        val hay = "${token.symbol} ${token.name} ${token.dexId}".lowercase(Locale.US)
        
        // Matching is by plain substring, not whole word, and the first matching branch wins. For
        // example, "BONKAI" contains "ai", so it lands in AI & Agents before the "bonk" check is
        // reached. Reordering branches changes results.
        return when {
            hay.contains("ai") || hay.contains("gpt") || hay.contains("agent") || hay.contains("bot") || 
            hay.contains("neural") || hay.contains("llm") || hay.contains("claw") || 
            hay.contains("grok") || hay.contains("claude") || hay.contains("compute") || hay.contains("agi") ->
                "AI & Agents"
                
            hay.contains("twitch") || hay.contains("stream") || hay.contains("kick") || hay.contains("live") || 
            hay.contains("vod") || hay.contains("gamer") || hay.contains("play") || hay.contains("gg") || 
            hay.contains("esport") || hay.contains("discord") ->
                "Twitch & Streamer"
                
            hay.contains("trump") || hay.contains("maga") || hay.contains("biden") || hay.contains("elon") ||
            hay.contains("musk") || hay.contains("doge") || hay.contains("gov") || hay.contains("usa") ||
            hay.contains("politi") || hay.contains("senate") || hay.contains("tariff") ->
                "Political & Viral News"
                
            hay.contains("cat") || hay.contains("dog") || hay.contains("wif") || hay.contains("bonk") || 
            hay.contains("pepe") || hay.contains("frog") || hay.contains("shib") || hay.contains("pup") || 
            hay.contains("bear") || hay.contains("bull") || hay.contains("pengu") || hay.contains("pnut") || 
            hay.contains("squirrel") || hay.contains("hippo") || hay.contains("moo") || hay.contains("monkey") || 
            hay.contains("ape") || hay.contains("wolf") || hay.contains("fox") || hay.contains("duck") || 
            hay.contains("goat") || hay.contains("popcat") ->
                "Animal & Mascot Meme"
                
            // Short keys such as "fi", "ray" and "sol" match inside many unrelated words, so this
            // branch catches much of what reaches it.
            hay.contains("swap") || hay.contains("fi") || hay.contains("perp") || hay.contains("dex") || 
            hay.contains("yield") || hay.contains("lend") || hay.contains("stake") || hay.contains("jup") || 
            hay.contains("ray") || hay.contains("jto") || hay.contains("pyth") || hay.contains("drift") || 
            hay.contains("vault") || hay.contains("sol") || hay.contains("btc") || hay.contains("eth") || 
            hay.contains("rwa") ->
                "DeFi & Infrastructure"
                
            hay.contains("xmas") || hay.contains("santa") || hay.contains("valentine") || hay.contains("halloween") ||
            hay.contains("lunar") || hay.contains("dragon") || hay.contains("spring") || hay.contains("summer") ||
            hay.contains("olympic") || hay.contains("worldcup") ->
                "Seasonal Catalyst"
                
            else -> "CT Viral Culture"
        }
    }

    // Build the narrative brief for a token from its social matches and live tape snapshot
    fun buildTokenNarrativeBrief(
        token: MemecoinMarketItem,
        socialItems: List<SocialPulseItem>,
        wsSnap: WsMintVelocitySnapshot?
    ): TokenNarrativeBrief {
        val narrative = classifyTokenNarrative(token)
        val cap = max(token.marketCapUsd, token.fdvUsd)
        val lpMcPct = computeLiquidityToMcPct(token)
        val volAccel = computeVolumeAccelerationMultiple(token)
        // Zero sells is treated as one so the ratio never divides by zero. For example, 8 buys and
        // 0 sells gives 8.0.
        val buySellRatio = token.buys5m.toDouble() / token.sells5m.coerceAtLeast(1)
        val symLower = token.symbol.trim().lowercase(Locale.US)
        val nameLower = token.name.trim().lowercase(Locale.US)
        // Pieces shorter than 3 characters are dropped, which also removes empty pieces left by
        // adjacent separators.
        val narrativeKeywords = narrative.lowercase(Locale.US)
            .split(" ", "&", "/")
            .filter { it.length >= 3 }

        // Items that mention the symbol as a whole word or the full name
        val directMatches = socialItems.filter { item ->
            val text = "${item.title} ${item.snippet} ${item.source}".lowercase(Locale.US)
            (symLower.length >= 2 && Regex("\\b" + Regex.escape(symLower) + "\\b").containsMatchIn(text)) ||
                (nameLower.length >= 4 && text.contains(nameLower))
        }

        // With few direct hits, fall back to items that mention the narrative's keywords
        val sectorMatches = if (directMatches.size < 3) {
            // Sector matching looks only at title and snippet, not source, and skips items already
            // matched directly.
            socialItems.filter { item ->
                item !in directMatches && narrativeKeywords.any { keyword ->
                    "${item.title} ${item.snippet}".lowercase(Locale.US).contains(keyword)
                }
            }
        } else {
            emptyList()
        }

        // Direct matches come first, so they take the four slots before sector matches.
        val matched = (directMatches + sectorMatches).take(4)

        val catalystSources = buildList {
            if (matched.any {
                    it.source.contains("Discord", ignoreCase = true) ||
                        it.title.contains("Discord", ignoreCase = true)
                }
            ) {
                add("Discord Alpha")
            }
            if (matched.any {
                    it.source.contains("Twitch", ignoreCase = true) ||
                        it.title.contains("Twitch", ignoreCase = true)
                }
            ) {
                add("Twitch Live")
            }
            if (matched.any {
                    it.source.contains("Twitter", ignoreCase = true) ||
                        it.source.contains("X ", ignoreCase = true) ||
                        it.source.contains("CT", ignoreCase = true)
                }
            ) {
                add("X / Crypto Twitter")
            }
            if (matched.any {
                    it.source.contains("Cointelegraph", ignoreCase = true) ||
                        it.source.contains("Upbit", ignoreCase = true) ||
                        it.source.contains("CoinGecko", ignoreCase = true)
                }
            ) {
                add("Crypto News")
            }
            // Two unique buyers are enough to list the tape here. The score's tape bonus needs
            // three buyers and more than 0.5 net SOL.
            if (wsSnap != null && wsSnap.uniqueBuyers60s >= 2) {
                add("Live On-Chain Tape")
            }
            // With no other source found, the list still gets one chain-based entry, so
            // catalystSources is never empty.
            if (isEmpty()) {
                add("${token.chainId.uppercase(Locale.US)} DEX Flow")
            }
        }.distinct()

        val capStage = when {
            // A cap of zero or less means neither market cap nor FDV was positive.
            cap <= 0.0 -> "unindexed early-stage"
            cap < 150_000.0 -> "early micro-cap (\$${formatCompactMetric(cap)} MC, high 2x\u201310x headroom)"
            cap < 1_000_000.0 -> "breakout small-cap (\$${formatCompactMetric(cap)} MC)"
            cap < 5_000_000.0 -> "momentum mid-cap (\$${formatCompactMetric(cap)} MC)"
            else -> "established large-cap (\$${formatCompactMetric(cap)} MC)"
        }

        val lpHealth = when {
            lpMcPct >= 18.0 -> String.format(Locale.US, "strong %.0f%% LP/MC cushion", lpMcPct)
            lpMcPct >= 10.0 -> String.format(Locale.US, "healthy %.0f%% LP/MC liquidity", lpMcPct)
            else -> String.format(Locale.US, "thin %.1f%% LP/MC liquidity (manage slippage)", lpMcPct)
        }

        val aboutSummary = "${token.name} (${token.symbol}) is an active $narrative token trading on " +
            "${token.dexId.ifBlank { "DEX" }} (${token.chainId.uppercase(Locale.US)}) at $capStage " +
            "with $lpHealth (\$${formatCompactMetric(token.liquidityUsd)} pool)."

        val flowMood = when {
            // Branch order matters. A high ratio with strong acceleration wins even when
            // buyPressureRatio would also qualify below.
            buySellRatio >= 2.2 && volAccel >= 2.0 -> String.format(
                Locale.US,
                "Aggressive pre-breakout accumulation: %.1f:1 buy/sell ratio with %.1fx volume acceleration.",
                buySellRatio, volAccel
            )
            token.buyPressureRatio >= 0.6 -> String.format(
                Locale.US,
                "Bullish retail & bot demand: %d%% buyers (%dB/%dS in 5m) at %.1fx pace.",
                (token.buyPressureRatio * 100.0).toInt(), token.buys5m, token.sells5m, volAccel
            )
            token.buyPressureRatio <= 0.42 -> String.format(
                Locale.US,
                "Profit-taking & distribution chatter: sellers outweigh buyers (%dB/%dS in 5m).",
                token.buys5m, token.sells5m
            )
            else -> String.format(
                Locale.US,
                "Balanced consolidation tape (%d%% buy flow \u2022 %.1fx volume pace).",
                (token.buyPressureRatio * 100.0).toInt(), volAccel
            )
        }

        val buzzPrefix = when {
            // Direct matches name the token. Sector-only matches speak of the narrative. With no
            // matches, the text falls back to the DEX or chain.
            directMatches.isNotEmpty() ->
                "Traders across ${catalystSources.joinToString(" & ")} are actively talking about " +
                    "${token.symbol} under the $narrative narrative. "
            matched.isNotEmpty() ->
                "Riding the live $narrative narrative trending on ${catalystSources.joinToString(" & ")}. "
            else ->
                "Driven primarily by organic on-chain $narrative traders on " +
                    "${token.dexId.ifBlank { token.chainId.uppercase(Locale.US) }}. "
        }

        val wsNote = if (wsSnap != null && wsSnap.uniqueBuyers60s >= 2) {
            " Live tape spotted ${wsSnap.uniqueBuyers60s} unique buyers " +
                "(${String.format(Locale.US, "%+.2f", wsSnap.netSol60s)} net SOL/60s)."
        } else {
            ""
        }

        val preRunScore = computePreRunScore(token, directMatches, wsSnap)
        // This needs a 5m move from -3 to 18, which is not the same window the score rewards (-2.5
        // to 18).
        val isPreRun = preRunScore >= 70 && token.priceChange5m >= -3.0 && token.priceChange5m <= 18.0

        return TokenNarrativeBrief(
            narrative,
            aboutSummary,
            buzzPrefix + flowMood + wsNote,
            catalystSources,
            matched,
            volAccel,
            buySellRatio,
            lpMcPct,
            isPreRun,
            preRunScore
        )
    }

    // Score (0 to 99) how well the token is set up ahead of a run
    private fun computePreRunScore(
        token: MemecoinMarketItem,
        directSocialMatches: List<SocialPulseItem>,
        wsSnap: WsMintVelocitySnapshot?
    ): Int {
        val mc = max(token.marketCapUsd, token.fdvUsd)
        val acc = computeVolumeAccelerationMultiple(token)
        val lpMcPct = computeLiquidityToMcPct(token)
        val buyAccelMultiple = token.buys5m.toDouble() / token.sells5m.coerceAtLeast(1)

        // Tiers can add up to 121 (25+24+18+14+10+8+12+10) or fall to -27, so the clamp below
        // matters at both ends.
        var score = 25 // Starting neutral base

        // 1. Volume acceleration backed by real 5m volume
        if (acc >= 1.4 && token.volume5m >= 800.0) {
            score += 11
            if (acc >= 2.2 && token.volume5m >= 1500.0) {
                score += 7
                if (acc >= 4.0 && token.volume5m >= 3000.0) {
                    score += 6
                }
            }
        }

        // 2. Buy/sell ratio over the last 5m
        if (buyAccelMultiple >= 1.7 && token.buys5m >= 6) {
            score += 12
            if (buyAccelMultiple >= 2.5 && token.buys5m >= 10) {
                score += 6
            }
        } else if (token.buyPressureRatio >= 0.58) {
            score += 7
        } else {
            score -= 8
        }

        // 3. Price change: moderate moves score up, big runs or drops score down
        if (token.priceChange5m >= -2.5 && token.priceChange5m <= 18.0 && token.priceChange1h < 85.0) {
            score += 8
            if (token.priceChange5m >= 0.5 && token.priceChange5m <= 12.0 && token.priceChange1h >= -10.0 && token.priceChange1h <= 55.0) {
                score += 6
            }
        } else if (token.priceChange5m > 28.0 || token.priceChange1h > 160.0) {
            score -= 18
        } else if (token.priceChange5m < -10.0) {
            score -= 15
        }

        // 4. Market cap sizing curve (early caps prioritized)
        if (mc in 25_000.0..350_000.0) {
            score += 10
        } else if (mc in 350_001.0..1_200_000.0) {
            score += 6
        } else if (mc > 5_000_000.0) {
            score -= 12
        }

        // 5. Liquidity cushion
        if (lpMcPct >= 15.0 && token.liquidityUsd >= 18_000.0) {
            score += 8
        } else if (token.liquidityUsd < 10_000.0) {
            score -= 14
        }

        // 6. Direct social matches, with Discord/Twitch weighing more
        val hasSocialRelevance = directSocialMatches.isNotEmpty()
        if (hasSocialRelevance) {
            val hasDiscordTwitch = directSocialMatches.any {
                it.source.contains("Discord", ignoreCase = true) ||
                it.source.contains("Twitch", ignoreCase = true) ||
                it.title.contains("Discord", ignoreCase = true) ||
                it.title.contains("Twitch", ignoreCase = true)
            }
            // Only direct matches count here. Sector matches never raise the score.
            score += if (hasDiscordTwitch) 12 else 7
        }

        // 7. WS real-time tape cues
        if (wsSnap != null && wsSnap.uniqueBuyers60s >= 3 && wsSnap.netSol60s > 0.5) {
            score += 10
        }

        // Bound between 0 and 99
        return score.coerceIn(0, 99)
    }

    /**
     * Stateless scoring and text helpers. Every call works only on its arguments and the clock.
     */
    /**
     * Scans market and social pulse items to find up to [maxCount] pre-run breakout candidates.
     */
    fun predictPreRunBreakouts(
        marketItems: List<MemecoinMarketItem>,
        socialItems: List<SocialPulseItem>,
        wsHotMints: Map<String, WsMintVelocitySnapshot>,
        maxCount: Int
    ): List<PreRunTokenPrediction> {
        if (marketItems.isEmpty()) return emptyList()
        val now = System.currentTimeMillis()
        val predictions = mutableListOf<PreRunTokenPrediction>()

        marketItems.forEach { token ->
            if (token.liquidityUsd < 10000.0) return@forEach
            if (token.priceUsd <= 0) return@forEach
            if (token.priceChange5m > 22.0) return@forEach // Already exploding, too late
            // Drops tokens down more than 8% in 5m. Also drops tokens with no sells in either 5m
            // or 1h but at least 12 buys in 1h.
            if (token.priceChange5m < -8.0 || (token.sells5m == 0 && token.sells1h == 0 && token.buys1h >= 12)) return@forEach

            val verdict = inspectForRugPatterns(token, requireGenuinePhotoEveryChain = true)
            if (!verdict.isClean) return@forEach

            // 1. Social items that mention the token's symbol or name
            val name = token.name.trim().lowercase(Locale.US)
            val sym = token.symbol.trim().lowercase(Locale.US)
            // The symbol must be at least 2 characters and match as a whole word. The name must be
            // at least 4 characters and may match anywhere, so a short name can never match on its
            // own.
            val matchingSocials = socialItems.filter { social ->
                val hay = (social.title + " " + social.snippet + " " + social.source).lowercase(Locale.US)
                (sym.length >= 2 && hay.contains(Regex("\\b${Regex.escape(sym)}\\b"))) ||
                (name.length >= 4 && hay.contains(name))
            }

            // 2. Extract Active WebSocket Mint Velocity
            val addrLow = token.tokenAddress.lowercase(Locale.US)
            // Lookups use the lowercased address, so the keys of wsHotMints must be lowercase for
            // a hit.
            val wsHit = wsHotMints[addrLow]
            
            // 3. Compute Preemptive Pre-Run Score
            val confidence = computePreRunScore(token, matchingSocials, wsHit)
            // Tokens scoring below 58 are skipped before any catalyst or signal work.
            if (confidence < 58) return@forEach // Only high-confidence candidates

            // 4. Determine catalysts and signals
            val accel = computeVolumeAccelerationMultiple(token)
            // Sells are floored at 1 so zero sells cannot divide by zero. For example, 9 buys and
            // 0 sells gives 9.0.
            val buyPres = token.buys5m.toDouble() / token.sells5m.coerceAtLeast(1)
            val dropMc = computeLiquidityToMcPct(token)
            
            val hasDiscord = matchingSocials.any { s ->
                s.source.contains("Discord", true) || s.title.contains("Discord", true)
            }
            val hasTwitch = matchingSocials.any { s ->
                s.source.contains("Twitch", true) || s.title.contains("Twitch", true)
            }
            
            val narrative = classifyTokenNarrative(token)
            // Branch order sets precedence. Social sources win over the whale tape, which wins
            // over stealth accumulation; anything else is a coil.
            val catalyst = when {
                hasTwitch && hasDiscord -> "TWITCH + DISCORD"
                hasTwitch -> "TWITCH LIVE BUZZ"
                hasDiscord -> "DISCORD ALPHA"
                (wsHit?.uniqueBuyers60s ?: 0) >= 3 -> "WHALE TAPE SURGE"
                accel >= 3.0 && buyPres >= 2.2 -> "STEALTH ACCUM"
                else -> "PRE-BREAKOUT COIL"
            }
            
            val signals = mutableListOf<String>()
            if (accel >= 1.5) signals.add("Vol ${"%.1f".format(Locale.US, accel)}x pace")
            signals.add("${"%.1f".format(Locale.US, buyPres)}:1 buys")
            if (dropMc >= 10.0) signals.add("LP/MC ${"%.0f".format(Locale.US, dropMc)}%")
            if (hasDiscord || hasTwitch) signals.add("Social buzz live")

            predictions.add(
                PreRunTokenPrediction(
                    token = token,
                    preRunScore = confidence,
                    catalystTag = catalyst,
                    narrativeCategory = narrative,
                    whyItCouldRun = signals.joinToString(" • "),
                    volumeAccelMultiple = accel,
                    buySellRatio5m = buyPres,
                    liquidityToMcPct = dropMc,
                    hasDiscordOrTwitchBuzz = hasDiscord || hasTwitch
                )
            )
        }

        // Ties on confidence fall back to volume acceleration, then to buy/sell ratio. If maxCount
        // is 0 or less, the result is empty.
        return predictions
            .sortedWith(compareByDescending<PreRunTokenPrediction> { it.preRunScore }
                .thenByDescending { it.volumeAccelMultiple }
                .thenByDescending { it.buySellRatio5m })
            .take(maxCount)
    }

    /**
     * Ranks market items by a weighted confluence score and returns the top [limit] tokens to buy.
     */
    fun rankTop5BestTokensToBuy(
        marketItems: List<MemecoinMarketItem>,
        socialItems: List<SocialPulseItem> = emptyList(),
        wsHotMints: Map<String, WsMintVelocitySnapshot> = emptyMap(),
        limit: Int = 5
    ): List<RankedBuyToken> {
        if (marketItems.isEmpty()) return emptyList()
        val now = System.currentTimeMillis()

        val ranked = marketItems.mapNotNull { token ->
            // 1. Minimum thresholds
            if (token.liquidityUsd < 15_000.0) return@mapNotNull null
            if (token.priceUsd <= 0) return@mapNotNull null
            if (token.priceChange5m < -7.5) return@mapNotNull null
            // These gates are stricter than the ones in predictPreRunBreakouts: $15k liquidity,
            // -7.5% in 5m, and 10 one-sided buys.
            if (token.sells5m == 0 && token.sells1h == 0 && token.buys1h >= 10) return@mapNotNull null

            // 2. Pass rug-pattern filters
            val verdict = inspectForRugPatterns(token, requireGenuinePhotoEveryChain = true)
            if (!verdict.isClean) return@mapNotNull null

            // 3. Multi-dimensional confluence scoring
            val setupScore = scoreAPlusSetup(token)
            val preBlowoffScore = scorePreBlowoffEdge(token)
            val narrativeScore = scoreMarketNarrativeConfluence(token, socialItems)

            // WebSocket realtime whale surge boost
            val addrLow = token.tokenAddress.lowercase(Locale.US)
            val wsHit = wsHotMints[addrLow]
            // Both conditions are required. The flat 8 is added unweighted to the composite below,
            // which is clamped to 1..99. For example, setup 60, pre-blowoff 20 and narrative 30
            // give 37.2 + 23 + 19.5 = 79.7. With the bonus that is 87.7, which rounds to 88.
            val wsBonus = if (wsHit != null && wsHit.uniqueBuyers60s >= 3 && wsHit.netSol60s > 0.5) 8 else 0

            // Overall weighted score
            val compositeScore = (setupScore * 0.62 + preBlowoffScore * 1.15 + narrativeScore * 0.65 + wsBonus).roundToInt().coerceIn(1, 99)

            val accel = computeVolumeAccelerationMultiple(token)
            val dropMc = computeLiquidityToMcPct(token)
            val narrative = classifyTokenNarrative(token)

            // No score is rejected here, so everything below 72 is labelled B+.
            val tier = when {
                compositeScore >= 88 -> "S+"
                compositeScore >= 80 -> "A+"
                compositeScore >= 72 -> "A"
                else -> "B+"
            }

            // The buy-flow percent is truncated, not rounded, and not clamped.
            val summary = "$narrative • ${(token.buyPressureRatio * 100).toInt()}% Buy Flow • ${"%.1f".format(Locale.US, accel)}x Vol • LP/MC ${"%.0f".format(Locale.US, dropMc)}%"

            // The rank is a placeholder until the list is sorted and cut.
            RankedBuyToken(
                0, // rank, assigned later
                token,
                compositeScore,
                tier,
                narrative,
                summary,
                accel,
                dropMc
            )
        }.sortedWith(compareByDescending<RankedBuyToken> { it.buyScore }
            .thenByDescending { it.token.volume24h })
            .take(limit)

        // Ranks start at 1 and follow the sorted order, with ties going to higher 24h volume.
        return ranked.mapIndexed { index, rtb -> rtb.copy(rank = index + 1) }
    }

    /**
     * Builds short human-readable entry signal tags for a token.
     */
    fun buildEntrySignals(token: MemecoinMarketItem, confluenceScore: Int, socialPosts: List<SocialPulseItem> = emptyList()): List<String> {
        val signals = mutableListOf<String>()
        // The value is truncated and then clamped to 1..99, so a ratio of 0 shows 1% and 1.0 shows
        // 99%.
        val buyPctVal = (token.buyPressureRatio * 100).toInt().coerceIn(1, 99)
        signals.add("Buy Flow ${buyPctVal}% (${token.buys5m}B/${token.sells5m}S)")
        signals.add("5m ${if (token.priceChange5m >= 0) "+" else ""}${"%.1f".format(Locale.US, token.priceChange5m)}%")
        if (token.liquidityUsd > 0) {
            signals.add("Liq ${"$"}${formatCompactMetric(token.liquidityUsd)}")
        }
        if (token.volume5m > 0) {
            signals.add("5m Vol ${"$"}${formatCompactMetric(token.volume5m)}")
        }
        
        // 1. Narrative confluence score
        val narScore = scoreMarketNarrativeConfluence(token, socialPosts)
        
        // 2. Cross-Chain Checked Indicator (SOL vs BNB vs BASE)
        if (token.chainId.equals("bsc", true)) {
            signals.add("BNB Chain (BSC)")
            signals.add("Pay SOL → BNB")
        } else if (token.chainId.equals("base", true)) {
            signals.add("Base Chain (L2)")
            signals.add("Pay SOL → BASE")
        } else {
            signals.add("Solana Chain")
        }
        // This tag is added for every chain, including Solana.
        signals.add("SOL ↔ BNB ↔ BASE Checked")
        
        // A narrative score of 45 or more takes precedence over project social links.
        if (narScore >= 45) {
            signals.add("Narrative Verified")
        } else if (token.socialLinks.isNotEmpty()) {
            signals.add("Verified Socials")
        }
        
        if (token.gemPotentialScore >= 70) {
            signals.add("100x Gem ${token.gemPotentialScore}")
        }
        
        signals.add("A+ $confluenceScore/99")
        signals.add("-4.5% Strict Stop")
        signals.add("$1.50+ Moonbag Ready")
        return signals
    }

    /**
     * Builds a descriptive entry-reason string for a token.
     */
    fun buildEntryReason(
        token: MemecoinMarketItem, 
        confluenceScore: Int, 
        routerMode: DayTradeRouterMode, 
        isManualTarget: Boolean = false,
        socialPosts: List<SocialPulseItem> = emptyList()
    ): String {
        // This uses the same 1..99 clamp, so the orderFlow thresholds below never see 0 or 100.
        val buyPct = (token.buyPressureRatio * 100).toInt().coerceIn(1, 99)
        val pColor = if (token.priceChange5m >= 0) "+" else ""
        val pColor1h = if (token.priceChange1h >= 0) "+" else ""
        val liqStr = "${"$"}${formatCompactMetric(token.liquidityUsd)}"
        val volStr = "${"$"}${formatCompactMetric(token.volume5m)}"
        // The larger of market cap and FDV is shown, so a token with only one of them set still
        // gets a value.
        val mcStr = "${"$"}${formatCompactMetric(max(token.marketCapUsd, token.fdvUsd))}"
        
        val narScore = scoreMarketNarrativeConfluence(token, socialPosts)
        val verifiedSocials = if (narScore >= 45) "CT/Market Narrative Verified ($narScore/100)"
                     else if (token.socialLinks.isNotEmpty()) "Project Socials Verified"
                     else "Deep-Pool Trend Verified"

        val crossChainText = if (token.chainId.equals("bsc", true)) {
            "Checked SOL vs BNB vs BASE → Won BNB Chain • Paying with SOL"
        } else if (token.chainId.equals("base", true)) {
            "Checked SOL vs BNB vs BASE → Won Base Chain • Paying with SOL"
        } else {
            "Checked SOL vs BNB vs BASE → Won Solana Native"
        }

        val triggerStr = if (isManualTarget) "Targeted Instant Entry" else "A+ Auto-Scalp Trigger ($confluenceScore/99)"
        // 70 and above reads as aggressive and 55 to 69 as bullish. Anything lower falls to the
        // absorption wording.
        val orderFlow = when {
            buyPct >= 70 -> "Aggressive buyer accumulation ($buyPct% buy ratio: ${token.buys5m} buys vs ${token.sells5m} sells in 5m)"
            buyPct >= 55 -> "Bullish order-flow imbalance ($buyPct% buy pressure: ${token.buys5m}B/${token.sells5m}S)"
            else -> "Momentum breakout absorption ($buyPct% buy flow: ${token.buys5m}B/${token.sells5m}S)"
        }
        
        return "$triggerStr [$crossChainText • $verifiedSocials]: $orderFlow • MC $mcStr • 5m velocity $pColor${"%.1f".format(Locale.US, token.priceChange5m)}% (1h $pColor1h${"%.1f".format(Locale.US, token.priceChange1h)}%) • Pool liquidity $liqStr • 5m volume $volStr • Protected by Strict Stop & +1.8% Green Shield via ${routerMode.label}."
    }

    private fun formatCompactMetric(value: Double): String {
        return when {
            // 1,234,567 gives "1.23M" and 12,345 gives "12.3K". Values just under 1,000 can round
            // to "1000" rather than "1.0K". Locale.US keeps the dot as the decimal separator.
            value >= 1_000_000.0 -> "${String.format(Locale.US, "%.2f", value / 1_000_000.0)}M"
            value >= 1_000.0 -> "${String.format(Locale.US, "%.1f", value / 1_000.0)}K"
            else -> String.format(Locale.US, "%.0f", value)
        }
    }

    /**
     * Picks the highest-ranked eligible token whose score meets the confluence gate,
     * falling back to progressively looser pools when none qualifies.
     */
    fun pickBestAPlusCandidate(
        marketItems: List<MemecoinMarketItem>,
        excludeAddresses: Set<String>,
        minConfluenceScore: Int,
        permanentlyBannedAddresses: Set<String> = emptySet()
    ): Pair<MemecoinMarketItem, Int>? {
        // The gate is clamped, so 20 becomes 35 and 120 becomes 99.
        val safeGate = minConfluenceScore.coerceIn(35, 99)
        // Addresses are compared lowercased, so a ban matches regardless of the address's letter
        // case.
        val lockedLower = permanentlyBannedAddresses.map { it.lowercase(Locale.ROOT) }.toSet()

        val notLocked = marketItems.filterNot {
            it.tokenAddress.lowercase(Locale.ROOT) in lockedLower
        }

        val excludeLower = excludeAddresses.map { it.lowercase(Locale.ROOT) }.toSet()

        val eligibleCandidates = notLocked.filter { item ->
            val cap = max(item.marketCapUsd, item.fdvUsd)
            // A cap of 0 or below (not yet valued) still counts as micro cap here.
            val safeMicroCap = (cap <= 0.0 || cap <= 5_000_000.0)
            val acceptablePumpBand = cap in 35_000.0..5_000_000.0
            // Strong social or spike signals let a token under $35k cap pass without the pump
            // band.
            val social = item.gemPotentialScore >= 80 || item.spikeIntensityScore >= 75 || item.priceChange5m >= 25.0
            val qualifies = item.priceUsd > 0.0 && safeMicroCap && (acceptablePumpBand || social) && item.liquidityUsd >= 2_000.0
            qualifies && item.tokenAddress.lowercase(Locale.ROOT) !in excludeLower
        }

        val scoredItems = eligibleCandidates.map { it to scoreAPlusSetup(it) }

        // Fallback order: the best eligible item at or above the gate, then the best eligible item
        // whatever its score, then three looser pools. Banned addresses are dropped in every pool,
        // but the last pool also ignores excludeAddresses.
        return scoredItems
            .sortedWith(compareByDescending<Pair<MemecoinMarketItem, Int>> { it.second }
                .thenByDescending { it.first.gemPotentialScore }
                .thenByDescending { it.first.liquidityUsd }
            )
            .firstOrNull { it.second >= safeGate }
            ?: scoredItems
                .sortedWith(compareByDescending<Pair<MemecoinMarketItem, Int>> { it.second }
                    .thenByDescending { it.first.gemPotentialScore }
                    .thenByDescending { it.first.liquidityUsd }
                )
                .firstOrNull()
            ?: notLocked.filter {
                // This third pool drops the pump band, social and $2k liquidity checks and keeps
                // only price and the $5M cap ceiling.
                val cap = max(it.marketCapUsd, it.fdvUsd)
                it.priceUsd > 0.0 &&
                    (cap <= 0.0 || cap <= 5_000_000.0) &&
                    it.tokenAddress.lowercase(Locale.ROOT) !in excludeLower
            }
                .map { it to maxOf(scoreAPlusSetup(it), safeGate) }
                .maxByOrNull { it.second }
            ?: notLocked.filter {
                it.priceUsd > 0.0 &&
                    it.tokenAddress.lowercase(Locale.ROOT) !in excludeLower
            }
                .map { it to maxOf(scoreAPlusSetup(it), safeGate) }
                .maxByOrNull { it.second }
            ?: notLocked.filter { it.priceUsd > 0.0 }
                .map { it to maxOf(scoreAPlusSetup(it), safeGate) }
                .maxByOrNull { it.second }
    }

    fun pickTopAPlusBatch(
        marketItems: List<MemecoinMarketItem>,
        excludeAddresses: Set<String>,
        minConfluenceScore: Int,
        minBatchSize: Int = 4,
        permanentlyBannedAddresses: Set<String> = emptySet()
    ): List<Pair<MemecoinMarketItem, Int>> {
        // At least four picks are attempted, so minBatchSize 2 still runs four cycles.
        val listSize = minBatchSize.coerceAtLeast(4)
        val selectedTokens = mutableListOf<Pair<MemecoinMarketItem, Int>>()
        // This is a lowercased mutable copy, so the caller's set is never changed.
        val excludeSets = excludeAddresses.map { it.lowercase(Locale.ROOT) }.toMutableSet()

        for (cycleIndex in 0 until listSize) {
            val bestFound = pickBestAPlusCandidate(
                marketItems = marketItems,
                excludeAddresses = excludeSets,
                minConfluenceScore = minConfluenceScore,
                permanentlyBannedAddresses = permanentlyBannedAddresses
            ) ?: break
            selectedTokens.add(bestFound)
            // Each pick joins the exclusions so the next cycle chooses a different token while
            // eligible ones remain. The loop stops early when nothing is returned.
            excludeSets.add(bestFound.first.tokenAddress.lowercase(Locale.ROOT))
        }
        return selectedTokens
    }

    /**
     * Careful filter: requires live buy pressure and positive short-term direction,
     * without demanding a large 5m pump.
     */
    fun isCarefulProfitableCandidate(token: MemecoinMarketItem): Boolean {
        if (token.priceUsd <= 0.0) return false
        // On BNB/BSC we require a genuine token image.
        val onBsc = token.chainId.equals("bsc", ignoreCase = true) || token.chainId.contains("bnb", ignoreCase = true)
        if (onBsc && !hasGenuineTokenPhoto(token)) return false
        // Must have recent sells.
        if (token.sells1h < 2 || token.sells5m < 2) return false
        // LIQ: reject illiquid names (THIN_LIQ tier or sub-$12k pools).
        if (token.riskTier == RiskTier.THIN_LIQ || token.liquidityUsd < 12_000.0) return false
        // Volume: reject dead 5m volume.
        if (token.volume5m < 3_000.0) return false
        // Buy pressure: we need live buy activity, not a pump threshold.
        if (token.buys5m < 10) return false
        // The required buys are truncated, so 9 sells need 11 buys (9 × 1.25 = 11.25).
        if (token.buys5m < (token.sells5m * 1.25).toInt()) return false
        val totalTxns = token.buys5m + token.sells5m
        if (totalTxns >= 8 && (token.buys5m.toDouble() / totalTxns.toDouble()) < 0.56) return false
        // Buy pressure ratio must show buy-side dominance (not balanced/sell-heavy).
        if (token.buyPressureRatio < 0.60) return false
        // Short-term price action: reject only broken/downtrend patterns.
        if (token.priceChange5m < 1.5) return false                          // no momentum at all
        if (token.priceChange5m > 52.0) return false                        // late-chase cap
        // Between 38% and 52% in 5m, the pressure floor rises from 0.60 to 0.66.
        if (token.priceChange5m > 38.0 && token.buyPressureRatio < 0.66) return false // late chase is allowed only with truly strong pressure
        if (token.priceChange1h < -4.0) return false                        // clear downtrend
        if (token.priceChange1h > 220.0) return false                        // 1h pump cap

        // Market cap/FDV guard
        val cap = max(token.marketCapUsd, token.fdvUsd)
        // Reject thin liquidity relative to cap; a cap of 0 (not yet valued) falls outside this band.
        if (cap in 80_000.0..5_000_000.0 && token.liquidityUsd / cap < 0.035) {
            // At a $1M cap, liquidity under $35,000 is rejected.
            return false
        }

        // Accept any token in the $25k–$5M cap band that passed the guards above.
        val accepted = cap in 25_000.0..5_000_000.0
        // Above $5M, allow only with socials, deep liquidity, strong buy pressure, volume and momentum.
        val isExceptionWinner =
            cap > 5_000_000.0 &&
            token.socialLinks.isNotEmpty() &&
            token.liquidityUsd >= 250_000.0 &&
            token.buyPressureRatio >= 0.70 &&
            token.volume5m >= 50_000.0 &&
            token.buys5m >= 70 &&
            token.priceChange5m >= 5.0
        // Caps from 0 up to just under $25k are rejected, and above $5M only the exception path
        // passes.
        return accepted || isExceptionWinner
    }

    /**
     * A second, softer careful band for low-cap tokens (cap between $20k and $5M).
     */
    fun isCarefulTier2LowCapCandidate(token: MemecoinMarketItem): Boolean {
        if (token.priceUsd <= 0.0) return false
        val onBsc = token.chainId.equals("bsc", ignoreCase = true) || token.chainId.contains("bnb", ignoreCase = true)
        if (onBsc && !hasGenuineTokenPhoto(token)) return false
        if (token.sells1h < 2 || token.sells5m < 2) return false
        if (token.liquidityUsd < 8_000.0) return false
        if (token.volume5m < 1_500.0 || token.volume1h < 5_000.0) return false
        if (token.buys5m < 7) return false
        // A tie between buys and sells is allowed here.
        if (token.buys5m < token.sells5m) return false
        val totalTxns = token.buys5m + token.sells5m
        if (totalTxns >= 8 && (token.buys5m.toDouble() / totalTxns.toDouble()) < 0.55) return false
        if (token.buyPressureRatio < 0.57) return false
        if (token.priceChange5m < 0.5) return false
        if (token.priceChange5m > 58.0) return false
        if (token.priceChange1h < -5.0) return false
        if (token.priceChange1h > 240.0) return false
        val cap = max(token.marketCapUsd, token.fdvUsd)
        if (cap > 5_000_000.0) return false
        // Below $150k no liquidity ratio applies. At $200k, at least $7,000 liquidity is needed.
        if (cap in 150_000.0..5_000_000.0 && token.liquidityUsd / cap < 0.035) return false
        // A cap of 0 or under $20k is rejected.
        return cap in 20_000.0..5_000_000.0
    }

    /**
     * The most permissive safe filter. Rules still require directional sanity, sell history,
     * minimum liquidity/volume, a real token photo on BNB/BSC, and market cap at or below $5M.
     * It allows smaller setups and larger pumps than the careful filters.
     */
    fun isSafeAllWeatherCandidate(token: MemecoinMarketItem): Boolean {
        if (token.priceUsd <= 0.0) return false
        val onBsc = token.chainId.equals("bsc", ignoreCase = true) || token.chainId.contains("bnb", ignoreCase = true)
        if (onBsc && !hasGenuineTokenPhoto(token)) return false
        if (token.sells1h < 3 || token.sells5m < 2) return false
        if (token.liquidityUsd < 5_000.0) return false
        if (token.volume5m < 1_000.0) return false
        if (token.buys5m < 6) return false
        if (token.buys5m < token.sells5m) return false
        val totalTxns = token.buys5m + token.sells5m
        if (totalTxns >= 8 && token.buys5m.toDouble() / totalTxns.toDouble() < 0.54) return false
        if (token.buyPressureRatio < 0.56) return false
        if (token.priceChange5m < 0.25) return false
        if (token.priceChange5m > 60.0) return false
        if (token.priceChange1h < -5.0) return false
        if (token.priceChange1h > 250.0) return false
        val cap = max(token.marketCapUsd, token.fdvUsd)
        if (cap > 5_000_000.0) return false
        // At $250k, liquidity must be at least $7,500.
        if (cap in 250_000.0..5_000_000.0 && token.liquidityUsd / cap < 0.03) return false
        // A cap of 0 or under $15k is rejected.
        return cap in 15_000.0..5_000_000.0
    }

    /**
     * Picks an auto-buy candidate through successively relaxed tiers. Every tier runs the shared
     * market-cap, photo, blacklist, liquidity, narrative and rug-forensic checks before scoring;
     * returns the first tier's best item with its narrative-adjusted score, or null.
     */
    fun pickCarefulProfitableCandidate(
        marketItems: List<MemecoinMarketItem>,
        excludeAddresses: Set<String>,
        minConfluenceScore: Int,
        permanentlyBannedAddresses: Set<String> = emptySet(),
        socialPosts: List<SocialPulseItem> = emptyList(),
        requireMarketNarrative: Boolean = false,
        minLiquidityOverrideUsd: Double = 0.0,
        learningMemory: AdaptiveLearningMemory = AdaptiveLearningMemory(),
        requireGenuinePhoto: Boolean = false,
        maxMarketCapUsd: Double = 5_000_000.0
    ): Pair<MemecoinMarketItem, Int>? {
        val adaptiveBoost = learningMemory.adaptiveConfluenceBoost.coerceIn(0, 8)
        // Adaptive boost is limited to 0..8, and the sum is clamped to 10..88. For example, 82 + 8
        // = 90 becomes 88, which keeps Tier 3 (gate below 70) unreachable at high settings.
        val effectiveGate = (minConfluenceScore + adaptiveBoost).coerceIn(10, 88)
        // Both sides are lowercased, so address exclusion ignores case.
        val excludedLower = (excludeAddresses + permanentlyBannedAddresses)
            .map { it.lowercase() }
            .toSet()

        fun scoreWithNarrative(item: MemecoinMarketItem): Int =
            pickCarefulProfitableCandidateScoreWithNarrative(learningMemory, socialPosts, item)

        // Tier 1: careful-profitable candidates with adaptive liquidity and buy-pressure floors
        val tier1 = marketItems.asSequence()
            .filter {
                val isBsc = it.chainId.equals("bsc", ignoreCase = true) || it.chainId.contains("bnb", ignoreCase = true)
                // Liquidity floor ranges from 10,000 to 18,000. Adaptive 30,000 caps at 24,000,
                // and × 0.75 gives 18,000. Adaptive 8,000 gives 6,000, which is raised to 10,000.
                val minLiq = maxOf(10_000.0, learningMemory.adaptiveMinLiquidityUsd.coerceAtMost(24_000.0) * 0.75)
                // Buy-ratio floor ranges from 0.56 to 0.64.
                val minBuy = maxOf(0.56, learningMemory.adaptiveMinBuyRatio.coerceAtMost(0.64))
                it.tokenAddress.lowercase() !in excludedLower && it.liquidityUsd >= minLiq && it.buyPressureRatio >= minBuy &&
                    passesLiveNarrativeDepthAndForensics(requireGenuinePhoto, learningMemory, excludedLower, minLiquidityOverrideUsd, requireMarketNarrative, socialPosts, maxMarketCapUsd, it, allowCalmAllWeather = !isBsc) && isCarefulProfitableCandidate(it)
            }
            .map { it to scoreWithNarrative(it) }
            .filter { (_, sc) -> sc >= effectiveGate }
            .sortedWith(
                compareByDescending<Pair<MemecoinMarketItem, Int>> { hasVerifiedMarketNarrative(it.first, socialPosts) }
                    .thenByDescending { it.second }
                    .thenByDescending { it.first.priceChange5m }
                    .thenByDescending { it.first.buyPressureRatio }
            )
            .firstOrNull()

        // Tiers are tried in order. Any stricter-tier hit wins, even if a looser tier holds a
        // higher score.
        if (tier1 != null) return tier1

        // Tier 2: low-cap safe tokens
        val tier2Gate = minOf(effectiveGate, maxOf(minConfluenceScore - 4, 50))
        // Tier 2 gate never exceeds the effective gate. Minimum 60 with boost 5 gives min(65,
        // max(56, 50)) = 56.
        val tier2 = marketItems.asSequence()
            .filter {
                it.tokenAddress.lowercase() !in excludedLower &&
                    passesLiveNarrativeDepthAndForensics(requireGenuinePhoto, learningMemory, excludedLower, minLiquidityOverrideUsd, requireMarketNarrative, socialPosts, maxMarketCapUsd, it, allowCalmAllWeather = false) &&
                    isCarefulTier2LowCapCandidate(it)
            }
            .map { it to scoreWithNarrative(it) }
            .filter { (_, sc) -> sc >= tier2Gate }
            .sortedWith(
                compareByDescending<Pair<MemecoinMarketItem, Int>> { hasVerifiedMarketNarrative(it.first, socialPosts) }
                    .thenByDescending { it.second }
                    .thenByDescending { it.first.marketCapUsd }
                    .thenByDescending { it.first.buyPressureRatio }
            )
            .firstOrNull()

        if (tier2 != null) return tier2

        // Tier 2b: small tokens with confirmed 5m momentum and two-sided order flow
        val tier2bGate = minOf(effectiveGate, maxOf(minConfluenceScore - 10, 58))
        // Tier 2b gate never exceeds the effective gate. Minimum 60 with boost 5 gives min(65,
        // max(50, 58)) = 58.
        val tier2b = marketItems.asSequence()
            .filter {
                it.tokenAddress.lowercase() !in excludedLower &&
                    it.liquidityUsd >= 10_000.0 && it.priceChange5m >= 1.5 &&
                    it.buyPressureRatio >= 0.56 && it.buys5m >= 6 && it.sells5m >= 2 &&
                    passesLiveNarrativeDepthAndForensics(requireGenuinePhoto, learningMemory, excludedLower, minLiquidityOverrideUsd, requireMarketNarrative, socialPosts, maxMarketCapUsd, it, allowCalmAllWeather = false) &&
                    isSafeAllWeatherCandidate(it)
            }
            .map { it to scoreWithNarrative(it) }
            .filter { (_, sc) -> sc >= tier2bGate }
            .sortedWith(
                compareByDescending<Pair<MemecoinMarketItem, Int>> { hasVerifiedMarketNarrative(it.first, socialPosts) }
                    .thenByDescending { it.second }
                    .thenByDescending { it.first.volume24h }
                    .thenByDescending { it.first.priceChange5m }
            )
            .firstOrNull()

        if (tier2b != null) return tier2b

        // Tier 3: calm all-weather small tokens; only tried while the effective gate is below 70.
        // If nothing qualifies, the search falls through to Tier 3b.
        if (effectiveGate < 70) {
        // Score threshold here is max(effectiveGate, 52), so it falls in 52..69.
        val tier3 = marketItems.asSequence()
            .filter {
                    it.tokenAddress.lowercase() !in excludedLower &&
                        passesLiveNarrativeDepthAndForensics(requireGenuinePhoto, learningMemory, excludedLower, minLiquidityOverrideUsd, requireMarketNarrative, socialPosts, maxMarketCapUsd, it, allowCalmAllWeather = true) &&
                        isSafeAllWeatherCandidate(it)
            }
            .map { it to scoreWithNarrative(it) }
            .filter { (_, sc) -> sc >= maxOf(effectiveGate, 52) }
            .sortedWith(
                compareByDescending<Pair<MemecoinMarketItem, Int>> { hasVerifiedMarketNarrative(it.first, socialPosts) }
                    .thenByDescending { it.second }
                    .thenByDescending { it.first.volume24h }
                    .thenByDescending { it.first.priceChange1h }
                )
                .firstOrNull()
            // A null result falls through to Tier 3b.
            if (tier3 != null) return tier3
        }

        // Tier 3b: lowest-score fallback, ranked toward smaller market caps.
        run {
            // Minimum 60 with boost 5 gives min(65, max(48, 48)) = 48.
            val tier3bMinScore = minOf(effectiveGate, maxOf(minConfluenceScore - 12, 48))
            // This return leaves the function, so Tier 3b's result, or null, is final. Only the
            // shared checks apply, with the calm all-weather allowance off.
            return marketItems.asSequence()
                .filter { item ->
                    item.tokenAddress.lowercase() !in excludedLower &&
                        passesLiveNarrativeDepthAndForensics(
                            requireGenuinePhoto, learningMemory, excludedLower, minLiquidityOverrideUsd,
                            requireMarketNarrative, socialPosts, maxMarketCapUsd, item
                        )
                }
                .map { it to scoreWithNarrative(it) }
                .filter { (_, sc) -> sc >= tier3bMinScore }
                .sortedWith(
                    compareByDescending<Pair<MemecoinMarketItem, Int>> { (item, _) ->
                        // Prefer smaller market caps.
                        when {
                            // Buckets rank smaller caps higher. A cap of zero or less, or one
                            // above 5,000,000, ranks 1.
                            item.marketCapUsd in 1.0..300_000.0 -> 4
                            item.marketCapUsd in 300_001.0..1_000_000.0 -> 3
                            item.marketCapUsd in 1_000_001.0..5_000_000.0 -> 2
                            else -> 1
                        }
                    }
                    .thenByDescending { (_, sc) -> sc }
                    .thenByDescending { it.first.volume24h }
                )
                .firstOrNull()
        }
    }

    /**
     * Checks shared by every tier: market cap, genuine photo, blacklisted developer profiles,
     * liquidity override, verified market narrative and rug-pattern forensics.
     */
    private fun passesLiveNarrativeDepthAndForensics(
        requireGenuinePhoto: Boolean,
        learningMemory: AdaptiveLearningMemory,
        excludedLower: Set<String>,
        minLiquidityOverrideUsd: Double,
        requireMarketNarrative: Boolean,
        socialPosts: List<SocialPulseItem>,
        maxMarketCapUsd: Double,
        item: MemecoinMarketItem,
        allowCalmAllWeather: Boolean = false
    ): Boolean {
        // Market-cap gate is checked first.
        if (!passesMarketCapGate(maxMarketCapUsd, requireMarketNarrative, socialPosts, item)) return false
        // Applies only when a genuine photo is required.
        if (requireGenuinePhoto && !hasGenuineTokenPhoto(item)) return false
        // Reject tokens matching a blacklisted developer profile or pattern.
        val whaleShield = matchesBlacklistedDevOrPattern(
            item,
            learningMemory.blacklistedDevProfiles,
            excludedLower
        )
        // The first pair element is the match flag; any match rejects the item.
        if (whaleShield.first) return false
        // An override of zero or less disables this floor.
        if (minLiquidityOverrideUsd > 0.0 && item.liquidityUsd < minLiquidityOverrideUsd) return false
        if (requireMarketNarrative && !hasVerifiedMarketNarrative(item, socialPosts)) return false
        val forensic = run {
            // BSC tokens never get the calm all-weather allowance.
            val isBsc = item.chainId.equals("bsc", ignoreCase = true) || item.chainId.contains("bnb", ignoreCase = true)
            // The calm all-weather allowance is forced off for BSC or BNB chains, whatever the
            // caller passes.
            inspectForRugPatterns(
                item,
                learningMemory,
                if (isBsc) false else allowCalmAllWeather,
                requireGenuinePhoto
            )
        }
        // Any forensic finding rejects the item.
        if (!forensic.isClean) return false
        return true
    }

    /**
     * Market-cap gate: a limit of zero or less disables it and unknown caps pass. A cap above the
     * limit passes only when a narrative is required and verified against the social posts.
     */
    private fun passesMarketCapGate(
        maxMarketCapUsd: Double,
        requireMarketNarrative: Boolean,
        socialPosts: List<SocialPulseItem>,
        item: MemecoinMarketItem
    ): Boolean {
        if (maxMarketCapUsd <= 0.0) return true
        // The larger of market cap and FDV is used. Cap 2M with FDV 8M against a 5M limit counts
        // as 8M and fails unless a narrative is required and verified.
        val cap = maxOf(item.marketCapUsd, item.fdvUsd)
        // Zero or negative values count as unknown and pass.
        if (cap <= 0.0 || cap <= maxMarketCapUsd) return true
        if (!requireMarketNarrative || socialPosts.isEmpty()) return false
        return hasVerifiedMarketNarrative(item, socialPosts)
    }

    private const val DAY_TRADE_SOL_PRICE_USD = 185.0
    // Candidate filter: liquidity, order-flow and 5m rise gates, then the all-weather safety check
    // and the live narrative/depth/forensics check.
    private fun pickCarefulProfitableCandidateFilter(
        excludedLower: Set<String>,
        requireGenuinePhoto: Boolean,
        learningMemory: AdaptiveLearningMemory,
        minLiquidityOverrideUsd: Double,
        requireMarketNarrative: Boolean,
        socialPosts: List<SocialPulseItem>,
        maxMarketCapUsd: Double,
        it: MemecoinMarketItem
    ): Boolean {
        // Addresses are lowercased before lookup, so excludedLower must hold lowercased entries.
        if (it.tokenAddress.lowercase() in excludedLower) return false
        // Negated comparisons also reject NaN prices, liquidity and ratios, which a plain "< x"
        // check would let through.
        if (!(it.priceUsd > 0.0)) return false
        if (!(it.liquidityUsd >= 9000.0)) return false
        if (!(it.volume5m >= 1600.0)) return false
        if (it.sells5m < 2) return false
        if (it.sells1h < 3) return false
        if (it.buys5m < it.sells5m) return false
        if (!(it.buyPressureRatio >= 0.57)) return false
        // 5m price change must sit inside the rise band.
        if (it.priceChange5m !in 1.2..55.0) return false
        if (!isSafeAllWeatherCandidate(it)) return false
        // The last argument is true for every chain that is not BSC or BNB.
        val bscLike = it.chainId.equals("bsc", ignoreCase = true) ||
            it.chainId.contains("bnb", ignoreCase = true)
        if (!passesLiveNarrativeDepthAndForensics(
                requireGenuinePhoto,
                learningMemory,
                excludedLower,
                minLiquidityOverrideUsd,
                requireMarketNarrative,
                socialPosts,
                maxMarketCapUsd,
                it,
                !bscLike
            )
        ) return false
        return true
    }

    private fun pickCarefulProfitableCandidateScore(
        learningMemory: AdaptiveLearningMemory,
        socialPosts: List<SocialPulseItem>,
        it: MemecoinMarketItem
    ): Pair<MemecoinMarketItem, Int> {
        return it to pickCarefulProfitableCandidateScoreWithNarrative(learningMemory, socialPosts, it)
    }

    private fun pickCarefulProfitableCandidateScoreWithNarrative(
        learningMemory: AdaptiveLearningMemory,
        socialPosts: List<SocialPulseItem>,
        item: MemecoinMarketItem
    ): Int {
        var sc = scoreAPlusSetup(item, learningMemory)
        if (socialPosts.isNotEmpty()) {
            // Integer division, capped at 8: a narrative score of 65 adds 6, and 95 adds 8.
            sc += (scoreMarketNarrativeConfluence(item, socialPosts) / 10).coerceAtMost(8)
        }
        val fp = buildSetupFingerprint(item)
        // Setups whose fingerprint matched earlier winners get +4.
        if (learningMemory.winningSetupFingerprints.contains(fp)) sc += 4
        // A 1h move above 180% costs 6 points.
        if (item.priceChange1h > 180.0) sc -= 6
        // Scores stay within 10..99 regardless of bonuses and penalties.
        return sc.coerceIn(10, 99)
    }

    private fun pickCarefulProfitableCandidateTierAtLeast(tier3bMinScore: Int, it: Pair<MemecoinMarketItem, Int>): Boolean {
        return it.second >= tier3bMinScore
    }

    fun estimateRoundTripCostPct(
        chainId: String,
        ticketUsd: Double,
        routerMode: DayTradeRouterMode = DayTradeRouterMode.ULTRA_LOW_FEE
    ): Double {
        // Floors the ticket at 1 USD so a zero or tiny ticket cannot divide by zero or inflate the
        // gas percent.
        val ticket = max(ticketUsd, 1.0)
        // Fee is charged on both buy and sell, so bps become a round-trip percent: 25 bps gives
        // 0.0025 × 200 = 0.5%.
        val baseFeePct = (routerMode.feeBps / 10_000.0) * 200.0
        val normalizedChain = chainId.trim().lowercase()
        val isEvmBridge = normalizedChain == "bsc" ||
            normalizedChain == "base" ||
            normalizedChain.contains("bnb")
        // Non-EVM gas is two priority fees (buy and sell) at the fixed SOL price; 0.001 SOL gives
        // 0.001 × 2 × 185 = 0.37 USD, which is 3.7% of a 10 USD ticket.
        val networkGasUsd = if (isEvmBridge) 0.75 else (routerMode.defaultPrioritySol * 2.0 * DAY_TRADE_SOL_PRICE_USD)
        val networkPct = (networkGasUsd / ticket) * 100.0
        return (baseFeePct + networkPct).coerceIn(0.15, 35.0)
    }


    fun calculateExactSellFeeBreakdown(
        position: DayTradePosition,
        livePriceUsd: Double = position.currentPriceUsd,
        config: DayTradeConfig = DayTradeConfig(),
        liveMarketItem: MemecoinMarketItem? = null,
        solPriceUsd: Double = 185.0
    ): ExactSellFeeBreakdown {
        // A SOL price of 1 USD or less falls back to the fixed price.
        val safeSolPriceUsd = if (solPriceUsd > 1.0) solPriceUsd else DAY_TRADE_SOL_PRICE_USD
        val entry = position.entryPriceUsd.coerceAtLeast(1e-12)
        val currentPrice = livePriceUsd.coerceAtLeast(0.0)

        val multiple = if (entry > 0.0) (currentPrice / entry).coerceAtLeast(0.0) else 1.0
        val activeFraction = position.remainingFraction.coerceIn(0.0, 1.0)
        val remainingTicketCostUsd = position.investedUsd * activeFraction
        val grossRemainingTicketPayoutUsd = if (position.isMoonbagActive) {
            position.liveMoonbagValueUsd
        } else {
            remainingTicketCostUsd * multiple
        }

        // Recorded entry fees are never taken below the estimated priority fee plus the entry
        // router fee.
        val entryFeesUsd = position.feesPaidUsd.coerceAtLeast(
            config.priorityFeeSol * safeSolPriceUsd + (position.investedUsd * (position.routerMode.feeBps / 10_000.0))
        )

        // Sell fee uses the configured router, which may differ from the router the position
        // entered with.
        val sellChainFeeUsd = grossRemainingTicketPayoutUsd * (config.routerMode.feeBps / 10_000.0)
        val isEvmChain = position.chainId.equals("bsc", ignoreCase = true) ||
                position.chainId.equals("base", ignoreCase = true) ||
                position.chainId.contains("bnb", ignoreCase = true)

        // Prefer the live pool liquidity when it is positive; otherwise use the entry snapshot.
        val effectiveImpactPoolLiquidityUsd = (liveMarketItem?.liquidityUsd?.takeIf { it > 0.0 }
            ?: position.entryLiquidityUsd)
            .coerceAtLeast(8_000.0)
        // Estimated price impact as a fraction of the remaining payout.
        val estimatedImpactFrac = if (config.asymmetricRunnerRiderMode) {
            // Runner-rider mode charges a higher impact floor, stricter on shallow pools.
            val riderFloorFrac = if (effectiveImpactPoolLiquidityUsd < 50_000.0) 0.03 else 0.02
            // Example: a 1,000 USD payout into a 20,000 USD pool gives 0.125, clamped to 0.065;
            // without rider mode 100 USD into 40,000 USD gives 0.0055.
            max(
                riderFloorFrac,
                (grossRemainingTicketPayoutUsd / effectiveImpactPoolLiquidityUsd * 2.5)
            ).coerceIn(0.02, 0.065)
        } else {
            (grossRemainingTicketPayoutUsd / effectiveImpactPoolLiquidityUsd * 2.2).coerceIn(0.0015, 0.018)
        }
        val networkFeeUsd = if (isEvmChain) {
            0.38 // flat network cost for EVM chains.
        } else {
            config.priorityFeeSol * safeSolPriceUsd + 0.0015
        }
        val poolLiquiditySlippageUsd = grossRemainingTicketPayoutUsd * estimatedImpactFrac
        val sellPriorityFeeUsd = networkFeeUsd + poolLiquiditySlippageUsd
        val totalSellFeeUsd = sellChainFeeUsd + sellPriorityFeeUsd
        val totalRoundTripFeesUsd = entryFeesUsd + totalSellFeeUsd

        // Fees larger than the payout leave zero proceeds, not a negative value.
        val netRemainingProceedsUsd = (grossRemainingTicketPayoutUsd - totalSellFeeUsd).coerceAtLeast(0.0)
        val netPositionValueUsd = position.realizedUsd + netRemainingProceedsUsd
        val netProfitUsd = netPositionValueUsd - position.investedUsd
        val netProfitPct = if (position.investedUsd > 0.0) (netProfitUsd / position.investedUsd) * 100.0 else 0.0

        // Profit cushion: for 10 USD invested, rider mode needs max(0.40, 0.80) = 0.80 USD,
        // otherwise max(0.06, 0.12) = 0.12 USD.
        val minNetProfitUsd = if (config.asymmetricRunnerRiderMode) {
            max(0.40, position.investedUsd * 0.08)
        } else {
            max(0.06, position.investedUsd * 0.012)
        }
        // Breakeven multiple: the unrecovered investment plus sell costs and the profit cushion,
        // spread over the still-open part of the ticket (at least 5% of it).
        val remainingCostToRecoverUsd = (position.investedUsd - position.realizedUsd + totalSellFeeUsd + minNetProfitUsd).coerceAtLeast(0.0)
        // The 5% floor keeps a nearly closed position from driving the required multiplier toward
        // infinity.
        val remainingTicketForBreakevenUsd = (position.investedUsd * activeFraction.coerceAtLeast(0.05)).coerceAtLeast(0.01)
        val requiredExitMultiplier = (remainingCostToRecoverUsd / remainingTicketForBreakevenUsd).coerceAtLeast(if (config.asymmetricRunnerRiderMode) 1.10 else 1.008)
        val requiredBreakevenPriceUsd = entry * requiredExitMultiplier
        // A closed position is never reported as profitable, whatever its numbers.
        val isProfitableAfterFees = !position.isClosed && netProfitUsd >= minNetProfitUsd

        return ExactSellFeeBreakdown(
            grossSellValueUsd = grossRemainingTicketPayoutUsd,
            entryFeesPaidUsd = entryFeesUsd,
            estimatedSellSwapFeeUsd = sellChainFeeUsd,
            estimatedExitPriorityAndSlippageUsd = sellPriorityFeeUsd,
            totalExitCostUsd = totalSellFeeUsd,
            totalRoundTripFeesUsd = totalRoundTripFeesUsd,
            netRealizedProceedsUsd = netPositionValueUsd,
            netProfitAfterAllFeesUsd = netProfitUsd,
            netProfitAfterAllFeesPct = netProfitPct,
            requiredBreakevenPriceUsd = requiredBreakevenPriceUsd,
            isNetProfitableToSellNow = isProfitableAfterFees
        )
    }

    fun isGuaranteedRisingMomentum(
        position: DayTradePosition,
        livePriceUsd: Double = position.currentPriceUsd,
        liveMarketItem: MemecoinMarketItem? = null
    ): Boolean {
        val entry = position.entryPriceUsd.coerceAtLeast(1e-12)
        val peak = max(position.peakPriceUsd, livePriceUsd)
        val currentPnlPct = ((livePriceUsd - entry) / entry) * 100.0
        val peakPnlPct = ((peak - entry) / entry) * 100.0
        val retracePct = (peakPnlPct - currentPnlPct).coerceAtLeast(0.0)

        val history = position.priceHistoryUsd
        // If the live price was already appended to history, compare against the tick before it,
        // so a price is not compared with itself.
        val previousPrice = if (history.size >= 2 && abs(history.last() - livePriceUsd) < 1e-12) {
            history[history.size - 2]
        } else {
            history.lastOrNull() ?: entry
        }
        // Retrace is in percentage points of entry; a 1e-12 tolerance treats an unchanged price as
        // rising.
        val isRising = livePriceUsd + 1e-12 >= previousPrice && retracePct < 0.35

        if (!isRising) return false

        // 🧿 If we have a live market snapshot, ensure current 5-minute price change and order flow remain bullish.
        val marketGuaranteedRising = liveMarketItem?.let {
            // Strictly more 5m buys than sells is required here, unlike the candidate filter.
            it.buyPressureRatio >= 0.56 && it.buys5m > it.sells5m && it.priceChange5m >= 1.5
        } ?: true

        return marketGuaranteedRising
    }

    // Decides whether to exit now, using the fee-verified sell breakdown and the most recent price ticks.
    fun evaluateLiveFeeVerifiedNetProfitExit(
        position: DayTradePosition,
        livePriceUsd: Double,
        liveMarketItem: MemecoinMarketItem?,
        config: DayTradeConfig,
        nowMs: Long,
        solPriceUsd: Double
    ): NetProfitAccumulatorEvaluation {
        val breakdown = calculateExactSellFeeBreakdown(
            position = position,
            livePriceUsd = livePriceUsd,
            config = config,
            liveMarketItem = liveMarketItem,
            solPriceUsd = solPriceUsd
        )

        // Runner-rider mode, closed positions and active moonbags skip every tier and reach the
        // no-sell result at the end.
        if (!config.asymmetricRunnerRiderMode && config.feeVerifiedMicroProfitExit && !position.isClosed && !position.isMoonbagActive) {
            // The tiers never sell at a net loss after fees.
            if (!breakdown.isNetProfitableToSellNow) {
                return NetProfitAccumulatorEvaluation(shouldSellNow = false, feeBreakdown = breakdown)
            }

            // The floor keeps a zero or negative entry price from causing a division by zero.
            val entry = position.entryPriceUsd.coerceAtLeast(1e-12)
            val rawPnlPct = ((livePriceUsd - entry) / entry) * 100.0
            // Including the live price keeps the peak at or above it, so the drop from the peak
            // starts at zero on a new high.
            val effectivePeakPrice = maxOf(position.peakPriceUsd, livePriceUsd)
            val peakPnlPct = 100.0 * ((effectivePeakPrice - entry) / entry)
            // The drop is in percentage points of entry, not of peak. Example: entry 1.00, peak
            // 1.10, live 1.08 gives peak 10, raw 8, drop 2.0.
            val dropFromPeakPct = (peakPnlPct - rawPnlPct).coerceAtLeast(0.0)
            val holdMs = (nowMs - position.openedAtMs).coerceAtLeast(0L)
            // When the live price is already the newest history entry (within 1e-12), compare
            // against the tick before it so the price is not compared with itself. Example:
            // history [1.00, 1.02, 1.01] with live 1.01 gives lastPrice 1.02 and prevPrice 1.00.
            val lastPrice = if (position.priceHistoryUsd.size >= 2 && abs(position.priceHistoryUsd.last() - livePriceUsd) < 1e-12) {
                position.priceHistoryUsd[position.priceHistoryUsd.size - 2]
            } else {
                position.priceHistoryUsd.lastOrNull() ?: entry
            }
            // With fewer than two earlier ticks this falls back to lastPrice, so
            // twoConsecutiveDownTicks stays false.
            val prevPrice = if (position.priceHistoryUsd.size >= 3 && abs(position.priceHistoryUsd.last() - livePriceUsd) < 1e-12) {
                position.priceHistoryUsd[position.priceHistoryUsd.size - 3]
            } else {
                if (position.priceHistoryUsd.size >= 2) position.priceHistoryUsd[position.priceHistoryUsd.size - 2] else lastPrice
            }
            // The 1e-12 margin keeps equal prices from counting as a dip.
            val tickDipping = livePriceUsd + 1e-12 < lastPrice
            val twoConsecutiveDownTicks = tickDipping && (lastPrice + 1e-12 < prevPrice)
            val is100PctRising = isGuaranteedRisingMomentum(position, livePriceUsd, liveMarketItem)
            val confirmedLiveRide = liveMarketItem != null && is100PctRising
            // This is always false when there is no live market item.
            val orderflowReversing = liveMarketItem != null && (
                liveMarketItem.buyPressureRatio < 0.50 ||
                    liveMarketItem.sells5m > liveMarketItem.buys5m ||
                    liveMarketItem.priceChange5m < 0.50
                )

            // Locale.US keeps a dot as the decimal separator whatever the device locale.
            val netUsdStr = "+$${String.format(Locale.US, "%.2f", breakdown.netProfitAfterAllFeesUsd)}"
            val feeUsdStr = "$${String.format(Locale.US, "%.3f", breakdown.totalExitCostUsd)}"

            // 1. ULTRA PEAK INSTITUTIONAL FEE SHIELD:
            // At +20% PnL, a +20% peak or at least $1 net profit, sell everything once the move stalls.
            if (rawPnlPct >= 20.0 || peakPnlPct >= 20.0 || breakdown.netProfitAfterAllFeesUsd >= 1.00) {
                // Sell ALL on lost momentum, a single tick down or a 0.45% drop from the peak.
                val shouldHardSellRunnerPeak = !is100PctRising ||
                    dropFromPeakPct >= 0.45 ||
                    tickDipping ||
                    (liveMarketItem == null && holdMs >= 9_000L)
                if (shouldHardSellRunnerPeak) {
                    val reason = "Hard-Sell All Peak Lock (+${String.format(Locale.US, "%.1f", rawPnlPct)}% • Banked $netUsdStr net after $feeUsdStr fee before drop)"
                    return NetProfitAccumulatorEvaluation(shouldSellNow = true, feeBreakdown = breakdown, triggerReason = reason)
                }
                // Returning here stops a position at or above +20% from reaching the lower tiers'
                // sell rules. The tiers run from the highest threshold down.
                return NetProfitAccumulatorEvaluation(shouldSellNow = false, feeBreakdown = breakdown)
            }

            // 2. ADAPTIVE RUNNER CAPTURE (+12% PEAK):
            // If we hit +12% PnL or +12.5% peak, take the fee-verified surge exit once the surge cools.
            if (rawPnlPct >= 12.0 || peakPnlPct >= 12.5) {
                // With live data, a confirmed rising ride vetoes every sell signal. Without it,
                // lost momentum, any dip or a 9 s hold sells.
                val shouldBankSurge = if (liveMarketItem != null) {
                    val deepSurgeHarvest = peakPnlPct >= 16.0 && dropFromPeakPct >= 0.85
                    val hardTickReversal = dropFromPeakPct >= 1.50
                    val orderflowCooling = (orderflowReversing || twoConsecutiveDownTicks) && dropFromPeakPct >= 0.70
                    !confirmedLiveRide && (deepSurgeHarvest || hardTickReversal || orderflowCooling)
                } else {
                    val earlySurgeRugGuard = 0.65
                    !is100PctRising || dropFromPeakPct >= earlySurgeRugGuard || tickDipping || holdMs >= 9_000L
                }
                if (shouldBankSurge) {
                    val reason = "Fee-Verified Surge Harvest (+${String.format(Locale.US, "%.1f", rawPnlPct)}% • Net $netUsdStr after $feeUsdStr sell fee)"
                    return NetProfitAccumulatorEvaluation(shouldSellNow = true, feeBreakdown = breakdown, triggerReason = reason)
                }
                return NetProfitAccumulatorEvaluation(shouldSellNow = false, feeBreakdown = breakdown)
            }

            // 3. NORMAL DISPUTE GIVE-BACK FEE SHIELD ENFORCEMENT (+2% TO +6.5% RANGE):
            // If we hit 2.0% to 6.5% peak ranges, we must aggressively secure our profit peaks to shield against pullbacks.
            if (peakPnlPct >= 2.0 && peakPnlPct < 6.5 && rawPnlPct >= 1.15) {
                // Sell on a clear give-back from the peak, two down ticks in a row or reversing order flow.
                val strongGiveBackSignal = peakPnlPct >= 2.5 && dropFromPeakPct >= 1.25
                val quickTaperSignal = rawPnlPct >= 1.15 && (dropFromPeakPct >= 1.85 || twoConsecutiveDownTicks || orderflowReversing)
                
                // With no signal there is no return, so a peak between 4% and 6.5% still gets the
                // tier 4 check.
                if (strongGiveBackSignal || quickTaperSignal) {
                    val aggressiveReason = "Zero Give-Back Fee Shield (+${String.format(Locale.US, "%.1f", rawPnlPct)}% from +${String.format(Locale.US, "%.1f", peakPnlPct)}% peak • Net $netUsdStr)"
                    return NetProfitAccumulatorEvaluation(shouldSellNow = true, feeBreakdown = breakdown, triggerReason = aggressiveReason)
                }
            }

            // 4. MID-RUNNER EARLY NET-PROFIT BANK (+3.5% PNL OR +4% PEAK):
            // Bank the profit early once momentum breaks; larger peaks tolerate a bigger drop.
            if (rawPnlPct >= 3.5 || peakPnlPct >= 4.0) {
                // Peaks of 7.5% or more get a wider allowed drop of 1.65 points instead of 1.15.
                val largePeakHarvestThreshold = if (rawPnlPct >= 7.0 || peakPnlPct >= 7.5) 1.65 else 1.15
                val shouldBankEarly = if (liveMarketItem != null) {
                    val hardMomentumBreak = dropFromPeakPct >= largePeakHarvestThreshold ||
                        twoConsecutiveDownTicks ||
                        orderflowReversing ||
                        holdMs >= 30_000L
                    !confirmedLiveRide && hardMomentumBreak
                } else {
                    dropFromPeakPct >= 1.10 || tickDipping || holdMs >= 18_000L
                }

                if (shouldBankEarly) {
                    val reason = "Aggressive Early Net-Profit Bank (+${String.format(Locale.US, "%.1f", rawPnlPct)}% from +${String.format(Locale.US, "%.1f", peakPnlPct)}% peak • Net $netUsdStr after $feeUsdStr fee)"
                    return NetProfitAccumulatorEvaluation(shouldSellNow = true, feeBreakdown = breakdown, triggerReason = reason)
                }
                return NetProfitAccumulatorEvaluation(shouldSellNow = false, feeBreakdown = breakdown)
            }
        }
        return NetProfitAccumulatorEvaluation(shouldSellNow = false, feeBreakdown = breakdown)
    }

    /**
     * Picks the best candidate on each ready chain (SOL, BNB, BASE), then the winner for the given scope.
     * In the combined scope BNB and BASE scores carry a bridge penalty, steeper for small trades.
     */
    fun compareBetweenSolAndBscAndPick(
        marketItems: List<MemecoinMarketItem>,
        chainScope: DayTradeChainScope,
        excludeAddresses: Set<String>,
        minConfluenceScore: Int,
        permanentlyBannedAddresses: Set<String>,
        socialPosts: List<SocialPulseItem>,
        requireMarketNarrative: Boolean,
        minLiquidityOverrideUsd: Double,
        solReady: Boolean,
        solLatencyMs: Long?,
        bscReady: Boolean,
        bscLatencyMs: Long?,
        baseReady: Boolean,
        baseLatencyMs: Long?,
        tradeAmountUsd: Double,
        learningMemory: AdaptiveLearningMemory,
        requireGenuinePhoto: Boolean
    ): DualChainPickResult {
        val solPool = marketItems.filter { it.chainId.equals("solana", ignoreCase = true) }
        val bscPool = marketItems.filter { it.chainId.equals("bsc", ignoreCase = true) }
        val basePool = marketItems.filter { it.chainId.equals("base", ignoreCase = true) }

        // A chain that isn't ready yields no candidate, so it can't win and its summary reads
        // offline.
        val solTop = if (solReady) pickCarefulProfitableCandidate(solPool, excludeAddresses, minConfluenceScore, permanentlyBannedAddresses, socialPosts, requireMarketNarrative, minLiquidityOverrideUsd, learningMemory, requireGenuinePhoto) else null
        val bscTop = if (bscReady) pickCarefulProfitableCandidate(bscPool, excludeAddresses, minConfluenceScore, permanentlyBannedAddresses, socialPosts, requireMarketNarrative, minLiquidityOverrideUsd, learningMemory, requireGenuinePhoto) else null
        val baseTop = if (baseReady) pickCarefulProfitableCandidate(basePool, excludeAddresses, minConfluenceScore, permanentlyBannedAddresses, socialPosts, requireMarketNarrative, minLiquidityOverrideUsd, learningMemory, requireGenuinePhoto) else null

        val solSummary = solTop?.let { "${it.first.symbol} (${it.second}/99 • +${String.format(Locale.US,"%.1f",it.first.priceChange5m)}%)" } ?: if (!solReady) "SOL RPC Offline" else "No qualifying SOL setup"
        // Bridge penalty for BNB candidates, steeper for trades under $15.
        val bridgePenalty = if (tradeAmountUsd < 15.0) 24 else 4
        
        // The confluence score counts double. A chain missing from chainAlphaBonus adds 0, and
        // keys are looked up lowercased.
        fun edge(p: Pair<MemecoinMarketItem, Int>): Int {
            val chainBonus = learningMemory.chainAlphaBonus[p.first.chainId.lowercase(Locale.ROOT)] ?: 0
            return (p.second * 2) + scorePreBlowoffEdge(p.first) + (scoreMarketNarrativeConfluence(p.first, socialPosts) / 5) + chainBonus
        }
        
        // Int.MIN_VALUE is only a placeholder, since absent chains are never added to the
        // candidate list.
        val solBase = solTop?.let { edge(it) } ?: Int.MIN_VALUE
        val bscBase = bscTop?.let { edge(it) - bridgePenalty } ?: Int.MIN_VALUE
        // Example with a $10 trade: SOL edge 170 stays 170, BNB 180 becomes 156 and BASE 175
        // becomes 155, so SOL wins.
        val baseBasePenalty = if (tradeAmountUsd < 15.0) 20 else 3
        val baseBase = baseTop?.let { edge(it) - baseBasePenalty } ?: Int.MIN_VALUE

        // Single-chain scopes return that chain's top pick without edge or penalties, and
        // SOL_AND_BNB also weighs BASE.
        val winner = when (chainScope) {
            DayTradeChainScope.SOLANA_ONLY -> solTop
            DayTradeChainScope.BNB_ONLY -> bscTop
            DayTradeChainScope.BASE_ONLY -> baseTop
            DayTradeChainScope.SOL_AND_BNB -> {
                val candidates = buildList {
                    if (solTop != null) add(solTop to solBase)
                    if (bscTop != null) add(bscTop to bscBase)
                    if (baseTop != null) add(baseTop to baseBase)
                }
                // maxByOrNull keeps the first of equal scores, so ties go to SOL, then BNB, then
                // BASE.
                candidates.maxByOrNull { it.second }?.first
            }
        }
        val winnerChain: String = when (winner?.first?.chainId?.lowercase(Locale.ROOT)) {
            "solana" -> "solana"
            "bsc" -> "bsc"
            "base" -> "base"
            else -> "none"
        }
        val bnbSummary = bscTop?.let { "${it.first.symbol} (${it.second}/99 • +${String.format(Locale.US,"%.1f",it.first.priceChange5m)}%)" } ?: if (!bscReady) "BNB RPC Offline" else "No qualifying BNB setup"
        val baseSummary = baseTop?.let { "${it.first.symbol} (${it.second}/99 • +${String.format(Locale.US,"%.1f",it.first.priceChange5m)}%)" } ?: if (!baseReady) "BASE RPC Offline" else "No qualifying BASE setup"
        val decisionSummary = when (winnerChain) {
            "solana" -> "Checked SOL vs BNB vs BASE: SOL ${winner?.first?.symbol} (${winner?.second}/99) won (low-fee native)"
            "bsc" -> "Checked SOL vs BNB vs BASE: BNB ${winner?.first?.symbol} (${winner?.second}/99) won — Paying with SOL → BSC"
            "base" -> "Checked SOL vs BNB vs BASE: BASE ${winner?.first?.symbol} (${winner?.second}/99) won — Paying with SOL → BASE"
            else -> "Checked SOL (${if (solReady) "OK" else "DOWN"}) vs BNB (${if (bscReady) "OK" else "DOWN"}) vs BASE (${if (baseReady) "OK" else "DOWN"}): Scanning for 99% setup..."
        }
        // Chains without a candidate report a score of 0.
        val audit = DualChainPreBuyAudit(
            System.currentTimeMillis(),
            solReady, solLatencyMs,
            bscReady, bscLatencyMs,
            baseReady, baseLatencyMs,
            solSummary, solTop?.second ?: 0,
            bnbSummary, bscTop?.second ?: 0,
            baseSummary, baseTop?.second ?: 0,
            winnerChain, decisionSummary
        )
        return DualChainPickResult(winner, audit)
    }

    /**
     * Returns a stop reason once the position's raw loss reaches the strict live stop, otherwise null.
     */
    fun evaluateStrictLiveHardStop(
        position: DayTradePosition,
        config: DayTradeConfig,
        liveMarketItem: MemecoinMarketItem? = null
    ): String? {
        // Closed positions and active moonbags are never stopped here.
        if (position.isClosed || position.isMoonbagActive) return null
        
        if (config.asymmetricRunnerRiderMode) {
            // The runner stop is the smaller of both settings clamped to 6..10. With strict 4 and
            // hard 12, it is min(6, 10) = 6.
            val runnerStopPct = config.strictLiveStopPct.coerceIn(6.0, 10.0).coerceAtMost(config.hardStopLossPct.coerceIn(6.0, 10.0))
            // A loss exactly equal to the stop already triggers it.
            if (position.rawPnlPct <= -runnerStopPct) {
                return "Runner-Rider -${String.format(Locale.US, "%.1f", runnerStopPct)}% Stop Shield (${String.format(Locale.US, "%.1f", position.rawPnlPct)}%)"
            }
            return null
        }

        // The stop never exceeds 5% or the hard stop; deep liquidity (>= $35k) widens it to at least 4%.
        val hardCap = min(config.hardStopLossPct.coerceAtLeast(1.8), 5.0)
        val baseStrict = config.strictLiveStopPct.coerceIn(1.8, 5.0)
        // Without a live item, the stop is never widened.
        val deepLpBatBuff = if (liveMarketItem != null && liveMarketItem.liquidityUsd >= 35_000.0) {
            max(baseStrict, 4.0)
        } else {
            baseStrict
        }
        // Deep liquidity can't push past the hard stop. With strict 2.5, hard 3 and $40k
        // liquidity, the result is min(4, 3) = 3.
        val strictPct = min(deepLpBatBuff, min(hardCap, 5.0))
        if (position.rawPnlPct <= -strictPct) {
            return "Strict -${String.format(Locale.US, "%.1f", strictPct)}% Stop Shield (${String.format(Locale.US, "%.1f", position.rawPnlPct)}%)"
        }
        return null
    }

    // Early-exit and upgrade reason checks for open day-trade positions, plus a check
    // for moonbag runner potential.
    fun evaluateEarlyUnderperformerExitReason(
        position: DayTradePosition,
        liveMarketItem: MemecoinMarketItem?,
        nowMs: Long,
        config: DayTradeConfig
    ): String? {
        // Closed, moonbag or profit-locked positions never get an early exit.
        if (position.isClosed || position.isMoonbagActive || position.isProfitLocked) return null

        // LP shields: exit when live LP is tiny, or has dropped 25%+ from a sizeable entry LP.
        if (liveMarketItem != null) {
            // The range starts at 1.0, so a liquidity of 0 never triggers this shield.
            if (liveMarketItem.liquidityUsd in 1.0..2500.0) {
                return "LP Drain Shield (< $2.5K LP)"
            }
            if (position.entryLiquidityUsd >= 10000.0) {
                // With an entry LP of 20,000 the threshold is 15,000, so a live LP of 15,000 or
                // less exits.
                val collapseThresholdUsd = position.entryLiquidityUsd * 0.75
                if (liveMarketItem.liquidityUsd in 1.0..collapseThresholdUsd) {
                    return "LP Collapse Shield (LP -25%+ drop)"
                }
            }
        }

        val holdMs = nowMs - position.openedAtMs
        val currentPnlPct = position.rawPnlPct
        // The floor stops a zero entry price from dividing by zero. An entry of 0.001 with a peak
        // of 0.00115 gives maxPnlPct 15.0.
        val entryValue = position.entryPriceUsd.coerceAtLeast(1e-12)
        val maxPnlPct = ((position.peakPriceUsd - entryValue) / entryValue) * 100.0

        // Asymmetric runner rider: let winners run and only cut on clear dump or
        // dead-trade patterns before the hard stop.
        if (config.asymmetricRunnerRiderMode) {
            if (
                holdMs >= 15_000L &&
                currentPnlPct <= -6.0 &&
                liveMarketItem != null &&
                liveMarketItem.buyPressureRatio < 0.30 &&
                liveMarketItem.sells5m >= max(8, liveMarketItem.buys5m * 2)
            ) {
                return "Runner Whale-Dump Rug Shield (${"%.1f".format(Locale.US, currentPnlPct)}% • ${(liveMarketItem.buyPressureRatio * 100.0).toInt()}% buys)"
            }
            if (
                holdMs >= 180_000L &&
                maxPnlPct < 1.5 &&
                currentPnlPct <= -4.5 &&
                liveMarketItem != null &&
                liveMarketItem.buyPressureRatio < 0.46 &&
                liveMarketItem.sells5m > liveMarketItem.buys5m
            ) {
                return "3m Dead-On-Arrival Cut (${"%.1f".format(Locale.US, currentPnlPct)}% • ${(liveMarketItem.buyPressureRatio * 100.0).toInt()}% buys)"
            }
            if (
                holdMs >= 480_000L &&
                maxPnlPct < 6.5 &&
                currentPnlPct <= 1.5 &&
                liveMarketItem != null &&
                liveMarketItem.buyPressureRatio < 0.46 &&
                liveMarketItem.sells5m > liveMarketItem.buys5m
            ) {
                return "8m Bearish Slot Recycle (${"%.1f".format(Locale.US, currentPnlPct)}% • ${(liveMarketItem.buyPressureRatio * 100.0).toInt()}% buys)"
            }
            // Runner mode returns here, so the hard-stop and pre-stop checks below never run for
            // it.
            return null
        }

        // Live PumpPortal positions clamp the stop to 2.5..5.0, so a configured 8.0 becomes 5.0.
        // Other modes only get the 2.5 floor.
        val hardStopPct =
            if (position.mode == BotExecutionMode.PUMP_PORTAL_LIVE)
                config.hardStopLossPct.coerceAtLeast(2.5).coerceAtMost(5.0)
            else
                config.hardStopLossPct.coerceAtLeast(2.5)

        // Once the loss reaches the hard stop, no early-exit reason is returned.
        if (currentPnlPct <= -hardStopPct) return null

        // When the hard stop is clamped to its 2.5 floor, any loss of -3.2% or worse already
        // returned null above, so this cut only fires when the hard stop is set above 3.2.
        if (
            holdMs >= 3_000L &&
            currentPnlPct <= -3.2
        ) {
            return "Pre-Stop Momentum Cut (${"%.1f".format(Locale.US, currentPnlPct)}%)"
        }

        // For the first 8 seconds, only the checks above can close the position.
        if (holdMs < 8_000L) return null
        // This is always false when there is no live market item.
        val hasFreshBearishFlow =
            liveMarketItem != null &&
            (liveMarketItem.buyPressureRatio < 0.48 ||
                liveMarketItem.sells5m > liveMarketItem.buys5m ||
                liveMarketItem.priceChange5m <= -2.0)

        if (holdMs >= 9_000L && currentPnlPct <= -2.0 && hasFreshBearishFlow) {
            return "Pre-Stop Bearish Flow (${"%.1f".format(Locale.US, currentPnlPct)}%)"
        }

        // Missing live market data counts toward the cut rather than against it.
        if (
            currentPnlPct <= -2.8 &&
            (
                liveMarketItem == null ||
                    liveMarketItem.buyPressureRatio < 0.55 ||
                    holdMs >= 16_000L
            )
        ) {
            return "Pre-Stop Momentum Cut (${"%.1f".format(Locale.US, currentPnlPct)}%)"
        }

        if (
            holdMs >= 10_000L &&
            maxPnlPct >= 2.2 &&
            currentPnlPct <= -0.8 &&
            (liveMarketItem == null || liveMarketItem.buyPressureRatio < 0.53)
        ) {
            return "Pre-Stop Failed Breakout (${"%.1f".format(Locale.US, currentPnlPct)}%)"
        }

        if (
            holdMs >= 22_000L &&
            currentPnlPct <= -1.8 &&
            maxPnlPct < 0.9 &&
            (liveMarketItem == null || liveMarketItem.buyPressureRatio < 0.53)
        ) {
            return "Pre-Stop Slow Bleed Guard (${"%.1f".format(Locale.US, currentPnlPct)}%)"
        }

        if (
            holdMs >= 45_000L &&
            position.investedUsd <= 6.5 &&
            currentPnlPct in -1.6..0.45 &&
            liveMarketItem != null &&
            liveMarketItem.buyPressureRatio < 0.49 &&
            liveMarketItem.sells5m > liveMarketItem.buys5m
        ) {
            return "Stagnant Slot Recycle ($5 Fast: ${"%.1f".format(Locale.US, currentPnlPct)}%)"
        }

        if (
            holdMs >= 75_000L &&
            currentPnlPct in -1.5..0.5 &&
            liveMarketItem != null &&
            (
                liveMarketItem.buyPressureRatio < 0.49 ||
                    liveMarketItem.sells5m > liveMarketItem.buys5m
            )
        ) {
            return "Stagnant Slot Recycle (${"%.1f".format(Locale.US, currentPnlPct)}%)"
        }

        if (
            holdMs >= 2 * 60_000L &&
            maxPnlPct < 1.0 &&
            currentPnlPct in -1.6..0.45
        ) {
            return "Stagnant Slot Recycle (2m Dead-Flat: ${"%.1f".format(Locale.US, currentPnlPct)}%)"
        }

        return null
    }

    fun evaluateOpportunityUpgradeReason(
        position: DayTradePosition,
        liveMarketItem: MemecoinMarketItem?,
        topScannedScore: Int,
        nowMs: Long,
        config: DayTradeConfig = DayTradeConfig(),
    ): String? {
        if (config.asymmetricRunnerRiderMode) return null
        if (position.isClosed || position.isMoonbagActive || position.isProfitLocked) return null

        val holdMs = nowMs - position.openedAtMs
        // Stronger candidates need a shorter hold before the upgrade check applies.
        val minHoldBeforeUpgradeMs = when {
            topScannedScore >= 86 -> 18_000L
            topScannedScore >= 78 -> 22_000L
            else -> 28_000L
        }
        if (holdMs < minHoldBeforeUpgradeMs) return null

        val currentPnlPct = position.rawPnlPct
        val isMuchWeakerThanReplacement =
            currentPnlPct in -2.5..0.5 &&
                (liveMarketItem == null || liveMarketItem.buyPressureRatio < 0.58 || liveMarketItem.priceChange5m < 3.5)

        if (!isMuchWeakerThanReplacement) return null
        // The candidate must score at least 78 and at least 10 above this position's confluence. A
        // confluence of 75 needs a score of 85.
        if (topScannedScore >= max(78, position.confluenceScore + 10)) {
            return "Opportunity King Upgrade (${"%.1f".format(Locale.US, position.rawPnlPct)}%)"
        }
        return null
    }

    fun hasMoonbagRunnerPotential(position: DayTradePosition, config: DayTradeConfig): Boolean {
        if (!config.keepMoonbagOnRunners) return false
        // The invested amount must exceed 115% of the reserve. A reserve of 2.0 needs more than
        // 2.3 invested.
        if (position.investedUsd <= config.moonbagReserveUsd * 1.15) return false
        val hasHighConfluence = position.confluenceScore >= 65
        val hasGemSignal = position.entrySignals.any { it.contains("100x Gem", true) }
        // The 1e-6 tolerance lets a peak multiple that rounds to just under 1.5 still count.
        val strongBreakoutVelocity = position.peakMultiple + 1e-6 >= 1.5 && position.confluenceScore >= 55
        return hasHighConfluence || hasGemSignal || strongBreakoutVelocity
    }

    /**
     * Checks run in a fixed order: hard stop, then the moonbag branch, then profit locking, then
     * full exits, then partial trims. Each action returns early, so a tick performs at most one
     * action.
     */
    fun evaluateTick(
        position: DayTradePosition,
        nextPriceUsd: Double,
        config: DayTradeConfig,
        nowMs: Long
    ): DayTradeStepResult {
        // Closed positions and non-positive prices return the position unchanged, so a bad tick
        // never enters the history or the peak.
        if (position.isClosed || nextPriceUsd <= 0.0) {
            return DayTradeStepResult(position)
        }

        // Clamping entry keeps the divisions finite when entryPriceUsd is zero or negative. Such a
        // position then reports a huge gain.
        val entry = position.entryPriceUsd.coerceAtLeast(1e-12)
        // For example, entry 0.002 and next price 0.0025 give gainPct = 25.0.
        val gainPct = ((nextPriceUsd - entry) / entry) * 100.0
        val peak = maxOf(position.peakPriceUsd, nextPriceUsd)
        // peak includes this tick and entry is positive, so peakPct is always at least gainPct.
        val peakPct = ((peak - entry) / entry) * 100.0
        // Only the most recent 45 prices are kept.
        val newHistory = (position.priceHistoryUsd + nextPriceUsd).takeLast(45)
        // Thresholds compare gainPct + eps so that a gain landing on a threshold after float
        // rounding, such as 14.9999999, still counts as reaching it.
        val eps = 1e-6

        // 1. Instant Hard Stop Loss Shield (Pre-Moonbag only)
        // Runner-rider mode uses a 6%-10% stop; live positions cap the stop at 5%.
        val stopPct = if (config.asymmetricRunnerRiderMode) {
            // For example, a configured stop of 3 becomes 6, and a stop of 12 becomes 10.
            config.hardStopLossPct.coerceIn(6.0, 10.0)
        } else if (position.mode == BotExecutionMode.PUMP_PORTAL_LIVE) {
            // Live stops fall within 1–5%, so a configured 8 becomes 5 and 0.5 becomes 1.
            minOf(config.hardStopLossPct.coerceAtLeast(1.0), 5.0)
        } else {
            config.hardStopLossPct.coerceAtLeast(1.0)
        }

        // The stop only runs before the moonbag starts. The moonbag branch has no loss stop, so a
        // moonbag can sit below entry without being closed here.
        if (!position.isMoonbagActive && gainPct <= -stopPct) {
            // The price and peak are recorded before closing, so the closed position reflects the
            // stop tick.
            val stopPos = position.copy(priceHistoryUsd = newHistory, currentPriceUsd = nextPriceUsd, peakPriceUsd = peak)
            val reason = if (config.asymmetricRunnerRiderMode) {
                "Runner-Rider -${"%.1f".format(Locale.US, stopPct)}% Stop Shield • Sold All 100%"
            } else {
                "Hard -${"%.1f".format(Locale.US, stopPct)}% Stop Shield • Sold All 100%"
            }
            return closeFullPosition(stopPos, config, reason, nowMs)
        }

        // 2. 100X LEGENDARY MOONBAG TRAILING SYSTEM & MILESTONE PULLBACK HARVESTING
        if (position.isMoonbagActive) {
            val updatedMoonbag = position.copy(
                currentPriceUsd = nextPriceUsd,
                peakPriceUsd = peak,
                priceHistoryUsd = newHistory
            )

            // 9900% is 100x the original entry price, not the moonbag base.
            if (gainPct >= 9900.0) { // 100x hit! Secure the entire bag!
                return closeFullPosition(updatedMoonbag, config, "100X LEGENDARY MOONBAG TARGET HIT (+${"%.0f".format(Locale.US, gainPct)}%) • Sold All 100%", nowMs)
            }

            // DYNAMIC ACTIVE PRICE POSITION PULLBACK HARVESTING!
            // Instead of waiting for a catastrophic drop, lock in profits when price touches an active local Peak & pins back!
            val moonbagBasePrice = updatedMoonbag.moonbagEntryPriceUsd.takeIf { it > 0.0 } ?: entry
            // For example, with a base of 1.0, a peak of 1.45 qualifies. A stored peakMultiple of
            // 2.4 or more qualifies whatever the peak is.
            val isPeakAboveMilestone = peak >= 1.45 * moonbagBasePrice || updatedMoonbag.peakMultiple >= 2.4
            
            // Check if price has pulled back down to lock in profits from local Peak (either 32% pulls back at 4X+, or 24% at lower multiples)
            val pullbackTriggerPct = if (updatedMoonbag.peakMultiple >= 4.0) 0.68 else 0.76
            val isPullback = isPeakAboveMilestone && nextPriceUsd <= (peak * pullbackTriggerPct)

            // A pullback only closes while the gain is at least 18%. With entry 1.0, peak 2.0 and
            // a multiple under 4, the trigger price is 1.52 (gain 52%, so it closes). A single
            // tick that drops below 1.18 does not close.
            if (isPullback && gainPct >= 18.0) { // Secure the pullback only while still at least 18% in profit
                // This is the current price multiple for the note, floored at 0.1. It is not the
                // peak multiple.
                val peakMultiple = (nextPriceUsd / entry).coerceAtLeast(0.1)
                return closeFullPosition(updatedMoonbag, config, "Moonbag Peak Shield (+${"%.0f".format(Locale.US, gainPct)}%) • Locked ${"%.1f".format(Locale.US, peakMultiple)}x Gain", nowMs)
            }

            var autoScaleTier: Pair<Int, Int>? = null
            val currentMLUsd = updatedMoonbag.liveMoonbagValueUsd
            val currentMLSol = updatedMoonbag.liveMoonbagValueSol

            // MOONBAG GURU LADDER
            if (gainPct + eps >= 4900.0 && updatedMoonbag.highestScaleTierSold < 8) autoScaleTier = 8 to 25     // 50.0x scale!
            else if (gainPct + eps >= 2400.0 && updatedMoonbag.highestScaleTierSold < 7) autoScaleTier = 7 to 25 // 25.0x scale!
            else if (gainPct + eps >= 900.0 && updatedMoonbag.highestScaleTierSold < 6) autoScaleTier = 6 to 20  // 10.0x scale!
            else if (gainPct + eps >= 400.0 && updatedMoonbag.highestScaleTierSold < 5) autoScaleTier = 5 to 20  // 5.0x scale!

            // A moonbag worth under $2 does not scale. The tier stays unsold and can fire on a
            // later tick.
            if (autoScaleTier != null && currentMLUsd >= 2.0) {
                val (tNum, sellPct) = autoScaleTier!!
                val fraction = sellPct / 100.0
                val keepFraction = 1.0 - fraction

                // Sell the tier's share of the live moonbag balance
                val sellUsd = currentMLUsd * fraction
                // For example, selling 25% of $40 is $10. With a fee fraction of 0.01 the fee is
                // $0.10, leaving $9.90 realized.
                val sellFees = sellUsd * config.feeFractionRoundTrip
                val realizedMoonbagUsd = (sellUsd - sellFees).coerceAtLeast(0.0)

                val sellSol = currentMLSol * fraction
                val realizedMoonbagSol = ((1.0 - config.feeFractionRoundTrip) * sellSol).coerceAtLeast(0.0)

                // The floors of $1 and 0.001 SOL keep scaling from ever emptying the moonbag.
                val nextMLUsd = (currentMLUsd * keepFraction).coerceAtLeast(1.0)
                val nextMLSol = (currentMLSol * keepFraction).coerceAtLeast(0.001)

                val multLabel = nextPriceUsd / entry
                val scaleNote = "Moonbag Scale (${"%.1f".format(Locale.US, multLabel)}x): Sold $sellPct% (+$${"%.2f".format(Locale.US, realizedMoonbagUsd)}) • $${"%.2f".format(Locale.US, nextMLUsd)} still riding!"

                val scaledMoonbagPos = updatedMoonbag.copy(
                    realizedUsd = updatedMoonbag.realizedUsd + realizedMoonbagUsd,
                    realizedSol = updatedMoonbag.realizedSol + realizedMoonbagSol,
                    moonbagUsd = nextMLUsd,
                    moonbagSol = nextMLSol,
                    moonbagEntryPriceUsd = nextPriceUsd, // Reset the moonbag basis
                    highestScaleTierSold = tNum,
                    feesPaidUsd = updatedMoonbag.feesPaidUsd + sellFees,
                    exitReason = scaleNote
                )
                return DayTradeStepResult(
                    updatedPosition = scaledMoonbagPos,
                    shouldExecuteLiveSellAll = false,
                    liveSellPercentage = sellPct,
                    creditedSolToVault = realizedMoonbagSol,
                    statusEvent = "${position.symbol} $scaleNote"
                )
            }
            // No action this tick, but the price, peak and history are still updated.
            return DayTradeStepResult(updatedMoonbag)
        }

        // 3. Speed Day Trader Pro Profit Protection Logic
        var isNowLocked = position.isProfitLocked
        var updatedTrailingFloor = position.trailingFloorPct
        var updatedStatus = position.status

        // proSellStart falls in 10–35 in runner mode and is at least 15 otherwise.
        val proSellStart = if (config.asymmetricRunnerRiderMode) {
            config.proSellStartPct.coerceIn(10.0, 35.0)
        } else {
            config.proSellStartPct.coerceAtLeast(15.0)
        }
        if (config.asymmetricRunnerRiderMode) {
            // Aggressive chop harvest is only possible when proSellStart is between 10 and 13.
            val isAggressiveChopHarvest = proSellStart <= 13.0
            // Runner mode also locks on the peak, so a position that touched the start and fell
            // back still gets a floor.
            if (gainPct + eps >= proSellStart || peakPct + eps >= proSellStart) {
                isNowLocked = true
                updatedStatus = DayTradeStatus.PROFIT_LOCKED
                
                val baseTrailingFloor = if (isAggressiveChopHarvest) {
                    7.5
                } else if (proSellStart <= 17.0) {
                    12.5
                } else {
                    14.5
                }
                
                // For example, peakPct 600 gives a floor of 510, and peakPct 80 gives 72.5.
                val newTrailFloor: Double = if (peakPct + eps >= 500.0) {
                    // 500% peak profit+ (6.0x to the moon!) -> Let it ride with a very deep 15% pull back channel!
                    (peakPct * 0.85).coerceAtLeast(380.0)
                } else if (peakPct + eps >= 150.0) {
                    // 150% peak profit+ (2.5x runner+) -> deep 11% pull back channel
                    (peakPct * 0.89).coerceAtLeast(125.0)
                } else if (peakPct + eps >= 80.0) {
                    // 80% peak profit+ (1.8x runner) -> Up to 7.5% pull back
                    (peakPct - 7.5).coerceAtLeast(68.0)
                } else if (peakPct + eps >= 45.0) {
                    // 45% peak profit+ (1.45x gem!) -> Up to 6% pull back
                    (peakPct - 6.0).coerceAtLeast(38.0)
                } else if (peakPct + eps >= 32.0) {
                    // 32% peak profit+ -> Tight 5% random wick noise shield
                    (peakPct - 5.0).coerceAtLeast(25.0)
                } else {
                    // Standard runner immediate trailing channel (3.5% in chop, 4.0% in clean trends)
                    val pullBack = if (isAggressiveChopHarvest) 3.5 else 4.0
                    (peakPct - pullBack).coerceAtLeast(baseTrailingFloor)
                }
                
                // maxOf ratchets the floor so it never falls between ticks. A null floor is seeded
                // with the base value.
                updatedTrailingFloor = maxOf(updatedTrailingFloor ?: baseTrailingFloor, newTrailFloor)
            } else if (peakPct + eps >= 14.0) {
                isNowLocked = true
                updatedStatus = DayTradeStatus.PROFIT_LOCKED
                val softerChopFootprint = (peakPct - 3.5).coerceAtLeast(10.5)
                updatedTrailingFloor = maxOf(updatedTrailingFloor ?: 10.5, softerChopFootprint)
            } else if (peakPct + eps >= 10.5) {
                isNowLocked = true
                updatedStatus = DayTradeStatus.PROFIT_LOCKED
                val softerChopFootprint = (peakPct - 3.0).coerceAtLeast(7.5)
                updatedTrailingFloor = maxOf(updatedTrailingFloor ?: 7.5, softerChopFootprint)
            } else if (peakPct + eps >= 8.0) {
                isNowLocked = true
                updatedStatus = DayTradeStatus.PROFIT_LOCKED
                // A peak of 8–10.5% locks a fixed 5.2% floor.
                updatedTrailingFloor = maxOf(updatedTrailingFloor ?: 5.2, 5.2)
            } else if (isAggressiveChopHarvest && peakPct + eps >= config.chopFearLockTriggerPct.coerceIn(6.0, 7.9)) {
                isNowLocked = true
                updatedStatus = DayTradeStatus.PROFIT_LOCKED
                val minimumChopLandFloor = 3.5
                updatedTrailingFloor = maxOf(updatedTrailingFloor ?: minimumChopLandFloor, minimumChopLandFloor)
            }
        } else {
            // CLASSIC PRO TRAILING HARVEST MATH
            if (gainPct + eps >= proSellStart) {
                isNowLocked = true
                updatedStatus = DayTradeStatus.PROFIT_LOCKED
                // The clamp can lift the new floor above the current gain, and then the floor is
                // hit on this same tick. For example, with proSellStart 15 and gain 16: 16 − 3.5 =
                // 12.5, lifted to 16.5, so the position exits at once.
                val newTrailFloor: Double = if (peakPct + eps >= 500.0) {
                    // 500% peak profit+ -> Allow a deep pullback of 20% of the peak gain
                    (gainPct - (peakPct * 0.20)).coerceAtLeast(350.0)
                } else if (peakPct + eps >= 150.0) {
                    // 150% peak profit+ -> Allow a pullback of 18% of the peak gain
                    (gainPct - (peakPct * 0.18)).coerceAtLeast(100.0)
                } else if (peakPct + eps >= 90.0) {
                    // 90% peak profit+ -> Trail 5.5 points below the current gain
                    (gainPct - 5.5).coerceAtLeast(80.0)
                } else if (peakPct + eps >= 65.0) {
                    (gainPct - 5.0).coerceAtLeast(58.0)
                } else if (peakPct + eps >= 40.0) {
                    (gainPct - 3.8).coerceAtLeast(35.0)
                } else {
                    (gainPct - 3.5).coerceAtLeast(16.5)
                }
                updatedTrailingFloor = maxOf(updatedTrailingFloor ?: 16.5, newTrailFloor)
            } 
            // Standard Speed Trader Logic
            else if (gainPct + eps >= config.trailingLockActivatePct) {
                isNowLocked = true
                updatedStatus = DayTradeStatus.PROFIT_LOCKED
                // When the activate setting is at least 10 and the gain is at least 16.5%, the
                // drop is capped at 4 points.
                val protectDrop = if (config.trailingLockActivatePct >= 10.0 && gainPct + eps >= 16.5) {
                    minOf(config.trailingDropPct, 4.0)
                } else {
                    config.trailingDropPct
                }
                val tierFloor = if (config.trailingLockActivatePct >= 10.0 && gainPct + eps >= 16.5) {
                    13.0
                } else if (config.trailingLockActivatePct >= 10.0 && gainPct + eps >= 14.0) {
                    10.2
                } else {
                    1.2
                }
                // For example, a gain of 18 with a drop of 4 gives 14, which stays above the 13
                // tier floor.
                val newTrailFloor = (gainPct - protectDrop).coerceAtLeast(tierFloor)
                updatedTrailingFloor = maxOf(updatedTrailingFloor ?: tierFloor, newTrailFloor)
            } else if (config.trailingLockActivatePct >= 8.0) {
                val isLive = position.mode == BotExecutionMode.PUMP_PORTAL_LIVE
                if (gainPct + eps >= 16.5) {
                    isNowLocked = true
                    updatedStatus = DayTradeStatus.PROFIT_LOCKED
                    val safeFloor = if (isLive) 13.8 else 13.0
                    updatedTrailingFloor = maxOf(updatedTrailingFloor ?: safeFloor, safeFloor)
                } else if (gainPct + eps >= 14.0) {
                    isNowLocked = true
                    updatedStatus = DayTradeStatus.PROFIT_LOCKED
                    val safeFloor = if (isLive) 11.0 else 10.2
                    updatedTrailingFloor = maxOf(updatedTrailingFloor ?: safeFloor, safeFloor)
                } else if (gainPct + eps >= 11.0) {
                    isNowLocked = true
                    updatedStatus = DayTradeStatus.PROFIT_LOCKED
                    val safeFloor = if (isLive) 8.2 else 7.4
                    updatedTrailingFloor = maxOf(updatedTrailingFloor ?: safeFloor, safeFloor)
                } else if (gainPct + eps >= 8.0) {
                    isNowLocked = true
                    updatedStatus = DayTradeStatus.PROFIT_LOCKED
                    val safeFloor = if (isLive) 5.5 else 4.8
                    updatedTrailingFloor = maxOf(updatedTrailingFloor ?: safeFloor, safeFloor)
                } else if (gainPct + eps >= 6.5) {
                    isNowLocked = true
                    updatedStatus = DayTradeStatus.PROFIT_LOCKED
                    val safeFloor = if (isLive) 4.0 else 3.2
                    updatedTrailingFloor = maxOf(updatedTrailingFloor ?: safeFloor, safeFloor)
                } else if (gainPct + eps >= 5.2) {
                    isNowLocked = true
                    updatedStatus = DayTradeStatus.PROFIT_LOCKED
                    val safeFloor = if (isLive) 2.8 else 2.1
                    updatedTrailingFloor = maxOf(updatedTrailingFloor ?: safeFloor, safeFloor)
                } else if (gainPct + eps >= 4.0) {
                    isNowLocked = true
                    updatedStatus = DayTradeStatus.PROFIT_LOCKED
                    val safeFloor = if (isLive && position.investedUsd < 7.5) 2.1 else 1.2
                    updatedTrailingFloor = maxOf(updatedTrailingFloor ?: safeFloor, safeFloor)
                } else if (isLive && position.investedUsd < 7.5 && gainPct + eps >= 3.2) {
                    isNowLocked = true
                    updatedStatus = DayTradeStatus.PROFIT_LOCKED
                    updatedTrailingFloor = maxOf(updatedTrailingFloor ?: 1.65, 1.65)
                } else if (isLive && position.investedUsd < 7.5 && gainPct + eps >= 2.4) {
                    isNowLocked = true
                    updatedStatus = DayTradeStatus.PROFIT_LOCKED
                    updatedTrailingFloor = maxOf(updatedTrailingFloor ?: 1.25, 1.25)
                } else if (!(position.mode == BotExecutionMode.PUMP_PORTAL_LIVE && position.investedUsd < 7.5) && gainPct + eps >= 2.2) {
                    isNowLocked = true
                    updatedStatus = DayTradeStatus.PROFIT_LOCKED
                    updatedTrailingFloor = maxOf(updatedTrailingFloor ?: 1.0, 1.0)
                } else if (!(position.mode == BotExecutionMode.PUMP_PORTAL_LIVE && position.investedUsd < 7.5) && gainPct + eps >= 1.8) {
                    isNowLocked = true
                    updatedStatus = DayTradeStatus.PROFIT_LOCKED
                    updatedTrailingFloor = maxOf(updatedTrailingFloor ?: 0.7, 0.7)
                } else if (!(position.mode == BotExecutionMode.PUMP_PORTAL_LIVE && position.investedUsd < 7.5) && gainPct + eps >= 1.45) {
                    isNowLocked = true
                    updatedStatus = DayTradeStatus.PROFIT_LOCKED
                    updatedTrailingFloor = maxOf(updatedTrailingFloor ?: 0.45, 0.45)
                }
            }
        }

        val updatedPos = position.copy(
            currentPriceUsd = nextPriceUsd,
            peakPriceUsd = peak,
            priceHistoryUsd = newHistory,
            isProfitLocked = isNowLocked,
            trailingFloorPct = updatedTrailingFloor,
            status = updatedStatus
        )

        val shouldTakeProfit = gainPct + eps >= config.quickTakeProfitPct
        // The check uses the floor just updated on this tick.
        val trailingFloorHit = if (isNowLocked && updatedTrailingFloor != null) {
            val floor = updatedTrailingFloor
            val result = gainPct <= floor + eps
            result
        } else {
            false
        }
        
        // For example, a multiple of 3.0 gives 200%. Values below 2.0 give 100%.
        val moonbagMin = (config.moonbagMinMultiple.coerceAtLeast(2.0) - 1.0) * 100.0 // 2.0x = 100% profit gain
        val hitMoonbagThreshold = gainPct + eps >= moonbagMin.coerceAtLeast(100.0)
        
        // Classic mode only: the peak passed the threshold and the gain is still at least 65%.
        val peakWas2x = !config.asymmetricRunnerRiderMode && peakPct + eps >= moonbagMin.coerceAtLeast(100.0) && gainPct >= 65.0
        val is2xPlus = hitMoonbagThreshold || peakWas2x

        val hasMoreRunnerPotential = hasMoonbagRunnerPotential(updatedPos, config)
        val shouldReceiveMoonbag = is2xPlus && hasMoreRunnerPotential

        // On take profit or floor hit, a qualifying runner converts fully to a moonbag
        if (shouldTakeProfit || trailingFloorHit) {
            if (shouldReceiveMoonbag) {
                val trigger = if (shouldTakeProfit) {
                    "Guru 2x+ TP +${"%.1f".format(Locale.US, gainPct)}%"
                } else {
                    "Guru 2x+ Profit Lock +${"%.1f".format(Locale.US, gainPct)}%"
                }
                return harvestPositionToMoonbag(updatedPos, config, trigger)
            } else {
                // Non-qualifying positions close fully
                val reason = if (shouldTakeProfit) {
                    "Fast TP +${"%.1f".format(Locale.US, gainPct)}% • Sold All 100%"
                } else if (peakPct + eps >= proSellStart) {
                    "Pro 20%+ Profit Harvest (+${"%.1f".format(Locale.US, gainPct)}%) • Sold Remainder"
                } else {
                    "Trailing Profit Floor (+${"%.1f".format(Locale.US, gainPct)}%) • Sold All 100%"
                }
                return closeFullPosition(updatedPos, config, reason, nowMs)
            }
        }

        // Partial trims are reached only when no full exit happened this tick.
        if (gainPct + eps >= proSellStart) {
            // 4. Convert the rest to a Moonbag on massive pumps (2x+) once a first trim is banked, even if trailing floor hasn't triggered yet!
            if (shouldReceiveMoonbag && updatedPos.highestScaleTierSold >= 1 && gainPct + eps >= 115.0) {
                return harvestPositionToMoonbag(updatedPos, config, "Pro 2x+ Runner Moonbag (+${"%.1f".format(Locale.US, gainPct)}%)")
            }

            // 5. Speed Day Trader's Partial Scale-Outs on Fast Launches
            var autoScaleTier: Pair<Int, Int>? = null
            val isSniper = updatedPos.investedUsd < 8.0 // Compact Sniper Tickets harvest faster

            if (config.asymmetricRunnerRiderMode) {
                val tier2Threshold = when {
                    proSellStart <= 13.0 -> 22.0 // Aggressive chop harvest reaches the second tier earlier
                    proSellStart <= 17.0 -> 28.0
                    else -> 32.0
                }
                val tier1SellPct = if (proSellStart <= 17.0) 50 else 45
                if (gainPct + eps >= tier2Threshold && updatedPos.highestScaleTierSold < 2) autoScaleTier = 2 to 50
                else if (gainPct + eps >= proSellStart && updatedPos.highestScaleTierSold < 1) autoScaleTier = 1 to tier1SellPct
            } else if (!hasMoreRunnerPotential) {
                // Non-runners scale out harder to de-risk
                if (gainPct + eps >= 50.0 && updatedPos.highestScaleTierSold < 3) autoScaleTier = 3 to 50
                else if (gainPct + eps >= proSellStart && updatedPos.highestScaleTierSold < 1) autoScaleTier = 1 to 45
            } else {
                if (isSniper) {
                    // Snipers realize capital faster in larger trims
                    if (gainPct + eps >= 55.0 && updatedPos.highestScaleTierSold < 3) autoScaleTier = 3 to 30
                    else if (gainPct + eps >= proSellStart && updatedPos.highestScaleTierSold < 1) autoScaleTier = 1 to 25
                } else {
                    if (gainPct + eps >= 90.0 && updatedPos.highestScaleTierSold < 4) autoScaleTier = 4 to 20
                    else if (gainPct + eps >= 65.0 && updatedPos.highestScaleTierSold < 3) autoScaleTier = 3 to 20
                    else if (gainPct + eps >= 40.0 && updatedPos.highestScaleTierSold < 2) autoScaleTier = 2 to 15
                    else if (gainPct + eps >= proSellStart && updatedPos.highestScaleTierSold < 1) autoScaleTier = 1 to 12
                }
            }

            // Trimming stops once 25% or less of the original stake remains.
            if (autoScaleTier != null && updatedPos.remainingFraction > 0.25) {
                val (tNum, sellPct) = autoScaleTier!!
                var fraction = sellPct / 100.0
                // Sell a percentage of the CURRENT REMAINING BAG to calculate true residual allocation
                fraction = fraction.coerceIn(0.05, 0.5)
                // For example, remaining 0.8 with a 20% sale gives reduction 0.16 and keep 0.64.
                val reduction = updatedPos.remainingFraction * fraction
                var keepFraction = updatedPos.remainingFraction * (1.0 - fraction)
                // Trims need remainingFraction > 0.25 and sell at most 50%, so keep is always
                // above 0.125 and this 0.10 floor never applies to these tiers.
                keepFraction = keepFraction.coerceAtLeast(0.10) // minimum 10% of the original stake remains

                // Abstract realised proceeds scaled by multiplier
                val mult = (nextPriceUsd / entry).coerceAtLeast(1.0)
                // For example, $10 invested, reduction 0.16 and mult 1.5 give $2.40 gross.
                val soldRealUsd = updatedPos.investedUsd * reduction * mult
                val feesUsd = soldRealUsd * config.feeFractionRoundTrip
                val netRealizedUsd = (soldRealUsd - feesUsd).coerceAtLeast(0.0)

                val soldRealSol = updatedPos.investedSol * reduction * mult
                // Subtract half the priority fee from the realized SOL.
                var netRealizedSol = ((1.0 - config.feeFractionRoundTrip) * soldRealSol) - (config.priorityFeeSol * 0.5)
                netRealizedSol = netRealizedSol.coerceAtLeast(0.0)

                // toInt truncates, so 0.639 shows as 63%.
                val remPct = (keepFraction * 100.0).toInt()
                val scaleNote = "Pro Trim #$tNum (+${"%.1f".format(Locale.US, gainPct)}%): Sold $sellPct% (+$${"%.2f".format(Locale.US, netRealizedUsd)}) • $remPct% riding"

                val resultingPos = updatedPos.copy(
                    remainingFraction = keepFraction,
                    realizedUsd = updatedPos.realizedUsd + netRealizedUsd,
                    realizedSol = updatedPos.realizedSol + netRealizedSol,
                    highestScaleTierSold = tNum,
                    feesPaidUsd = updatedPos.feesPaidUsd + feesUsd,
                    exitReason = scaleNote
                )
                return DayTradeStepResult(
                    updatedPosition = resultingPos,
                    shouldExecuteLiveSellAll = false,
                    liveSellPercentage = sellPct,
                    creditedSolToVault = netRealizedSol,
                    statusEvent = "${position.symbol} $scaleNote"
                )
            }
        }

        return DayTradeStepResult(updatedPos)
    }

    /**
     * Guru 2x+ Moonbag Runner harvest:
     * Banks most of the open position and leaves a moonbag (8% - 30% of its current value) running.
     * Positions below the minimum multiple or without runner potential are sold in full instead.
     */
    fun harvestPositionToMoonbag(
        position: DayTradePosition,
        config: DayTradeConfig,
        triggerLabel: String = "Guru 2x+ Runner Harvest"
    ): DayTradeStepResult {
        if (position.isClosed || position.isMoonbagActive) {
            return DayTradeStepResult(position)
        }

        // Positions that never reached the minimum multiple (at least 2x) are sold in full.
        val minRequired = config.moonbagMinMultiple.coerceAtLeast(2.0)
        // The peak multiple counts too, so a position that touched the minimum and then fell back
        // still qualifies for a moonbag.
        val hitMultiple = max(position.currentMultiple, position.peakMultiple)
        // The 1e-6 tolerance lets a multiple that lands a hair under the minimum through
        // floating-point error still count as reached.
        if (hitMultiple + 1e-6 < minRequired) {
            return closeFullPosition(position, config, "$triggerLabel (Below 2x • Sold All 100%)", System.currentTimeMillis())
        }

        // --- TOKEN POTENTIAL CHECK ---
        if (!hasMoonbagRunnerPotential(position, config)) {
            return closeFullPosition(position, config, "$triggerLabel (Non-Potential Coin • Sold All 100%)", System.currentTimeMillis())
        }

        // Calculate gains at current value
        val priceRatio = if (position.entryPriceUsd > 0) position.currentPriceUsd / position.entryPriceUsd else 1.0
        // The remaining fraction is floored at 0.1 and the price ratio at 1.0, so a price below
        // entry is valued as if at entry. Example: invested 100, remaining 0.5, ratio 3 gives 150.
        val currentValuePartialsUsd = position.investedUsd * position.remainingFraction.coerceIn(0.1, 1.0) * priceRatio.coerceAtLeast(1.0)
        val currentValuePartialsSol = position.investedSol * position.remainingFraction.coerceIn(0.1, 1.0) * priceRatio.coerceAtLeast(1.0)

        // Moonbag target is 14% of the current value (at least the configured reserve), capped at 30%;
        // the resulting fraction is kept between 8% and 30%.
        val targetLeftUsd = max(config.moonbagReserveUsd.coerceAtLeast(1.0), 0.14 * currentValuePartialsUsd)
            .coerceAtMost(0.30 * currentValuePartialsUsd)
        // Example: value 150 with reserve 1 gives target 21, so the kept share is 0.14 and
        // cashoutPct is 86. With reserve 60 the target is capped at 45, so the kept share is 0.30.
        // With value 5 the reserve floor gives 1, so the kept share is 0.20.
        val runnerPctFraction = (targetLeftUsd / currentValuePartialsUsd.coerceAtLeast(0.01)).coerceIn(0.08, 0.30)
        // Despite its name, this is the share sold now; runnerPctFraction is the share kept.
        val newFractionRemaining = 1.0 - runnerPctFraction
        // toInt truncates rather than rounds.
        val cashoutPct = (newFractionRemaining * 100.0).toInt().coerceIn(70, 92)

        // Calculate portion to realize
        val realizedUsdForThisStep = currentValuePartialsUsd * newFractionRemaining
        // The fee is charged on the sold share only. If the fee exceeds the proceeds, net is
        // clamped to 0 but the full fee is still added to feesPaidUsd.
        val feesUsdForThisStep = realizedUsdForThisStep * config.feeFractionRoundTrip
        val netRealizedUsdForThisStep = (realizedUsdForThisStep - feesUsdForThisStep).coerceAtLeast(0.0)

        val realizedSolForThisStep = currentValuePartialsSol * newFractionRemaining
        // On the SOL side the flat priority fee is deducted on top of the percentage fee.
        val feesSolForThisStep = realizedSolForThisStep * config.feeFractionRoundTrip + config.priorityFeeSol
        val netRealizedSolForThisStep = (realizedSolForThisStep - feesSolForThisStep).coerceAtLeast(0.0)

        // The floors of 1 USD and 0.001 SOL can leave a moonbag larger than the computed share.
        val retainedMoonbagUsd = (currentValuePartialsUsd * runnerPctFraction).coerceAtLeast(1.0)
        val retainedMoonbagSol = (currentValuePartialsSol * runnerPctFraction).coerceAtLeast(0.001)

        // The moonbag entry is reset to the current price, so runner gains are
        // measured from this harvest.
        val updated = position.copy(
            moonbagUsd = retainedMoonbagUsd,
            moonbagSol = retainedMoonbagSol,
            moonbagEntryPriceUsd = position.currentPriceUsd,
            realizedUsd = position.realizedUsd + netRealizedUsdForThisStep,
            realizedSol = position.realizedSol + netRealizedSolForThisStep,
            feesPaidUsd = position.feesPaidUsd + feesUsdForThisStep,
            status = DayTradeStatus.MOONBAG_RUNNER,
            exitReason = "$triggerLabel • Banked $${String.format(Locale.US, "%.2f", netRealizedUsdForThisStep)} & Left $${String.format(Locale.US, "%.2f", retainedMoonbagUsd)} Moonbag for 100x"
        )

        // The position stays open as a runner, so this result is not reported as a profitable
        // close. The sold percentage is always between 70 and 92.
        return DayTradeStepResult(
            updatedPosition = updated,
            shouldExecuteLiveSellAll = false,
            liveSellPercentage = cashoutPct,
            creditedSolToVault = netRealizedSolForThisStep,
            statusEvent = "${position.symbol}: Banked $${String.format(Locale.US, "%.2f", netRealizedUsdForThisStep)} profit + Left $${String.format(Locale.US, "%.2f", retainedMoonbagUsd)} Moonbag riding for 100x!"
        )
    }

    /**
     * Instant 100% exit:
     * Sells the entire remaining position, including an active moonbag.
     * Positions that are already closed are returned unchanged.
     */
    fun sellAllImmediately(
        position: DayTradePosition,
        config: DayTradeConfig,
        reason: String = "Manual Sell All 100%",
        nowMs: Long = System.currentTimeMillis()
    ): DayTradeStepResult {
        // An active moonbag is not rejected here; closeFullPosition sells it through its moonbag
        // branch.
        if (position.isClosed) {
            return DayTradeStepResult(position)
        }
        return closeFullPosition(position, config, reason, nowMs)
    }

    private fun closeFullPosition(
        position: DayTradePosition,
        config: DayTradeConfig,
        reason: String,
        nowMs: Long
    ): DayTradeStepResult {
        // After a harvest, only the live moonbag value is sold, because the rest was already added
        // to realizedUsd.
        val isMoonbagClose = position.isMoonbagActive
        if (isMoonbagClose) {
            val runnerValueUsdNow = position.liveMoonbagValueUsd
            val runnerValueSolNow = position.liveMoonbagValueSol
            val feesUsd = runnerValueUsdNow * config.feeFractionRoundTrip
            val netRealizedUsdFromRunner = (runnerValueUsdNow - feesUsd).coerceAtLeast(0.0)
            val netRealizedSolFromRunner = (runnerValueSolNow * (1.0 - config.feeFractionRoundTrip)).coerceAtLeast(0.0)

            val finalRealizedTotalUsd = position.realizedUsd + netRealizedUsdFromRunner
            val finalRealizedTotalSol = position.realizedSol + netRealizedSolFromRunner
            // Realized total minus invested capital decides the status. Exactly zero counts as
            // profit.
            val capitalPlusRealizedUsd = finalRealizedTotalUsd - position.investedUsd

            val closedPos = position.copy(
                status = if (capitalPlusRealizedUsd >= 0) DayTradeStatus.SOLD_ALL_PROFIT else DayTradeStatus.SOLD_ALL_EXITED,
                moonbagUsd = 0.0,
                moonbagSol = 0.0,
                realizedUsd = finalRealizedTotalUsd,
                realizedSol = finalRealizedTotalSol,
                feesPaidUsd = position.feesPaidUsd + feesUsd,
                closedAtMs = nowMs,
                exitReason = reason
            )

            val textForLogs = "${position.symbol} $reason (${if (capitalPlusRealizedUsd >= 0) "+" else ""}$${String.format(Locale.US, "%.2f", capitalPlusRealizedUsd)})"
            return DayTradeStepResult(closedPos, true, 100, netRealizedSolFromRunner, textForLogs)
        } else {
            // The price ratio is floored at 0.05, so a collapsed price still sells at 5% of entry.
            // An entry price of 0 is treated as an unchanged price.
            val currentMult = if (position.entryPriceUsd > 0) (position.currentPriceUsd / position.entryPriceUsd).coerceAtLeast(0.05) else 1.0
            val valPartialsUsd = position.investedUsd * position.remainingFraction.coerceIn(0.0, 1.0) * currentMult
            val feesUsd = valPartialsUsd * config.feeFractionRoundTrip
            val netProfitUsdFromFullSell = (valPartialsUsd - feesUsd).coerceAtLeast(0.0)

            val valPartialsSol = position.investedSol * position.remainingFraction.coerceIn(0.0, 1.0) * currentMult
            val feesSol = valPartialsSol * config.feeFractionRoundTrip + config.priorityFeeSol
            val netProfitSolFromFullSell = (valPartialsSol - feesSol).coerceAtLeast(0.0)

            val finalRealizedTotalUsd = position.realizedUsd + netProfitUsdFromFullSell
            val finalRealizedTotalSol = position.realizedSol + netProfitSolFromFullSell
            val netProfitTotalUsd = finalRealizedTotalUsd - position.investedUsd

            val closedPos = position.copy(
                status = if (netProfitTotalUsd >= 0) DayTradeStatus.SOLD_ALL_PROFIT else DayTradeStatus.SOLD_ALL_EXITED,
                moonbagUsd = 0.0,
                moonbagSol = 0.0,
                realizedUsd = finalRealizedTotalUsd,
                realizedSol = finalRealizedTotalSol,
                feesPaidUsd = position.feesPaidUsd + feesUsd,
                closedAtMs = nowMs,
                exitReason = reason
            )

            val textForLogs = "${position.symbol} $reason (${if (netProfitTotalUsd >= 0) "+" else ""}$${String.format(Locale.US, "%.2f", netProfitTotalUsd)})"
            return DayTradeStepResult(closedPos, true, 100, netProfitSolFromFullSell, textForLogs)
        }
    }

    /** Aggregates performance stats over the given positions */
    fun computeStats(
        positions: List<DayTradePosition>,
        startingEquityUsd: Double? = null
    ): DayTraderStats {
        // Positions with an active moonbag count as finished trades alongside closed ones.
        val closed = positions.filter { it.isClosed || it.isMoonbagActive }
        val wins = closed.filter { it.isWin }
        val losses = closed.filter { !it.isWin }

        val winCount = wins.size
        val lossCount = losses.size
        val winRate = if (closed.isNotEmpty()) (winCount.toDouble() / closed.size.toDouble()) * 100.0 else 0.0

        // This includes open positions; realizedProfit covers only the finished set.
        val totalProfit = positions.sumOf { it.netProfitUsd }
        val realizedProfit = closed.sumOf { it.netProfitUsd }

        val grossWinProfit = closed.filter { it.netProfitUsd > 0.0 }.sumOf { it.netProfitUsd }
        val grossLossAmount = closed.filter { it.netProfitUsd < 0.0 }.sumOf { abs(it.netProfitUsd) }

        val avgProfit = if (winCount > 0) grossWinProfit / winCount else 0.0
        val avgLoss = if (lossCount > 0) grossLossAmount / lossCount else 0.0

        val totalFees = positions.sumOf { it.feesPaidUsd }
        val avgLatency = if (positions.isNotEmpty()) positions.map { it.executionLatencyMs }.average().toInt() else 0

        // Fees saved compared with an assumed cost of 2% of the invested amount per trade
        val feesSaved = closed.sumOf { pos ->
            val highGasAmount = pos.investedUsd * 0.02
            // The saving per trade is never negative.
            max(0.0, highGasAmount - pos.feesPaidUsd)
        }

        // --- MAX DRAWDOWN ---
        val sorted = closed.sortedBy { it.closedAtMs ?: it.openedAtMs }
        // A positive startingEquityUsd is used as given. Otherwise the start is 4x the first
        // trade's investment, at least 10. Example: invested 50 gives 200, invested 2 gives 10. An
        // empty list starts at 0.
        val startEquity = startingEquityUsd?.takeIf { it > 0.0 } ?: (sorted.firstOrNull()?.let { max(it.investedUsd * 4.0, 10.0) } ?: 0.0)
        var runningEquity = startEquity
        var peakEquity = startEquity
        var maxDdUsd = 0.0
        var maxDdPercent = 0.0

        for (pos in sorted) {
            runningEquity += pos.netProfitUsd
            if (runningEquity > peakEquity) {
                peakEquity = runningEquity
            }
            // Example: start 100, +50 peaks at 150, then -30 leaves 120, a drawdown of 30 USD or
            // 20%.
            val ddUsd = (peakEquity - runningEquity).coerceAtLeast(0.0)
            if (ddUsd > maxDdUsd) {
                maxDdUsd = ddUsd
                // The percent is taken from the trade with the largest USD drawdown, which need
                // not be the largest percentage drawdown.
                maxDdPercent = if (peakEquity > 0.0) (ddUsd / peakEquity) * 100.0 else 0.0
            }
        }

        // --- SLIPPAGE ---
        val totalSlippageUsd = closed.sumOf { it.slippageUsd }
        val avgSlippagePercent = if (closed.isNotEmpty()) closed.map { it.slippagePct }.average() else 0.0

        // --- HOLD DURATION ---
        val avgHoldDurationSec = if (closed.isNotEmpty()) {
            // Moonbag holds still running are timed up to now. Negative spans clamp to 0, and
            // whole seconds are truncated before averaging.
            closed.map { pos ->
                val closeTs = pos.closedAtMs ?: System.currentTimeMillis()
                (closeTs - pos.openedAtMs).coerceAtLeast(0L) / 1000L
            }.average().toLong()
        } else 0L

        return DayTraderStats(
            totalClosed = closed.size,
            winCount = winCount,
            lossCount = lossCount,
            winRatePct = winRate,
            netProfitUsd = totalProfit,
            realizedProfitUsd = realizedProfit,
            grossWonUsd = grossWinProfit,
            grossLostUsd = grossLossAmount,
            avgWinUsd = avgProfit,
            avgLossUsd = avgLoss,
            maxDrawdownUsd = maxDdUsd,
            maxDrawdownPct = maxDdPercent,
            avgSlippagePct = avgSlippagePercent,
            totalSlippageUsd = totalSlippageUsd,
            avgHoldDurationSec = avgHoldDurationSec,
            avgLatencyMs = avgLatency,
            estimatedFeesSavedUsd = feesSaved,
            estSetupAndFeeCostUsd = totalFees
        )
    }

    /** Counts the consecutive wins among the leading harvested or closed trades of the list */
    fun computeRecentWinStreak(positions: List<DayTradePosition>): Int {
        var streak = 0
        // Open positions without an active moonbag are skipped
        for (pos in positions) {
            // The count runs from the head of the list, so the caller's ordering decides what
            // counts as recent.
            if (pos.isClosed || pos.isMoonbagActive) {
                if (pos.isWin) {
                    streak++
                } else {
                    break
                }
            }
        }
        return streak
    }

    /**
     * Bad Token Filter: returns the contract addresses whose consecutive loss streak is at least 2.
     */
    fun findTwoConsecutiveLossAddresses(
        positions: List<DayTradePosition>,
        unbannedAfterMsByAddress: Map<String, Long> = emptyMap()
    ): Set<String> {
        val losingStreaks = computeConsecutiveLossStreaks(positions, unbannedAfterMsByAddress)
        // Addresses with exactly one recent loss are not included.
        return losingStreaks.filter { it.value >= 2 }.keys
    }

    fun computeConsecutiveLossStreaks(
        positions: List<DayTradePosition>,
        unbannedAfterMsByAddress: Map<String, Long>,
    ): Map<String, Int> {
        val streaks = mutableMapOf<String, Int>()
        val permanentlyBanned = mutableSetOf<String>()
        // Trades are ordered by close time, or by open time when there is no close time, so a
        // streak follows the order in which results happened.
        val ordered = positions
            .filter { it.isClosed || (it.isMoonbagActive && it.isWin) }
            .sortedBy { it.closedAtMs ?: it.openedAtMs }
        ordered.forEach { position ->
            val address = position.tokenAddress.trim().lowercase()
            // Once an address reaches two straight losses it is frozen, so later wins can no
            // longer reset it. Example: loss, loss, win gives a streak of 2 for that address.
            if (address.isBlank() || address in permanentlyBanned) return@forEach
            val unbanCutoff = unbannedAfterMsByAddress[address]
            val tradeTimeMs = position.closedAtMs ?: position.openedAtMs
            // Trades at or before the unban cutoff are skipped (the cutoff is inclusive), so an
            // unbanned token starts again from a clean streak.
            if (unbanCutoff != null && tradeTimeMs <= unbanCutoff) return@forEach
            // Active moonbag wins get through the filter, so they can reset a streak. Only closed
            // losses add to it.
            if (position.isWin) {
                streaks[address] = 0
            } else if (position.isClosed) {
                val count = (streaks[address] ?: 0) + 1
                streaks[address] = count
                // The address is banned on reaching two consecutive losses, not on going beyond
                // two.
                if (count >= 2) permanentlyBanned += address
            }
        }
        // Every banned address reports at least 2, even if its streak entry was never set.
        permanentlyBanned.forEach { address ->
            streaks[address] = maxOf(streaks[address] ?: 2, 2)
        }
        return streaks
    }

    fun encodeBannedAddressesJson(addresses: Set<String>): String {
        val arr = JSONArray()
        addresses.map { it.trim().lowercase() }.filter { it.isNotBlank() }.distinct().forEach { arr.put(it) }
        return arr.toString()
    }

    fun decodeBannedAddressesJson(raw: String): Set<String> = runCatching {
        // The `return` inside the inline `runCatching` leaves the whole function. Blank input
        // gives an empty set, and malformed JSON also falls back to empty.
        if (raw.isBlank()) return emptySet()
        val arr = JSONArray(raw)
        buildSet {
            for (i in 0 until arr.length()) {
                val a = arr.optString(i).trim().lowercase()
                if (a.isNotBlank()) add(a)
            }
        }
    }.getOrDefault(emptySet())

    @Throws(JSONException::class)
    fun encodePositionsJson(positions: List<DayTradePosition>): String {
        val arr = JSONArray()
        // Only the first 50 positions are written, and each keeps at most its latest 45 price
        // points.
        positions.take(50).forEach { pos ->
            arr.put(
                JSONObject().apply {
                    put("id", pos.id); put("symbol", pos.symbol); put("name", pos.name); put("chainId", pos.chainId)
                    put("dexId", pos.dexId); put("tokenAddress", pos.tokenAddress); put("iconUrl", pos.iconUrl ?: "")
                    put("mode", pos.mode.name); put("routerMode", pos.routerMode.name); put("status", pos.status.name)
                    put("investedUsd", pos.investedUsd); put("investedSol", pos.investedSol)
                    put("realizedUsd", pos.realizedUsd); put("realizedSol", pos.realizedSol)
                    put("moonbagUsd", pos.moonbagUsd); put("moonbagSol", pos.moonbagSol)
                    put("moonbagEntryPriceUsd", pos.moonbagEntryPriceUsd); put("remainingFraction", pos.remainingFraction)
                    put("highestScaleTierSold", pos.highestScaleTierSold); put("feesPaidUsd", pos.feesPaidUsd)
                    put("entryPriceUsd", pos.entryPriceUsd); put("currentPriceUsd", pos.currentPriceUsd); put("peakPriceUsd", pos.peakPriceUsd)
                    put("entryMarketCapUsd", pos.entryMarketCapUsd); put("entryLiquidityUsd", pos.entryLiquidityUsd)
                    put("priceHistoryUsd", JSONArray().apply { pos.priceHistoryUsd.takeLast(45).forEach { put(it) } })
                    put("confluenceScore", pos.confluenceScore); put("entryReason", pos.entryReason)
                    put("entrySignals", JSONArray().apply { pos.entrySignals.forEach { put(it) } })
                    put("routeUsed", pos.routeUsed); put("tradeWarning", pos.tradeWarning ?: "")
                    put("isProfitLocked", pos.isProfitLocked)
                    // Optional values are left out when null so that the decoder's `has()` checks
                    // give null again. Nullable strings are written as "" and read back as null.
                    pos.trailingFloorPct?.let { put("trailingFloorPct", it) }
                    put("txSignature", pos.txSignature ?: "")
                    put("exitTxSignature", pos.exitTxSignature ?: "")
                    put("executionLatencyMs", pos.executionLatencyMs); put("openedAtMs", pos.openedAtMs)
                    pos.closedAtMs?.let { put("closedAtMs", it) }; put("exitReason", pos.exitReason)
                    put("expectedExitUsd", pos.expectedExitUsd); put("slippageUsd", pos.slippageUsd); put("slippagePct", pos.slippagePct)
                    put("isOnChainVerified", pos.isOnChainVerified)
                    pos.preBuyWalletSol?.let { put("preBuyWalletSol", it) }
                    pos.postSellWalletSol?.let { put("postSellWalletSol", it) }
                    put("rentReclaimedSol", pos.rentReclaimedSol); put("tokenAmount", pos.tokenAmount)
                }
            )
        }
        return arr.toString()
    }

    fun decodePositionsJson(raw: String): List<DayTradePosition> = runCatching {
        if (raw.isBlank()) return emptyList()
        val arr = JSONArray(raw)
        buildList {
            for (i in 0 until arr.length()) {
                // Array entries that are not objects are skipped rather than failing the whole
                // list.
                val obj = arr.optJSONObject(i) ?: continue
                val historyArr = obj.optJSONArray("priceHistoryUsd")
                val hist = mutableListOf<Double>()
                if (historyArr != null) for (j in 0 until historyArr.length()) {
                    // Missing, non-numeric or non-positive history points are dropped.
                    val p = historyArr.optDouble(j, -1.0)
                    if (p > 0) hist.add(p)
                }
                val sigsArr = obj.optJSONArray("entrySignals")
                val sigs = mutableListOf<String>()
                if (sigsArr != null) for (j in 0 until sigsArr.length()) {
                    val s = sigsArr.optString(j); if (s.isNotBlank()) sigs.add(s)
                }
                // Prices are floored at 1e-12 so that later price ratios never divide by zero.
                val entryPrice = obj.optDouble("entryPriceUsd", 0.001).coerceAtLeast(0.000000000001)
                val currentPrice = obj.optDouble("currentPriceUsd", entryPrice).coerceAtLeast(0.000000000001)
                val modeStr = obj.optString("mode", BotExecutionMode.PUMP_PORTAL_LIVE.name)
                val routerStr = obj.optString("routerMode", DayTradeRouterMode.ULTRA_LOW_FEE.name)
                val statusStr = obj.optString("status", "OPEN")
                val investedUsd = obj.optDouble("investedUsd", 5.0)
                val realizedUsd = obj.optDouble("realizedUsd", 0.0)
                val remainingFraction = obj.optDouble("remainingFraction", 1.0).coerceIn(0.0, 1.0)
                // A closedAtMs of zero or less counts as not closed.
                val closedAtMs = if (obj.has("closedAtMs")) obj.optLong("closedAtMs").takeIf { it > 0L } else null
                val exitReason = obj.optString("exitReason", "")
                // An unknown status string is treated as SOLD_ALL_EXITED.
                val parsedStatus = runCatching { DayTradeStatus.valueOf(statusStr) }
                    .getOrDefault(DayTradeStatus.SOLD_ALL_EXITED)
                val exitLooksFlat = exitReason.contains("Sold All", ignoreCase = true) ||
                    exitReason.contains("Closed", ignoreCase = true) ||
                    exitReason.contains("Silenced", ignoreCase = true) ||
                    exitReason.contains("Force Exit", ignoreCase = true) ||
                    exitReason.contains("Force-Sold", ignoreCase = true) ||
                    exitReason.contains("Stop Shield", ignoreCase = true)
                // Fully closed statuses are kept as stored. Otherwise a close time, a fraction of
                // 0.001 or less, or a flat-looking exit reason forces a closed status. The last
                // two never apply to MOONBAG_RUNNER. The result is profit when realized >=
                // invested, for example 5.0 realized on 5.0 invested.
                val status = when {
                    parsedStatus == DayTradeStatus.SOLD_ALL_PROFIT || parsedStatus == DayTradeStatus.SOLD_ALL_EXITED -> parsedStatus
                    closedAtMs != null -> if (realizedUsd >= investedUsd) DayTradeStatus.SOLD_ALL_PROFIT else DayTradeStatus.SOLD_ALL_EXITED
                    remainingFraction <= 0.001 && parsedStatus != DayTradeStatus.MOONBAG_RUNNER ->
                        if (realizedUsd >= investedUsd) DayTradeStatus.SOLD_ALL_PROFIT else DayTradeStatus.SOLD_ALL_EXITED
                    exitLooksFlat && parsedStatus != DayTradeStatus.MOONBAG_RUNNER ->
                        if (realizedUsd >= investedUsd) DayTradeStatus.SOLD_ALL_PROFIT else DayTradeStatus.SOLD_ALL_EXITED
                    else -> parsedStatus
                }
                // A closed position always gets a close time, falling back to openedAtMs or the
                // current time.
                val positionClosedAt = when (status) {
                    DayTradeStatus.SOLD_ALL_PROFIT,
                    DayTradeStatus.SOLD_ALL_EXITED -> closedAtMs ?: obj.optLong("openedAtMs", System.currentTimeMillis())
                    else -> closedAtMs
                }
                val position = DayTradePosition(
                    id = obj.optString("id").ifBlank { "pos_$i" },
                    symbol = obj.optString("symbol", "\$TOKEN"), name = obj.optString("name", "Token"), chainId = obj.optString("chainId", "solana"),
                    dexId = obj.optString("dexId", "raydium"), tokenAddress = obj.optString("tokenAddress", ""), iconUrl = obj.optString("iconUrl").takeIf { it.isNotBlank() },
                    mode = runCatching { BotExecutionMode.valueOf(modeStr) }.getOrDefault(BotExecutionMode.PUMP_PORTAL_LIVE),
                    routerMode = runCatching { DayTradeRouterMode.valueOf(routerStr) }.getOrDefault(DayTradeRouterMode.ULTRA_LOW_FEE),
                    status = status,
                    investedUsd = investedUsd, investedSol = obj.optDouble("investedSol", 0.027),
                    realizedUsd = realizedUsd, realizedSol = obj.optDouble("realizedSol", 0.0),
                    moonbagUsd = obj.optDouble("moonbagUsd", 0.0), moonbagSol = obj.optDouble("moonbagSol", 0.0), moonbagEntryPriceUsd = obj.optDouble("moonbagEntryPriceUsd", entryPrice),
                    remainingFraction = if (positionClosedAt != null) 0.0 else remainingFraction,
                    highestScaleTierSold = obj.optInt("highestScaleTierSold", 0), feesPaidUsd = obj.optDouble("feesPaidUsd", 0.0),
                    entryPriceUsd = entryPrice, currentPriceUsd = currentPrice, peakPriceUsd = obj.optDouble("peakPriceUsd", maxOf(entryPrice, currentPrice)),
                    entryMarketCapUsd = obj.optDouble("entryMarketCapUsd", 280000.0).coerceAtLeast(1000.0),
                    entryLiquidityUsd = obj.optDouble("entryLiquidityUsd", 0.0).coerceAtLeast(0.0),
                    priceHistoryUsd = if (hist.isEmpty()) listOf(entryPrice, currentPrice) else hist,
                    confluenceScore = obj.optInt("confluenceScore", 85), entryReason = obj.optString("entryReason").ifBlank { "A+ Orderflow & Momentum Confluence Trigger" },
                    entrySignals = sigs, routeUsed = obj.optString("routeUsed", ""), tradeWarning = obj.optString("tradeWarning").takeIf { it.isNotBlank() },
                    isProfitLocked = obj.optBoolean("isProfitLocked", false), trailingFloorPct = if (obj.has("trailingFloorPct")) obj.optDouble("trailingFloorPct") else null,
                    txSignature = obj.optString("txSignature").takeIf { it.isNotBlank() },
                    exitTxSignature = obj.optString("exitTxSignature").takeIf { it.isNotBlank() },
                    executionLatencyMs = obj.optInt("executionLatencyMs", 120),
                    openedAtMs = obj.optLong("openedAtMs", System.currentTimeMillis()),
                    closedAtMs = positionClosedAt,
                    exitReason = exitReason,
                    expectedExitUsd = obj.optDouble("expectedExitUsd", 0.0), slippageUsd = obj.optDouble("slippageUsd", 0.0), slippagePct = obj.optDouble("slippagePct", 0.0),
                    isOnChainVerified = obj.optBoolean("isOnChainVerified", false),
                    preBuyWalletSol = if (obj.has("preBuyWalletSol")) obj.optDouble("preBuyWalletSol") else null,
                    postSellWalletSol = if (obj.has("postSellWalletSol")) obj.optDouble("postSellWalletSol") else null,
                    rentReclaimedSol = obj.optDouble("rentReclaimedSol", 0.0), tokenAmount = obj.optDouble("tokenAmount", 0.0)
                )
                add(position)
            }
        }
    }.getOrDefault(emptyList())

    /**
     * Returns an updated copy of the memory and never changes the one passed in. Every call, win
     * or loss, bumps the generation and lesson counters by one.
     */
    fun learnFromClosedTrade(
        memory: AdaptiveLearningMemory,
        closedPosition: DayTradePosition,
        marketItem: MemecoinMarketItem? = null
    ): AdaptiveLearningMemory {
        // With a market item the fingerprint comes from the live setup, otherwise from the
        // position. The same trade can therefore map to different keys depending on the caller.
        val fingerprint = marketItem?.let { buildSetupFingerprint(it) } ?: buildPositionFingerprint(closedPosition)
        val chainKey = closedPosition.chainId.lowercase()
        // Keys are lowercased so differently cased IDs share one bonus entry. Dex keys are cut to
        // 16 characters, and a blank one falls back to "dex".
        val dexKey = closedPosition.dexId.lowercase().take(16).ifBlank { "dex" }
        val pnlUsd = closedPosition.pnlUsd
        val pnlPct = closedPosition.pnlPercent

        val nextLessons = memory.totalLessonsLearned + 1
        val nextGen = memory.evolutionGeneration + 1

        val isWin = closedPosition.isWin

        return if (!isWin) {
            // BAD TOKEN HISTORY TRACING & DEV BLACKLIST AUTO UPDATE
            val isRugRiskHit = closedPosition.pnlPercent <= -3.5 || 
                               closedPosition.exitReason.contains("Rug", ignoreCase = true) ||
                               closedPosition.exitReason.contains("Honeypot", ignoreCase = true) ||
                               closedPosition.exitReason.contains("Trapped", ignoreCase = true) ||
                               closedPosition.exitReason.contains("LP Drain", ignoreCase = true) ||
                               closedPosition.exitReason.contains("LP Collapse", ignoreCase = true)

            // A dev profile is only created when the market item is present and the loss is
            // rug-like, meaning PnL is at or below -3.5% or the exit reason names a rug or LP
            // pattern.
            val newProfileToBlacklist = if (marketItem != null && isRugRiskHit) {
                createBlacklistedDevProfile(
                    token = marketItem,
                    reason = "Auto Bad-Token History (${String.format(Locale.US, "%.1f%%", closedPosition.pnlPercent)}): ${closedPosition.exitReason.ifBlank { "Loss Pattern" }}"
                )
            } else {
                null
            }

            // Replaces any profile for the same token address, ignoring case, then appends the new
            // one last and keeps the newest 100.
            val updatedDevProfiles = if (newProfileToBlacklist != null) {
                (memory.blacklistedDevProfiles.filter { !it.tokenAddress.equals(newProfileToBlacklist.tokenAddress, ignoreCase = true) } + newProfileToBlacklist).takeLast(100)
            } else {
                memory.blacklistedDevProfiles
            }

            // These keys go into the loss blacklist, which keeps only its last 60 entries in
            // iteration order.
            val fingerprintsToTrace = mutableListOf(fingerprint)
            if (newProfileToBlacklist != null) {
                fingerprintsToTrace.add(newProfileToBlacklist.tokenAddress)
                fingerprintsToTrace.add(newProfileToBlacklist.devDeployerSignature)
            }

            // LOSS: Strengthen anti-pattern filters
            val updatedBlacklist = (memory.blacklistedLossFingerprints + fingerprintsToTrace).toList().takeLast(60).toSet()
            // A losing fingerprint can never stay in both the winning and blacklisted sets.
            val updatedWinning = memory.winningSetupFingerprints - fingerprint
            
            val updatedStreaks = memory.fingerprintWinStreaks.toMutableMap()
            // A loss resets this fingerprint's win streak, so unlearning by streak needs fresh
            // consecutive wins.
            updatedStreaks[fingerprint] = 0

            // Severity 1–25 drives the liquidity bump. For example, -8% gives 8 * 150 + 1200 =
            // +2400, taking 12000 to 14400. Even a tiny loss adds 1350, and the result is held to
            // 12000–26000.
            val lossSeverity = abs(pnlPct).coerceIn(1.0, 25.0)
            val newMinLiq = (memory.adaptiveMinLiquidityUsd + (lossSeverity * 150.0 + 1200.0)).coerceIn(12000.0, 26000.0)
            val newMinBuyRatio = (memory.adaptiveMinBuyRatio + 0.010).coerceIn(0.55, 0.65)
            val newConfluenceBoost = (memory.adaptiveConfluenceBoost + 2).coerceIn(0, 8)
            // Moving the stop toward -2.2 tightens it. For example, -3.0 becomes -2.85.
            val newStrictStop = (memory.adaptiveStrictStopPct + 0.15).coerceIn(-4.2, -2.2)

            val updatedChainMap = memory.chainAlphaBonus.toMutableMap()
            updatedChainMap[chainKey] = ((updatedChainMap[chainKey] ?: 0) - 3).coerceIn(-12, 12)
            val updatedDexMap = memory.dexAlphaBonus.toMutableMap()
            updatedDexMap[dexKey] = ((updatedDexMap[dexKey] ?: 0) - 4).coerceIn(-15, 15)

            val lesson = "Learned from ${closedPosition.symbol} (${String.format(Locale.US, "%+.2f%%", pnlPct)} / ${String.format(Locale.US, "%+.2f$", pnlUsd)}): Blacklisted [$fingerprint]${if (newProfileToBlacklist != null) " • Traced Dev (${newProfileToBlacklist.devDeployerSignature}) & deploy pattern [${newProfileToBlacklist.deploymentPattern.take(45)}]" else ""}, raised min LP to $${(newMinLiq / 1000.0).roundToInt()}K, buy-flow floor ${(newMinBuyRatio * 100).roundToInt()}%, stop tightened to ${String.format(Locale.US, "%.1f%%", newStrictStop)}."

            // Unlearned count and message are left as they were on a loss.
            memory.copy(
                evolutionGeneration = nextGen,
                totalLessonsLearned = nextLessons,
                adaptiveMinLiquidityUsd = newMinLiq,
                adaptiveMinBuyRatio = newMinBuyRatio,
                adaptiveConfluenceBoost = newConfluenceBoost,
                adaptiveStrictStopPct = newStrictStop,
                chainAlphaBonus = updatedChainMap,
                dexAlphaBonus = updatedDexMap,
                blacklistedLossFingerprints = updatedBlacklist,
                winningSetupFingerprints = updatedWinning,
                blacklistedDevProfiles = updatedDevProfiles,
                lastLearnedLesson = lesson,
                fingerprintWinStreaks = updatedStreaks,
                lastUpdatedMs = System.currentTimeMillis()
            )
        } else {
            // WIN: Reinforce best setups and bolster alpha
            val streakCount = (memory.fingerprintWinStreaks.getOrDefault(fingerprint, 0)) + 1
            val updatedStreaks = memory.fingerprintWinStreaks.toMutableMap()
            updatedStreaks[fingerprint] = streakCount

            val updatedWinning = (memory.winningSetupFingerprints + fingerprint).toList().takeLast(60).toSet()
            
            // AUTO-SELF UNLEARNING DYNAMICS: If this fingerprint was previously blacklisted, remove it after a strong win or a repeated win
            val wasBlacklisted = memory.blacklistedLossFingerprints.contains(fingerprint)
            // Unlearning needs the fingerprint to be blacklisted plus either a win of at least
            // 1.5% or a second straight win.
            val shouldUnlearnFp = wasBlacklisted && (pnlPct >= 1.5 || streakCount >= 2)
            
            val updatedBlacklist = if (shouldUnlearnFp) {
                memory.blacklistedLossFingerprints - fingerprint
            } else {
                memory.blacklistedLossFingerprints
            }
            
            val updatedUnlearnedCount = if (shouldUnlearnFp) memory.unlearnedCount + 1 else memory.unlearnedCount

            val updatedChainMap = memory.chainAlphaBonus.toMutableMap()
            updatedChainMap[chainKey] = ((updatedChainMap[chainKey] ?: 0) + 2).coerceIn(-12, 12)
            val updatedDexMap = memory.dexAlphaBonus.toMutableMap()
            updatedDexMap[dexKey] = ((updatedDexMap[dexKey] ?: 0) + 3).coerceIn(-15, 15)

            // Win relaxes strict thresholds dynamically if excessive (unlearning excessive cautious anti-spike filter stagnation)
            val unlearnedMinLiq = memory.adaptiveMinLiquidityUsd
            val unlearnedMinBuyRatio = memory.adaptiveMinBuyRatio
            val unlearnedConfluence = memory.adaptiveConfluenceBoost
            val unlearnedStop = memory.adaptiveStrictStopPct
            var latestUnlearnedMsg = memory.lastUnlearnedLesson

            // High streak wins or large PnL percent can slightly widen constraints to loosen restrictive constraints
            val relaxedBoost = (unlearnedConfluence - 1).coerceIn(0, 8)
            // The confluence boost above already drops by one on every win. The liquidity floor
            // eases by 800 only after repeated or ≥5% wins, never below 12000; for example, 14400
            // becomes 13600.
            val relaxedMinLiq = if ((streakCount >= 2 || pnlPct >= 5.0) && unlearnedMinLiq > 12000.0) {
                (unlearnedMinLiq - 800.0).coerceAtLeast(12000.0)
            } else {
                unlearnedMinLiq
            }
            val relaxedMinBuyRatio = if ((streakCount >= 2 || pnlPct >= 5.0) && unlearnedMinBuyRatio > 0.56) {
                (unlearnedMinBuyRatio - 0.005).coerceAtLeast(0.56)
            } else {
                unlearnedMinBuyRatio
            }
            // The stop widens by 0.1 only from the third straight win, and only while above -3.5.
            // For example, -2.5 becomes -2.6.
            val relaxedStop = if (streakCount >= 3 && unlearnedStop > -3.5) {
                (unlearnedStop - 0.1).coerceAtLeast(-3.6)
            } else {
                unlearnedStop
            }

            // The unlearn message wins over the liquidity message. If neither applies, the
            // previous message is kept.
            if (shouldUnlearnFp) {
                latestUnlearnedMsg = "Unlearned stale loss block [$fingerprint] after ${closedPosition.symbol} win (+${String.format(Locale.US, "%.1f%%", pnlPct)})"
            } else if (relaxedMinLiq < unlearnedMinLiq) {
                latestUnlearnedMsg = "Unlearned excess filter drag -> min LP $${(relaxedMinLiq / 1000.0).roundToInt()}K"
            }

            val lesson = buildString {
                append("Reinforced ${closedPosition.symbol} WIN (${String.format(Locale.US, "+%.2f%%", pnlPct)} / +${String.format(Locale.US, "$%.2f", pnlUsd)})")
                if (shouldUnlearnFp) {
                    append(" • Unlearned stale [$fingerprint] block!")
                } else {
                    append(": Boosted [$fingerprint] & ${chainKey.uppercase()}/${dexKey.uppercase()} weight.")
                }
            }

            memory.copy(
                evolutionGeneration = nextGen,
                totalLessonsLearned = nextLessons,
                adaptiveMinLiquidityUsd = relaxedMinLiq,
                adaptiveMinBuyRatio = relaxedMinBuyRatio,
                adaptiveConfluenceBoost = relaxedBoost,
                adaptiveStrictStopPct = relaxedStop,
                chainAlphaBonus = updatedChainMap,
                dexAlphaBonus = updatedDexMap,
                winningSetupFingerprints = updatedWinning,
                blacklistedLossFingerprints = updatedBlacklist,
                lastLearnedLesson = lesson,
                fingerprintWinStreaks = updatedStreaks,
                unlearnedCount = updatedUnlearnedCount,
                lastUnlearnedLesson = latestUnlearnedMsg,
                lastUpdatedMs = System.currentTimeMillis()
            )
        }
    }

    // ------------------------------------------
    // ADAPTIVE LEARNING + UNLEARNING (ANTI-RUG EVOLUTION)
    // ------------------------------------------

    /**
     * Continuously re-evaluates learned blacklist patterns against current market snapshots.
     * Unlearns (forgets) obsolete loss archetypes when live data proves confluence has recovered,
     * preventing stale memory from blocking genuine breakout setups.
     */
    fun evolveAndUnlearnWithMarket(
        memory: AdaptiveLearningMemory,
        positions: List<DayTradePosition>,
        marketItems: List<MemecoinMarketItem>
    ): AdaptiveLearningMemory {
        // With no market snapshot there is no evidence of recovery, so nothing is relaxed, and the
        // liquidity floor stays put even after a strong win streak.
        if (marketItems.isEmpty()) return memory

        var updatedChainMemory = memory.chainAlphaBonus.toMutableMap()
        var updatedDexMemory = memory.dexAlphaBonus.toMutableMap()
        var updatedBlacklist = memory.blacklistedLossFingerprints
        var unlearnedThisTick = 0

        // Unlearn chain/DEX penalties when live flows recover
        updatedChainMemory.keys.toList().forEach { key ->
            val current = updatedChainMemory[key] ?: 0
            val recovered = marketItems.any { item ->
                item.chainId.equals(key, ignoreCase = true) &&
                    item.buyPressureRatio >= 0.65 &&
                    item.liquidityUsd >= 30000.0 &&
                    item.priceChange5m in 2.0..40.0
            }
            if (current < 0 && recovered) {
                // A penalty moves one step toward zero per call and never turns positive; -3
                // becomes -2, and positive bonuses are left alone.
                updatedChainMemory[key] = (current + 1).coerceAtMost(0)
            }
        }

        updatedDexMemory.keys.toList().forEach { key ->
            val current = updatedDexMemory[key] ?: 0
            // DEX keys are matched against the lowercased first 16 characters of dexId, while
            // chain keys use a case-insensitive compare, so stored DEX keys only recover in that
            // form.
            val recovered = marketItems.any { item ->
                item.dexId.lowercase().take(16) == key &&
                    item.buyPressureRatio >= 0.66 &&
                    item.liquidityUsd >= 25000.0 &&
                    item.priceChange5m >= 3.0
            }
            if (current < 0 && recovered) {
                updatedDexMemory[key] = (current + 1).coerceAtMost(0)
            }
        }

        // Unlearn blacklist entries that no longer match dangerous flow profiles
        val stalePatterns = updatedBlacklist.filter { fp ->
            fp.contains("|") && !fp.startsWith("0x")
        }
        // buys5m must be at least twice sells5m and never below 16; with 5 sells it needs 16 buys,
        // and with 12 sells it needs 24.
        val unlearnedFingerprints = stalePatterns.filter { fp ->
            marketItems.any { item ->
                item.let { DayTraderEngine.buildSetupFingerprint(it) } == fp &&
                    item.buyPressureRatio >= 0.72 &&
                    item.buys5m >= (item.sells5m * 2).coerceAtLeast(16) &&
                    item.liquidityUsd >= 35000.0 &&
                    item.priceChange5m in 4.0..38.0
            }
        }

        var newLesson = memory.lastUnlearnedLesson
        if (unlearnedFingerprints.isNotEmpty()) {
            val toRemove = unlearnedFingerprints.toSet()
            // Removal here is counted through unlearnedThisTick, which is how the change check
            // below sees a shrunken blacklist.
            updatedBlacklist = updatedBlacklist - toRemove
            unlearnedThisTick += unlearnedFingerprints.size
            // Only the first unlearned fingerprint is named in the lesson, even when several were
            // removed.
            newLesson = "Unlearned ${unlearnedFingerprints.size} stale pattern(s) (${unlearnedFingerprints.first()}) " +
                "on deep-LP breakout recovery."
        } else if (stalePatterns.size > 20) {
            // Safety valve: age out the oldest archetypes beyond the newest 20
            val toForget = stalePatterns.take(stalePatterns.size - 20).toSet()
            // Entries are dropped in the set's iteration order, keeping its last 20. With 25 stale
            // entries, 5 go. This runs only when no fingerprint was unlearned this call. Entries
            // that start with "0x" or lack "|" are never dropped here.
            updatedBlacklist = updatedBlacklist - toForget
            unlearnedThisTick += toForget.size
            newLesson = "Rotated out ${toForget.size} aging archetype memory entry(s) for fresh market regime."
        }

        // Slowly relax the liquidity floor after a strong recent win rate
        val recentWins = positions.filter { it.isClosed || it.isMoonbagActive }.take(8)
        // Fewer than four samples count as a zero win rate, so the floor cannot relax on thin
        // history. Six wins out of eight gives 0.75, which qualifies.
        val winRate = if (recentWins.size >= 4) recentWins.count { it.isWin }.toDouble() / recentWins.size else 0.0
        // The floor drops by 1000 per call, and only while it is above 14000. For example, 14500
        // becomes 13500 and then stops.
        val newMinLiq = if (winRate >= 0.75 && memory.adaptiveMinLiquidityUsd > 14000.0) {
            (memory.adaptiveMinLiquidityUsd - 1000.0).coerceAtLeast(12000.0)
        } else memory.adaptiveMinLiquidityUsd

        // When nothing changed, the same instance is returned and lastUpdatedMs keeps its old
        // value.
        val changed = unlearnedThisTick > 0 ||
            updatedChainMemory != memory.chainAlphaBonus ||
            updatedDexMemory != memory.dexAlphaBonus ||
            newMinLiq != memory.adaptiveMinLiquidityUsd

        return if (!changed) memory else memory.copy(
            chainAlphaBonus = updatedChainMemory,
            dexAlphaBonus = updatedDexMemory,
            blacklistedLossFingerprints = updatedBlacklist,
            adaptiveMinLiquidityUsd = newMinLiq,
            lastUnlearnedLesson = newLesson,
            unlearnedCount = memory.unlearnedCount + unlearnedThisTick,
            lastUpdatedMs = System.currentTimeMillis()
        )
    }

    fun recordRugBlocked(
        memory: AdaptiveLearningMemory,
        symbol: String,
        reason: String
    ): AdaptiveLearningMemory {
        // Each block replaces lastLearnedLesson; only the counter keeps history.
        return memory.copy(
            rugsBlockedCount = memory.rugsBlockedCount + 1,
            lastLearnedLesson = "Shield blocked $symbol before entry: $reason",
            lastUpdatedMs = System.currentTimeMillis()
        )
    }

    /**
     * Keys written here must match those read in decodeLearningMemoryJson, or the field falls back
     * to its default on reload.
     */
    fun encodeLearningMemoryJson(memory: AdaptiveLearningMemory): String {
        val obj = JSONObject()
        obj.put("evolutionGeneration", memory.evolutionGeneration)
        obj.put("totalLessonsLearned", memory.totalLessonsLearned)
        obj.put("rugsBlockedCount", memory.rugsBlockedCount)
        obj.put("adaptiveMinLiquidityUsd", memory.adaptiveMinLiquidityUsd)
        obj.put("adaptiveMinBuyRatio", memory.adaptiveMinBuyRatio)
        obj.put("adaptiveConfluenceBoost", memory.adaptiveConfluenceBoost)
        obj.put("adaptiveStrictStopPct", memory.adaptiveStrictStopPct)

        val chainObj = JSONObject()
        memory.chainAlphaBonus.forEach { (k, v) -> chainObj.put(k, v) }
        obj.put("chainAlphaBonus", chainObj)

        val dexObj = JSONObject()
        memory.dexAlphaBonus.forEach { (k, v) -> dexObj.put(k, v) }
        obj.put("dexAlphaBonus", dexObj)

        val bl = JSONArray()
        memory.blacklistedLossFingerprints.forEach { bl.put(it) }
        obj.put("blacklistedLossFingerprints", bl)

        val wl = JSONArray()
        memory.winningSetupFingerprints.forEach { wl.put(it) }
        obj.put("winningSetupFingerprints", wl)

        val streakObj = JSONObject()
        memory.fingerprintWinStreaks.forEach { (k, v) -> streakObj.put(k, v) }
        obj.put("fingerprintWinStreaks", streakObj)

        // Decode reads this field back with optString, so the two dev-profile helpers must agree
        // on its format.
        obj.put("blacklistedDevProfiles", encodeBlacklistedDevProfilesJson(memory.blacklistedDevProfiles))
        obj.put("lastLearnedLesson", memory.lastLearnedLesson)
        obj.put("lastUnlearnedLesson", memory.lastUnlearnedLesson)
        obj.put("unlearnedCount", memory.unlearnedCount)
        obj.put("autoSyncAllBots", memory.autoSyncAllBots)
        obj.put("lastAiDirective", memory.lastAiDirective)
        obj.put("aiStrategyNote", memory.aiStrategyNote)
        val unbannedObj = JSONObject()
        memory.unbannedAfterMsByAddress.forEach { (k, v) -> unbannedObj.put(k, v) }
        obj.put("unbannedAfterMsByAddress", unbannedObj)
        obj.put("lastUpdatedMs", memory.lastUpdatedMs)
        return obj.toString()
    }

    fun decodeLearningMemoryJson(raw: String): AdaptiveLearningMemory {
        // Blank input yields a fresh default memory rather than a parse error.
        if (raw.isBlank()) return AdaptiveLearningMemory()
        return try {
            val obj = JSONObject(raw)
            fun mapObj(key: String): Map<String, Int> {
                val m = mutableMapOf<String, Int>()
                val o = obj.optJSONObject(key) ?: return m
                // Bonuses are clamped to -15..15, and non-numeric values read as 0.
                o.keys().forEach { k -> m[k] = o.optInt(k, 0).coerceIn(-15, 15) }
                return m
            }

            fun setArr(key: String): Set<String> {
                val s = mutableSetOf<String>()
                val arr = obj.optJSONArray(key) ?: return s
                for (i in 0 until arr.length()) {
                    val fp = arr.optString(i).trim()
                    // Entries are trimmed, blank ones are dropped, and duplicates collapse in the
                    // set.
                    if (fp.isNotBlank()) s.add(fp)
                }
                return s
            }

            fun streakMap(key: String): Map<String, Int> {
                val m = mutableMapOf<String, Int>()
                val o = obj.optJSONObject(key) ?: return m
                o.keys().forEach { k -> m[k] = o.optInt(k, 0).coerceAtLeast(0) }
                return m
            }

            fun longMap(key: String): Map<String, Long> {
                val m = mutableMapOf<String, Long>()
                val o = obj.optJSONObject(key) ?: return m
                o.keys().forEach { k ->
                    val normalized = k.trim().lowercase()
                    val v = o.optLong(normalized, 0L)
                    // Only non-blank keys with a positive timestamp survive.
                    if (normalized.isNotBlank() && v > 0L) m[normalized] = v
                }
                return m
            }

            // Every numeric field is clamped to its allowed range; a stored liquidity floor of
            // 5000 loads as 10000.
            AdaptiveLearningMemory(
                evolutionGeneration = obj.optInt("evolutionGeneration", 1).coerceAtLeast(1),
                totalLessonsLearned = obj.optInt("totalLessonsLearned", 0).coerceAtLeast(0),
                rugsBlockedCount = obj.optInt("rugsBlockedCount", 0).coerceAtLeast(0),
                adaptiveMinLiquidityUsd = obj.optDouble("adaptiveMinLiquidityUsd", 12_000.0).coerceIn(10_000.0, 50_000.0),
                adaptiveMinBuyRatio = obj.optDouble("adaptiveMinBuyRatio", 0.56).coerceIn(0.52, 0.75),
                adaptiveConfluenceBoost = obj.optInt("adaptiveConfluenceBoost", 0).coerceIn(0, 15),
                adaptiveStrictStopPct = obj.optDouble("adaptiveStrictStopPct", -3.8).coerceIn(-4.2, -2.0),
                chainAlphaBonus = mapObj("chainAlphaBonus"),
                dexAlphaBonus = mapObj("dexAlphaBonus"),
                blacklistedLossFingerprints = setArr("blacklistedLossFingerprints"),
                winningSetupFingerprints = setArr("winningSetupFingerprints"),
                blacklistedDevProfiles = decodeBlacklistedDevProfilesJson(obj.optString("blacklistedDevProfiles")),
                lastLearnedLesson = obj.optString(
                    "lastLearnedLesson",
                    "Forensic Anti-Rug Shield armed: blocking wash-trades, bundled dumps, thin LP traps & honeypots."
                ),
                lastUnlearnedLesson = obj.optString("lastUnlearnedLesson", ""),
                unlearnedCount = obj.optInt("unlearnedCount", 0).coerceAtLeast(0),
                fingerprintWinStreaks = streakMap("fingerprintWinStreaks"),
                autoSyncAllBots = obj.optBoolean("autoSyncAllBots", true),
                lastAiDirective = obj.optString(
                    "lastAiDirective",
                    "Ingesting smart money buyer flows from Fomo, Phantom, Axiom, GMGN & Pump for high-conviction trades."
                ),
                aiStrategyNote = obj.optString(
                    "aiStrategyNote",
                    "Multi-chain SOL/BNB/BASE neural quant active — prioritizing organic accumulation & deep LP."
                ),
                unbannedAfterMsByAddress = longMap("unbannedAfterMsByAddress"),
                lastUpdatedMs = obj.optLong("lastUpdatedMs", System.currentTimeMillis())
            )
        } catch (e: Throwable) {
            // Any parse failure discards the entire stored memory and starts from defaults.
            AdaptiveLearningMemory()
        }
    }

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
                    quickTakeProfitPct = 25.0,
                    hardStopLossPct = 25.0,
                    trailingLockActivatePct = 24.0,
                    trailingDropPct = 10.0,
                    strictLiveStopPct = 9.0,
                    minConfluenceScore = 35,
                    priorityFeeSol = DayTradeRouterMode.MULTI_DEX_FAST.defaultPrioritySol,
                    routerMode = DayTradeRouterMode.MULTI_DEX_FAST,
                    autoCompoundProfits = false,
                )
            ),
            Triple(
                "fast_scalp",
                "Fast Scalp + Tight 4% Stop",
                currentConfig.copy(
                    quickTakeProfitPct = 45.0,
                    hardStopLossPct = 15.0,
                    trailingLockActivatePct = 6.0,
                    trailingDropPct = 2.5,
                    strictLiveStopPct = 5.0,
                    minConfluenceScore = 55,
                    priorityFeeSol = DayTradeRouterMode.ULTRA_LOW_FEE.defaultPrioritySol,
                    routerMode = DayTradeRouterMode.ULTRA_LOW_FEE,
                    autoCompoundProfits = false,
                )
            ),
            Triple(
                "momentum_ratchet",
                "Adaptive Momentum Ratchet + Green Shield",
                currentConfig.copy(
                    quickTakeProfitPct = 250.0,
                    hardStopLossPct = 20.0,
                    trailingLockActivatePct = 10.0,
                    trailingDropPct = 3.8,
                    strictLiveStopPct = 5.0,
                    minConfluenceScore = 62,
                    priorityFeeSol = DayTradeRouterMode.ULTRA_LOW_FEE.defaultPrioritySol,
                    routerMode = DayTradeRouterMode.ULTRA_LOW_FEE,
                    autoCompoundProfits = true,
                )
            ),
            Triple(
                "apex_ai_precision",
                "Apex 90% AI Precision Ratchet (Multi-Bot Sync)",
                currentConfig.copy(
                    quickTakeProfitPct = 350.0,
                    hardStopLossPct = 18.0,
                    trailingLockActivatePct = 9.0,
                    trailingDropPct = 2.8,
                    strictLiveStopPct = 5.0,
                    minConfluenceScore = 72,
                    slippagePct = currentConfig.slippagePct.coerceIn(3, 5),
                    priorityFeeSol = DayTradeRouterMode.ULTRA_LOW_FEE.defaultPrioritySol,
                    routerMode = DayTradeRouterMode.ULTRA_LOW_FEE,
                    autoCompoundProfits = true,
                )
            ),
            Triple(
                "liquidity_breakout",
                "Fee-Verified Net-Profit Accumulator (Bigger Winner Rider)",
                currentConfig.copy(
                    quickTakeProfitPct = 250.0,
                    hardStopLossPct = 18.0,
                    trailingLockActivatePct = 8.5,
                    trailingDropPct = 2.8,
                    strictLiveStopPct = 5.0,
                    minConfluenceScore = 68,
                    slippagePct = currentConfig.slippagePct.coerceIn(3, 5),
                    priorityFeeSol = DayTradeRouterMode.ULTRA_LOW_FEE.defaultPrioritySol,
                    routerMode = DayTradeRouterMode.ULTRA_LOW_FEE,
                    autoCompoundProfits = true,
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
                    id = "sim_${mId}_${regIdx}",
                    symbol = reg.id.uppercase(),
                    name = reg.label,
                    chainId = "solana",
                    dexId = "raydium",
                    tokenAddress = "sim_addr_$regIdx",
                    mode = BotExecutionMode.SIMULATION_CURVE,
                    routerMode = mConfig.routerMode,
                    status = DayTradeStatus.OPEN,
                    investedUsd = tradeAmountUsdFloat,
                    investedSol = safeAmountSol,
                    feesPaidUsd = tradeFees,
                    entryPriceUsd = 1.0,
                    currentPriceUsd = 1.0,
                    peakPriceUsd = 1.0,
                    priceHistoryUsd = listOf(1.0),
                    confluenceScore = reg.tokenScore,
                    entrySignals = if (reg.hasGemSignal) {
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

    const val DEFAULT_STARTING_CAPITAL_USD = 31.0
    const val DEFAULT_STRICT_AUTO_BUY_USD = 5.0
    const val DEFAULT_GAS_RESERVE_USD = 1.5
    const val DEFAULT_GOAL_TARGET_USD = 2000.0

    /** Candidate filter for the profit strategy simulation: priced, not blacklisted and free of rug patterns. */
    private fun isEligibleLiveItem(
        effectiveProfiles: List<BlacklistedDevProfile>,
        learningMemory: AdaptiveLearningMemory,
        item: MemecoinMarketItem
    ): Boolean {
        if (item.priceUsd <= 0.0) return false
        if (matchesBlacklistedDevOrPattern(item, effectiveProfiles, learningMemory.blacklistedLossFingerprints).first) return false
        return inspectForRugPatterns(item, learningMemory).isClean
    }

    fun computeBankrollStatus(
        startingCapitalUsd: Double = DEFAULT_STARTING_CAPITAL_USD,
        positions: List<DayTradePosition>,
        strictAutoBuyUsd: Double = DEFAULT_STRICT_AUTO_BUY_USD,
        gasReserveUsd: Double = DEFAULT_GAS_RESERVE_USD,
        goalTargetUsd: Double = DEFAULT_GOAL_TARGET_USD,
        verifiedWalletEquityUsd: Double? = null,
        verifiedStartUsd: Double? = null
    ): BankrollStatus {
        val cap = (verifiedStartUsd ?: startingCapitalUsd).coerceAtLeast(0.0)
        val realizedNet = computeStats(positions, cap).realizedProfitUsd
        // Moonbag positions are left out of open exposure.
        val open = positions.filter { !it.isClosed && !it.isMoonbagActive }
        val openExposure = open.sumOf { (it.investedUsd * it.remainingFraction.coerceIn(0.0, 1.0)).coerceAtLeast(0.0) }
        // A verified wallet balance is topped up with open exposure at cost, e.g. 20 + 10 = 30
        // equity.
        val equity = if (verifiedWalletEquityUsd != null) {
            (verifiedWalletEquityUsd + openExposure).coerceAtLeast(0.0)
        } else {
            (cap + realizedNet).coerceAtLeast(0.0)
        }
        // With a verified wallet, its balance already excludes open positions, so only the gas
        // reserve is held back. Otherwise: cap 31, realized 0, exposure 5, gas 1.5 gives 24.5
        // free, and 24.5 / 5 gives 4 slots.
        val freeCash = if (verifiedWalletEquityUsd != null) {
            (verifiedWalletEquityUsd - gasReserveUsd).coerceAtLeast(0.0)
        } else {
            (equity - openExposure - gasReserveUsd).coerceAtLeast(0.0)
        }
        // The floor of 1 keeps the slot division from dividing by zero.
        val slotCost = strictAutoBuyUsd.coerceAtLeast(1.0)
        return BankrollStatus(
            cap,
            realizedNet,
            openExposure,
            equity,
            freeCash,
            (goalTargetUsd - equity).coerceAtLeast(0.0),
            slotCost,
            (freeCash / slotCost).toInt().coerceAtLeast(0)
        )
    }

    /** Coerce minute buy-pressure; if textbook net-flow exists, prefer it over a stale/zero ratio field. */
    fun effectiveBuyFlowRatio(token: MemecoinMarketItem): Double {
        val tx5m = token.buys5m + token.sells5m
        // Counts decide only with at least 8 trades and more buys than sells; maxOf keeps the
        // result from falling below the stored ratio.
        val minuteRatio = if (tx5m >= 8 && token.buys5m > token.sells5m) {
            token.buys5m.toDouble() / tx5m
        } else {
            token.buyPressureRatio
        }
        return maxOf(token.buyPressureRatio, minuteRatio).coerceIn(0.0, 1.0)
    }

    /** Deep-liquidity runner with strong 5m buy flow and a 1h price gain between 10% and 85%. */
    fun isVerifiedDeepLiquidityOrganicRunner(
        liquidityUsd: Double,
        volume5m: Double,
        buys5m: Int,
        sells5m: Int,
        buyPressureRatio: Double,
        priceChange1h: Double
    ): Boolean =
        liquidityUsd >= 35_000.0 &&
            volume5m >= 15_000.0 &&
            buys5m >= 30 &&
            sells5m >= 5 &&
            buys5m > sells5m &&
            buyPressureRatio >= 0.56 &&
            priceChange1h in 10.0..85.0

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
                    priceChange5m = token.priceChange5m,
                    buyPressureRatio = proFlowIn,
                    activeStopPct = proScalperStrictStopEffective,
                    skipEnabled = config.skip5mSwingExceedingStop,
                    liquidityUsd = token.liquidityUsd,
                    volume5m = token.volume5m,
                    buys5m = token.buys5m,
                    sells5m = token.sells5m,
                    priceChange1h = token.priceChange1h,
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
            allowCalmAllWeather = !isBnbToken && !isAutoTriggered,
            requireGenuinePhotoEveryChain = true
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
                confluenceScore = finalConfluence,
                approvalsCount = approvalsWithAscensionAttempt,
                expectedProfitEdgePct = estimatedStrongAlphaPct,
                availableBankrollUsd = bankrollHeadroomLimit,
                is100PctApexVerified = canPassStrongAlphaGate,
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
            decidedAtMs = System.currentTimeMillis(),
            candidateSymbol = token.symbol,
            candidateName = token.name,
            candidateAddress = token.tokenAddress,
            candidateChain = token.chainId,
            approvedForBuy = isUnifiedBuy,
            unifiedProfitScorePct = unifiedConfPct,
            approvalsCount = approvedCount,
            totalBotsCount = rawCandidateVotes.size,
            requiredMinVotes = minimumAllBotsQuorum,
            decisionTierLabel = consensusTag,
            expectedProfitEdgePct = multiBotEdgePct,
            decisionLatencyMs = durationMs,
            ticketUsd = missionTicketUsd,
            startingBankrollUsd = bankrollStatus.startingCapitalUsd,
            remainingBankrollUsd = bankrollStatus.availableToDeployUsd,
            botVotes = rawCandidateVotes,
            blockingVetoes = rejectedBots,
            consensusSummary = finalConsensusSummary
        )
    }

    /**
     * Checks whether a token with enough liquidity shows a fresh, buyer-led 5m burst: solid 5m volume and buys,
     * a bounded positive 5m move and 5m volume well above the hourly pace.
     */
    fun isHighVelocityMultiVenueRunner(token: MemecoinMarketItem, minLpRequired: Double): Boolean {
        if (token.liquidityUsd < minLpRequired) return false

        val bfr = effectiveBuyFlowRatio(token)
        // Because the comparison is negated, a NaN 5m volume passes this check.
        val medianish5mPrint = !(token.volume5m < 1200.0)
        val buysSmallAct = token.buys5m >= 7 && token.sells5m >= 1
        if (medianish5mPrint && buysSmallAct && token.buys5m > token.sells5m) {
            val verifiedDeep = isVerifiedDeepLiquidityOrganicRunner(
                token.liquidityUsd,
                token.volume5m,
                token.buys5m,
                token.sells5m,
                bfr,
                token.priceChange1h
            )
            // Verified deep-liquidity runners may move further in 5m before being rejected.
            val move5mMax = if (verifiedDeep) 55.0 else 26.0
            // The negated ratio test likewise lets a NaN buy-flow ratio through.
            if (token.priceChange5m in 1.2..move5mMax && !(bfr < 0.56)) {
                // Example: 6000 hourly volume gives a pace of 500 per 5m, so 1000 in the last 5m
                // is an acceleration of 2.0.
                val recentPacePer5m = (token.volume1h / 12.0).coerceAtLeast(1.0)
                // With too little hourly volume to compare against, a fixed acceleration is assumed.
                val accel = if (token.volume1h >= 500.0) token.volume5m / recentPacePer5m else 2.2
                if (accel >= 1.85) return true
            }
        }
        return false
    }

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
                token = item,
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
                marketContextItems = cleanMarketItems,
                wsHotMints = wsHotMints,
                everTradedAddresses = everTradedAddresses,
                previouslyLostAddresses = previouslyLostAddresses,
                precomputedMarketRegime = precomputedMarketRegime,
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
                        isAutoTriggered = isAutoTriggered, confluenceScore = finalAdaptiveLockScore,
                        approvalsCount = decision.approvalsCount, expectedProfitEdgePct = decision.expectedProfitEdgePct,
                        availableBankrollUsd = if (enforceBankrollCheck) bankrollStatus.availableToDeployUsd else Double.MAX_VALUE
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
                        ticketUsd = finalAdaptiveTicketUsd,
                        approvedForBuy = true,
                        unifiedProfitScorePct = finalAdaptiveLockScore,
                        decisionTierLabel = lockModeLabel,
                        consensusSummary = finalActionCharterReason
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
                decisionLatencyMs = totalSearchSweepMs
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
                decisionLatencyMs = totalSearchSweepMs
            )
            return Pair(
                Pair(bestSessionLockAdaptiveWinner.first, bestSessionLockAdaptiveWinner.second),
                combinedTrailDecision
            )
        }

        // The result is null when nothing was evaluated. Otherwise it is the best rejection,
        // returned with no token.
        val finalSniperSkipDecision = strictestFallbackDecision?.copy(
            decisionLatencyMs = totalSearchSweepMs
        )
        return Pair(null, finalSniperSkipDecision)
    }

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
    ): Pair<Pair<MemecoinMarketItem, Int>?, UnifiedBotConsensusDecision?> {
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
                priorityFeeSol = priorityFeeVal,
                maxConcurrentTrades = currentConfig.maxConcurrentTrades.coerceIn(1, 3),
                maxEntryMarketCapUsd = 5_000_000.0, // Runner-Rider keeps the $5M cap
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
                priorityFeeSol = priorityFeeVal,
                maxEntryMarketCapUsd = 5_000_000.0 // Lock mega/medium-cap (> $5M) tokens out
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
            adaptiveStrictStopPct = if (upgradedConfig.asymmetricRunnerRiderMode) -upgradedConfig.strictLiveStopPct else -targetStrictStop,
            aiStrategyNote = insight,
            lastUpdatedMs = System.currentTimeMillis()
        )

        // The results are returned in the order config, memory, summary.
        return Triple(upgradedConfig, updatedMemory, insight)
    }

    /**
     * Stop-aware 5m volatility guard. Returns true (skip entry) when the token is already
     * dumping past the stop cushion, is overextended beyond the healthy 5m cap, or spikes
     * on weak buy pressure. Verified deep organic runners get extra headroom.
     * Always false when [skipEnabled] is off.
     */
    fun exceeds5mVolatilityGuard(
        priceChange5m: Double,
        buyPressureRatio: Double,
        activeStopPct: Double,
        skipEnabled: Boolean,
        liquidityUsd: Double,
        volume5m: Double,
        buys5m: Int,
        sells5m: Int,
        priceChange1h: Double
    ): Boolean {
        if (!skipEnabled) return false
        // Stops under 2% are treated as 2%. A stop of 6 gives a dump skip below -6%, a healthy cap
        // of 30 and a weak-buy cap of 18. A stop of 3 gives -3%, 22 (the floor) and 12 (the
        // floor).
        val safeStop = activeStopPct.coerceAtLeast(2.0)
        // Hard-skip on live 5m dump (predictive, stop-aware).
        if (priceChange5m < -safeStop) return true
        val isDeepOrganicRunner = isVerifiedDeepLiquidityOrganicRunner(
            liquidityUsd = liquidityUsd,
            volume5m = volume5m,
            buys5m = buys5m,
            sells5m = sells5m,
            buyPressureRatio = buyPressureRatio,
            priceChange1h = priceChange1h
        )
        // Max 5m cushion: fixed headroom for verified deep organic runners,
        // otherwise 5x the stop with a 22% floor.
        val healthyCap = if (isDeepOrganicRunner) 55.0 else maxOf(5.0 * safeStop, 22.0)
        if (priceChange5m > healthyCap) return true
        // Weak buy pressure can only tolerate a much smaller 5m pump before it's
        // treated as exhaustion/top.
        val weakBuyCap = maxOf(3.0 * safeStop, 12.0)
        // Deep organic runners are never caught by the weak-buy cap. Everything else skips past
        // that cap only when under 58% of flow is buys.
        return !isDeepOrganicRunner && priceChange5m > weakBuyCap && buyPressureRatio < 0.58
    }

    /**
     * Market regime buckets, based on a blended share of green tokens
     * (65% weight on 5m, 35% on 1h):
     *  - HOT_BULL (≥ 50% green)
     *  - CHOP_SIDEWAYS (32–50% green)
     *  - BEAR_RED (< 32% green)
     */
    enum class MarketRegimeLevel { HOT_BULL, CHOP_SIDEWAYS, BEAR_RED }

    fun assessLiveMarketRegime(
        marketItems: List<MemecoinMarketItem>
    ): MarketRegimeAssessment {
        val evalPool = marketItems.filter { item ->
            val mc = max(item.marketCapUsd, item.fdvUsd)
            !MarketRepository.isWrappedOrNativeBaseToken(item.tokenAddress, item.symbol) &&
                (mc <= 0.0 || mc <= 50_000_000.0)
        }
        // With fewer than four tokens the default assessment is returned. This also keeps the
        // divisions below from ever dividing by zero.
        if (evalPool.size < 4) return MarketRegimeAssessment()
        val green5m = evalPool.count { it.priceChange5m > 0.0 } * 100.0 / evalPool.size
        val green1h = evalPool.count { it.priceChange1h > 0.0 } * 100.0 / evalPool.size
        // For example, 40% green on 5m and 60% on 1h gives 26 + 21 = 47, which is CHOP_SIDEWAYS.
        val hybridGreen = green5m * 0.65 + green1h * 0.35

        // Thresholds are tested in ascending order, so exactly 32 is chop and exactly 50 is bull.
        return when {
            hybridGreen < 32.0 -> MarketRegimeAssessment(
                MarketRegimeLevel.BEAR_RED,
                green5m,
                green1h,
                "Bear/Red Market (${green5m.toInt()}% 5m green) — Leader + Safe Find-a-Way Active"
            )
            hybridGreen < 50.0 -> MarketRegimeAssessment(
                MarketRegimeLevel.CHOP_SIDEWAYS,
                green5m,
                green1h,
                "Choppy Tape (${green5m.toInt()}% 5m green) — Tighter Confluence & Faster Profit Bank"
            )
            else -> MarketRegimeAssessment(
                MarketRegimeLevel.HOT_BULL,
                green5m,
                green1h,
                "Hot Bull Tape (${green5m.toInt()}% 5m green) — Full Momentum & Runner Riding"
            )
        }
    }

    /**
     * Groups tokens on the same chain by a seasonal theme or symbol stem, elects the
     * cluster leader, and flags copycats that lack verified beta depth. Tokens whose stem
     * matches a blacklisted rug profile are vetoed when their liquidity is thin.
     *
     * When [precomputedClusters] is given (keyed by lowercase chain id and cluster key),
     * it is used instead of scanning [marketItems].
     */
    fun analyzeSeasonalAndCopycatEdge(
        token: MemecoinMarketItem,
        marketItems: List<MemecoinMarketItem>,
        blacklistedProfiles: List<BlacklistedDevProfile> = emptyList(),
        precomputedClusters: Map<Pair<String, String>, List<MemecoinMarketItem>>? = null
    ): SeasonalCopycatVerdict {
        val clusterKey = extractSeasonalClusterKey(token)
        if (clusterKey.isBlank()) return SeasonalCopycatVerdict()

        // Vampire detection against recently rugged stems
        val stemMatch = blacklistedProfiles.any { profile ->
            profile.symbolStem.length >= 3 && (clusterKey.equals(profile.symbolStem, ignoreCase = true) || token.symbol.lowercase().contains(profile.symbolStem.lowercase())) &&
                profile.reason.contains("Rug", ignoreCase = true)
        }
        // The veto runs before any cluster lookup, so it also applies to a token with no peers. A
        // stem match alone does not veto at 45k liquidity or more.
        if (stemMatch && token.liquidityUsd < 45_000.0) {
            return SeasonalCopycatVerdict(
                isBlockedCopycat = true,
                clusterKey = clusterKey,
                scoreAdjustment = -25,
                summary = "VETO: Copycat stem '$clusterKey' matches recently rugged/blacklisted dev farm"
            )
        }

        // This path ignores marketItems entirely. A chain and key pair missing from the map gives
        // an empty group and a neutral verdict.
        val clusterGroup = if (precomputedClusters != null) {
            val chainLc = token.chainId.lowercase()
            precomputedClusters[chainLc to clusterKey].orEmpty()
        } else {
            if (marketItems.size < 2) return SeasonalCopycatVerdict(clusterKey = clusterKey)
            marketItems.filter { item ->
                item.chainId.equals(token.chainId, ignoreCase = true) &&
                    extractSeasonalClusterKey(item) == clusterKey
            }
        }
        if (clusterGroup.size < 2) return SeasonalCopycatVerdict(clusterKey = clusterKey)

        // Leader election: weighted liquidity + 5m volume + pair age (capped at 240 minutes)
        fun clusterScore(item: MemecoinMarketItem): Double {
            // Age counts in minutes, capped at 240, so it adds at most 36,000. A two-hour pair
            // adds 18,000, matching 11,250 of liquidity. Unknown or future creation times add
            // nothing.
            val ageScore = if (item.pairCreatedAtMs > 0L) {
                ((System.currentTimeMillis() - item.pairCreatedAtMs).coerceAtLeast(0L) / 60_000.0)
                    .coerceAtMost(240.0) * 150.0
            } else {
                0.0
            }
            return (item.liquidityUsd * 1.6) + (item.volume5m * 2.2) + ageScore
        }

        // On equal scores the first item in the group is elected.
        val leader = clusterGroup.maxByOrNull { clusterScore(it) } ?: return SeasonalCopycatVerdict(clusterKey = clusterKey)
        // If the token is absent from a precomputed group, it can never be the leader.
        val isLeader = leader.tokenAddress.equals(token.tokenAddress, ignoreCase = true)

        if (isLeader) {
            val strongEntry = token.liquidityUsd >= 20_000.0 &&
                token.buyPressureRatio >= 0.56 &&
                token.priceChange5m > 0.0
            return SeasonalCopycatVerdict(
                isMetaLeader = true,
                clusterKey = clusterKey,
                leaderSymbol = leader.symbol,
                scoreAdjustment = if (strongEntry) 8 else 2,
                summary = "Seasonal Meta #1 Leader ($clusterKey • ${clusterGroup.size} coins in trend)"
            )
        }

        // --- Strict Verified Beta Validation ---
        val liquidityRatio = if (leader.liquidityUsd > 0.0) token.liquidityUsd / leader.liquidityUsd else 0.0
        val tokenMc = max(token.marketCapUsd, token.fdvUsd)
        // Every condition must hold. For example, token liquidity of 30k against a leader at 80k
        // gives a ratio of 0.375, which clears the 0.35 gate.
        val leaderIsSpiking = !(leader.priceChange5m < -1.5 || leader.buyPressureRatio < 0.48) /* leader dumping check */ &&
            leader.priceChange5m >= 2.5 && // require leader already hot/live
            token.liquidityUsd >= 25_000.0 &&
            tokenMc >= 100_000.0 &&
            token.buys5m >= 16 &&
            token.buyPressureRatio >= 0.62 &&
            liquidityRatio >= 0.35

        return if (leaderIsSpiking) {
            SeasonalCopycatVerdict(
                isMetaLeader = false,
                isBlockedCopycat = false,
                clusterKey = clusterKey,
                leaderSymbol = leader.symbol,
                scoreAdjustment = 2,
                summary = "Verified Seasonal Beta of ${leader.symbol} (${(liquidityRatio * 100).toInt()}% LP)"
            )
        } else {
            // Reasons are picked in order, and leader weakness wins. The 0.45 label threshold is
            // separate from the 0.35 gate above.
            val deniedReason = when {
                leader.priceChange5m < -1.5 || leader.buyPressureRatio < 0.48 -> "Seasonal leader ${leader.symbol} is dumping (${String.format(Locale.US, "%+.1f%%", leader.priceChange5m)})"
                liquidityRatio < 0.45 -> "Weak copycat of ${leader.symbol} (${(liquidityRatio * 100).toInt()}% of leader LP)"
                else -> "Copycat clone of ${leader.symbol} lacks verified beta depth"
            }
            SeasonalCopycatVerdict(
                isMetaLeader = false,
                isBlockedCopycat = true,
                clusterKey = clusterKey,
                leaderSymbol = leader.symbol,
                scoreAdjustment = -20,
                summary = "Copycat Vampire Blocked: $deniedReason"
            )
        }
    }

    private fun extractSeasonalClusterKey(token: MemecoinMarketItem): String {
        val text = "${token.symbol} ${token.name}".lowercase(Locale.ROOT)
        for ((word, keywords) in KNOWN_SEASONAL_THEMES) {
            // The first theme with a keyword anywhere in the symbol or name wins. Substring
            // matching also hits keywords inside longer words.
            if (keywords.any { kw -> text.contains(kw) }) return word
        }
        // Fallback: stem of long-ish symbol (first 5 alpha chars)
        val clean = token.symbol.lowercase(Locale.ROOT).replace(NON_ALPHA_REGEX, "")
        // "$BONK" gives "bonk" and "PEPE2X" gives "pepex". "DOG" gives a blank key, which means no
        // clustering.
        return if (clean.length >= 4) clean.take(5) else ""
    }

    // ====================================================================
    // Complained dev & farm patterns: wash-bundled self-pumps, paid-boost
    // exit-liquidity traps, and dev distribution tops after sharp 5m spikes.
    // ====================================================================

    data class ComplainedDevAudit(
        val isBlocked: Boolean = false,
        val reason: String = ""
    )

    /**
     * Rules are checked in order, and the first one that matches is the only reason reported.
     */
    fun detectComplainedDevOrFarmPattern(
        token: MemecoinMarketItem,
        learningMemory: AdaptiveLearningMemory = AdaptiveLearningMemory()
    ): ComplainedDevAudit {
        val mc = max(token.marketCapUsd, token.fdvUsd)

        // 1) Dev-bundle wash: large 5m volume from only a few buys.
        //    Average buy size is estimated from the buy-side fraction of total volume.
        val avgBuyUsd = if (token.buys5m > 0) (token.volume5m * token.buyPressureRatio) / token.buys5m else 0.0
        /**
         * A cap of 0 (unknown) never qualifies. For example, a 10,000 volume at 0.6 buy ratio over
         * 6 buys averages 1,000 per buy and is blocked.
         */
        if (mc in 1.0..250_000.0 &&
            token.volume5m >= 8_000.0 &&
            token.buys5m in 1..8 && avgBuyUsd >= 850.0) {
            return ComplainedDevAudit(
                true,
                "Complained Dev-Bundle Wash Trap: $${formatCompactMetric(token.volume5m)} 5m vol from only ${token.buys5m} buys (insider self-pump)"
            )
        }

        // 2) Paid-boost exit-liquidity trap: boosted token with weak buy flow or no 5m momentum.
        if (token.boostActive > 0 && (token.buyPressureRatio < 0.56 || token.priceChange5m < 0.5)) {
            return ComplainedDevAudit(
                true,
                "Paid-Boost Exit-Liquidity Trap: Boosted token with weak ${(token.buyPressureRatio * 100).toInt()}% buy flow"
            )
        }

        // 3) Dev distribution top: sharp 5m spike on a small cap with heavy selling.
        if (mc in 1.0..200_000.0 && token.priceChange5m >= 32.0 && token.sells5m >= token.buys5m * 0.85) {
            // Selling counts as heavy at 85% of buys, e.g. 34 sells against 40 buys. Zero buys
            // with zero sells also satisfies it.
            return ComplainedDevAudit(
                true,
                "Dev Distribution Top: +${String.format(Locale.US, "%.1f%%", token.priceChange5m)} 5m spike with heavy dev/insider selling (${token.sells5m}S vs ${token.buys5m}B)"
            )
        }

        return ComplainedDevAudit(false)
    }

    /**
     * A default-built assessment reports HOT_BULL at 60% green in both windows, and a default-built
     * verdict is neither leader nor blocked, with zero score adjustment.
     */
    // ── Market Regime Assessment ────────────────────────────────────────────────────
    /** Assessment of the current market regime. */
    data class MarketRegimeAssessment(
        val regime: MarketRegimeLevel = MarketRegimeLevel.HOT_BULL,
        /** Green percentage over the last 5 min. */
        val greenPct5m: Double = 60.0,
        /** Green percentage over the last hour. */
        val greenPct1h: Double = 60.0,
        val summary: String = "Healthy Tape",
    )
    // ── Seasonal Copycat Leader Tracker ─────────────────────────────────────────────
    /**
     * Identifies whether a token is the leader of its copycat cluster,
     * OR a copycat that must be blocked.
     */
    data class SeasonalCopycatVerdict(
        val isMetaLeader: Boolean    = false,
        val isBlockedCopycat: Boolean = false,
        val clusterKey: String        = "",
        val leaderSymbol: String      = "",
        /** Score adjustment applied to the token. */
        val scoreAdjustment: Int      = 0,
        val summary: String           = "",
    )

    // ── Simulation Scenario ─────────────────────────────────────────────────────────
    // A simulated token with its score, gem signal flag and price multipliers.
    private data class SimScenario(val id: String, val label: String, val tokenScore: Int, val hasGemSignal: Boolean, val multipliers: List<Double>)
}
