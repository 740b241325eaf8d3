package com.example.ui.viewmodel

import com.example.data.model.AdaptiveLearningMemory
import com.example.data.model.MemecoinMarketItem
import com.example.data.model.WsMintVelocitySnapshot

class DayTraderEngine {

    // Scores a token as a top-tier setup from its trade, liquidity and market-cap figures, adjusts the
    // total with learned memory and live mint-velocity data, then clamps it to a cap set by risk flags.
    fun scoreAPlusSetup(
        token: MemecoinMarketItem,
        learningMemory: AdaptiveLearningMemory,
        wsHotMints: Map<String, WsMintVelocitySnapshot>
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

}
