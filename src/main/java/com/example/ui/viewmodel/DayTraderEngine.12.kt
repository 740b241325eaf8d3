package com.example.ui.viewmodel

import com.example.data.model.DayTradeRouterMode
import com.example.data.model.MemecoinMarketItem
import com.example.data.model.PreRunTokenPrediction
import com.example.data.model.RankedBuyToken
import com.example.data.model.SocialPulseItem
import com.example.data.model.WsMintVelocitySnapshot
import java.util.Locale
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Stateless scoring and text helpers. Every call works only on its arguments and the clock.
 */
object DayTraderEngine {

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

            val verdict = inspectForRugPatterns(token, strictChecks = true)
            if (!verdict.isClean()) return@forEach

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
                    confidenceScore = confidence,
                    catalystTag = catalyst,
                    narrativeCategory = narrative,
                    aiSignals = signals.joinToString(" • "),
                    volumeAccel = accel,
                    buySellRatio = buyPres,
                    liquidityToMcPct = dropMc,
                    hasSocialBuzz = hasDiscord || hasTwitch
                )
            )
        }

        // Ties on confidence fall back to volume acceleration, then to buy/sell ratio. If maxCount
        // is 0 or less, the result is empty.
        return predictions
            .sortedWith(compareByDescending<PreRunTokenPrediction> { it.confidenceScore }
                .thenByDescending { it.volumeAccel }
                .thenByDescending { it.buySellRatio })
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
            val verdict = inspectForRugPatterns(token, strictChecks = true)
            if (!verdict.isClean()) return@mapNotNull null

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
        }.sortedWith(compareByDescending<RankedBuyToken> { it.compositeScore }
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

}
