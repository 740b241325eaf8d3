package com.example.ui.viewmodel

class DayTraderEngine {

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
            signals.add(com.example.data.model.PlatformBuyerSignal("Pump.fun", sym, pumpFlow, pumpWhales, pumpConf, pumpText, tradeAmountFilterLabel = displayFilter))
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
            signals.add(com.example.data.model.PlatformBuyerSignal("GMGN", sym, gmgnFlow, gmgnWhales, gmgnConf, gmgnText, tradeAmountFilterLabel = displayFilter))
            bonus += 12
        }

        // 3. Fomo (fast 5m price momentum with volume)
        if (token.priceChange5m >= 6.0 && token.volume5m >= 4000.0) {
            val fomoFlow = token.volume5m * 0.40
            val fomoText = "Fomo.fund viral momentum & same-ticket ($${safeAmount.toInt()}) net-profit accumulators active"
            signals.add(com.example.data.model.PlatformBuyerSignal("Fomo", sym, fomoFlow, 7, 88, fomoText, tradeAmountFilterLabel = displayFilter))
            bonus += 10
        }

        // 4. Axiom (high 1h volume)
        if (token.volume1h >= 20000.0) {
            val axiomFlow = token.volume1h * 0.28
            val axiomText = "Axiom Pro 0%-fee DEX flow & $${safeAmount.toInt()}-ticket net-of-fee profit bankers active"
            signals.add(com.example.data.model.PlatformBuyerSignal("Axiom", sym, axiomFlow, 6, 91, axiomText, tradeAmountFilterLabel = displayFilter))
            bonus += 10
        }

        // 5. Phantom (social links, active boost or 1h price gain)
        if (token.socialLinks.isNotEmpty() || token.boostActive > 0 || token.priceChange1h >= 4.0) {
            val phtmFlow = token.volume5m * 0.32
            val phtmText = "Phantom trending discovery & profitable retail $${safeAmount.toInt()} buyer surge"
            signals.add(com.example.data.model.PlatformBuyerSignal("Phantom", sym, phtmFlow, 6, 89, phtmText, tradeAmountFilterLabel = displayFilter))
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
            signals.add(com.example.data.model.PlatformBuyerSignal("X (Twitter)", sym, xFlow, xWhales, xConf, xText, tradeAmountFilterLabel = displayFilter))
            // Link plus matching post gives 16, a post alone 13, a link alone 9.
            bonus += if (hasXLink && xPostMatch) 16 else (if (xPostMatch) 13 else 9)
        }

        if (hasDiscordLink || discordPostMatch) {
            verifiedSocialsCount++
            val dcFlow = token.volume5m * 0.34
            val dcWhales = if (discordPostMatch) 9 else 5
            val dcConf = if (hasDiscordLink && discordPostMatch) 94 else 89
            val dcText = if (discordPostMatch) "Discord alpha call + active server community accumulating $sym" else "Verified Discord server backing $sym holder retention"
            signals.add(com.example.data.model.PlatformBuyerSignal("Discord", sym, dcFlow, dcWhales, dcConf, dcText, tradeAmountFilterLabel = displayFilter))
            // Link plus matching post gives 14, a post alone 11, a link alone 8.
            bonus += if (hasDiscordLink && discordPostMatch) 14 else (if (discordPostMatch) 11 else 8)
        }

        if (hasTwitchLink || twitchPostMatch) {
            verifiedSocialsCount++
            val twFlow = token.volume5m * 0.48
            val twWhales = if (twitchPostMatch) 14 else 8
            val twConf = if (hasTwitchLink && twitchPostMatch) 95 else 90
            val twText = if (twitchPostMatch) "Live Twitch stream catalyst sparking real-time $sym buy wave" else "Verified Twitch streamer channel linked to $sym"
            signals.add(com.example.data.model.PlatformBuyerSignal("Twitch", sym, twFlow, twWhales, twConf, twText, tradeAmountFilterLabel = displayFilter))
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
}
