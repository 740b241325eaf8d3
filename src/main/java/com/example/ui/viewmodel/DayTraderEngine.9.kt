package com.example.ui.viewmodel

import com.example.data.model.MemecoinMarketItem
import com.example.data.model.SocialPulseItem

class DayTraderEngine {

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
}
