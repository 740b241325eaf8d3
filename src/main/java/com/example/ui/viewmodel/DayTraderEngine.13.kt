package com.example.ui.viewmodel

import com.example.data.model.MemecoinMarketItem
import com.example.data.model.RiskTier
import java.util.Locale
import kotlin.math.max

object DayTraderEngine {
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

}
