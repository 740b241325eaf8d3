package com.example.ui.viewmodel

import com.example.data.model.AdaptiveLearningMemory
import com.example.data.model.MemecoinMarketItem
import com.example.data.model.RugForensicVerdict
import java.util.Locale

// This file shows one part of the DayTraderEngine class: the rug-pattern inspection that
// gathers blocked and passed checks for a token and turns them into a forensic verdict.
// Members used here but declared elsewhere in the class:
// fun buildSetupFingerprint(token: MemecoinMarketItem): String
// fun hasGenuineTokenPhoto(token: MemecoinMarketItem): Boolean
// fun matchesBlacklistedDevOrPattern(token: MemecoinMarketItem, blacklistedProfiles: List<BlacklistedDevProfile>, blacklistedAddresses: Set<String>): Pair<Boolean, String>
// fun isProximaToolsOrBundledTrap(token: MemecoinMarketItem): Pair<Boolean, String>
// private fun formatCompactMetric(value: Double): String
class DayTraderEngine {
    fun inspectForRugPatterns(
        token: MemecoinMarketItem,
        learningMemory: AdaptiveLearningMemory,
        allowCalmAllWeather: Boolean,
        requireGenuinePhotoEveryChain: Boolean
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
            washTradingRiskScore = washScore,
            insiderConcentrationScore = insiderScore,
            lpEscapeTrapScore = lpEscapeTrapScore,
            redFlags = redFlags,
            safeSignals = safeSignals,
            customReason = customReason
        )
    }

}
