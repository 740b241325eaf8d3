package com.example.ui.viewmodel

import com.example.data.model.AdaptiveLearningMemory
import com.example.data.model.MemecoinMarketItem
import com.example.data.model.SocialPulseItem

object DayTraderEngine {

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

        fun scoreWithNarrative(item: MemecoinMarketItem): Int {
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
}
