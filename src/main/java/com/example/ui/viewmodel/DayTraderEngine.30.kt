package com.example.ui.viewmodel

import com.example.data.model.AdaptiveLearningMemory
import com.example.data.model.BlacklistedDevProfile
import com.example.data.model.MemecoinMarketItem
import com.example.data.repository.MarketRepository
import java.util.Locale
import kotlin.math.max

object DayTraderEngine {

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

    private val NON_ALPHA_REGEX = Regex("[^a-z]")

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
                isCopycatVampire = true,
                seasonalWord = clusterKey,
                copycatConfidenceBoost = -25,
                reason = "VETO: Copycat stem '$clusterKey' matches recently rugged/blacklisted dev farm"
            )
        }

        // This path ignores marketItems entirely. A chain and key pair missing from the map gives
        // an empty group and a neutral verdict.
        val clusterGroup = if (precomputedClusters != null) {
            val chainLc = token.chainId.lowercase()
            precomputedClusters[chainLc to clusterKey].orEmpty()
        } else {
            if (marketItems.size < 2) return SeasonalCopycatVerdict(seasonalWord = clusterKey)
            marketItems.filter { item ->
                item.chainId.equals(token.chainId, ignoreCase = true) &&
                    extractSeasonalClusterKey(item) == clusterKey
            }
        }
        if (clusterGroup.size < 2) return SeasonalCopycatVerdict(seasonalWord = clusterKey)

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
        val leader = clusterGroup.maxByOrNull { clusterScore(it) } ?: return SeasonalCopycatVerdict(seasonalWord = clusterKey)
        // If the token is absent from a precomputed group, it can never be the leader.
        val isLeader = leader.tokenAddress.equals(token.tokenAddress, ignoreCase = true)

        if (isLeader) {
            val strongEntry = token.liquidityUsd >= 20_000.0 &&
                token.buyPressureRatio >= 0.56 &&
                token.priceChange5m > 0.0
            return SeasonalCopycatVerdict(
                isSeasonalLeader = true,
                seasonalWord = clusterKey,
                leaderSymbol = leader.symbol,
                copycatConfidenceBoost = if (strongEntry) 8 else 2,
                reason = "Seasonal Meta #1 Leader ($clusterKey • ${clusterGroup.size} coins in trend)"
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
                isSeasonalLeader = false,
                isCopycatVampire = false,
                seasonalWord = clusterKey,
                leaderSymbol = leader.symbol,
                copycatConfidenceBoost = 2,
                reason = "Verified Seasonal Beta of ${leader.symbol} (${(liquidityRatio * 100).toInt()}% LP)"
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
                isSeasonalLeader = false,
                isCopycatVampire = true,
                seasonalWord = clusterKey,
                leaderSymbol = leader.symbol,
                copycatConfidenceBoost = -20,
                reason = "Copycat Vampire Blocked: $deniedReason"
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
}
