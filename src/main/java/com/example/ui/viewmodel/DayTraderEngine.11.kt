package com.example.ui.viewmodel

import com.example.data.model.MemecoinMarketItem
import com.example.data.model.SocialPulseItem
import com.example.data.model.TokenNarrativeBrief
import com.example.data.model.WsMintVelocitySnapshot
import java.util.Locale
import kotlin.math.max

class DayTraderEngine {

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
}
