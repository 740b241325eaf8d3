package com.example.data.repository

import android.util.Log
import com.example.data.model.CtRegion
import com.example.data.model.GeneratedTickerConcept
import com.example.data.model.MemecoinMarketItem
import com.example.data.model.SocialPulseItem
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

class AiRepository {

    /**
     * Never returns a failed Result: model, timeout or parse errors all end in the fallback
     * concepts. Only coroutine cancellation escapes as an exception.
     */
    suspend fun generateTrendingTickers(
        socialPulse: List<SocialPulseItem>,
        hotTokens: List<MemecoinMarketItem>,
        customTheme: String,
        targetRegion: CtRegion,
        excludedSymbols: Set<String>
    ): Result<List<GeneratedTickerConcept>> {
        val bannedSymbols = (KNOWN_EXISTING_MEMES + excludedSymbols + hotTokens.map { it.symbol.uppercase() })
            .map { it.removePrefix("$").trim().uppercase() }
            .filter { it.isNotBlank() }
            .toSet()
        return try {
            val regionPulse = when (targetRegion) {
                // If the chosen region has no items, the whole pulse is used so the prompt still
                // has headlines.
                CtRegion.CHINESE_CT -> socialPulse.filter { it.region == CtRegion.CHINESE_CT }.ifEmpty { socialPulse }
                CtRegion.KOREAN_CT -> socialPulse.filter { it.region == CtRegion.KOREAN_CT }.ifEmpty { socialPulse }
                CtRegion.GLOBAL -> socialPulse.filter { it.region == CtRegion.GLOBAL }.ifEmpty { socialPulse }
                // Takes up to 5 items per region, 15 at most, so one busy region cannot crowd out
                // the others.
                CtRegion.ALL -> {
                    (socialPulse.filter { it.region == CtRegion.CHINESE_CT }.take(5) +
                    socialPulse.filter { it.region == CtRegion.KOREAN_CT }.take(5) +
                    socialPulse.filter { it.region == CtRegion.GLOBAL }.take(5))
                        .ifEmpty { socialPulse }
                }
            }

            // Placeholders keep each prompt section non-empty when a feed returned nothing.
            val pulseSummary = regionPulse.take(15).joinToString("\n") { "• ${formatPulseItem(it)}" }.ifBlank { "No live headlines fetched." }
            val memeSummary = hotTokens.take(6).joinToString("\n") { "• ${formatMemecoinItem(it)}" }.ifBlank { "No live market movers." }

            val regionDirective = when (targetRegion) {
                CtRegion.CHINESE_CT -> "Focus on Chinese Crypto Twitter (CN CT / Mainland & HK/TW community) viral meme trends across Solana, BNB Chain & Base, translated and adapted cleanly into brand-new English tickers."
                CtRegion.KOREAN_CT -> "Focus on Korean Crypto Twitter (KR CT / Upbit retail community) viral meme trends across Solana, BNB Chain & Base, translated and adapted cleanly into brand-new English tickers."
                CtRegion.GLOBAL -> "Focus on Global English CT & Reddit meme catalysts across Solana, BNB Chain & Base."
                CtRegion.ALL -> "Synthesize across Chinese CT, Korean CT, and Global CT narratives covering Solana, BNB Chain, and Base."
            }

            val themeInstruction = if (customTheme.isNotBlank()) {
                "User requested focus angle/theme: \"$customTheme\". " + regionDirective
            } else regionDirective

            val prompt = """
                You are an elite Pump.fun / Four.meme (BNB Chain) / Base Clanker / Asian CT memecoin narrative strategist.
                $themeInstruction
                CRITICAL ORIGINALITY RULE:
                1. Every ticker and narrative MUST be 100% BRAND-NEW and NEVER BEFORE CREATED as a token on-chain.
                2. Invent fresh compound words, clever slang twists, or hyper-specific micro-narratives from today's headlines that have ZERO existing coin yet.
                3. STRICTLY FORBIDDEN — DO NOT output any existing or common memecoin tickers including: ${bannedSymbols.take(55).joinToString(", ")}.
                4. Output ALL fields 100% in natural English.

                LIVE CHINESE, KOREAN & GLOBAL CT PULSE:
                $pulseSummary

                CURRENTLY SPIKING MARKET BENCHMARKS (FOR SECTOR CONTEXT ONLY — NEVER REUSE THESE NAMES):
                $memeSummary

                Create 5 original, uncreated, top-tier viral memecoin names & tickers in English (<= 9 chars) across Solana, BNB Chain, and Base. Return strict JSON.
            """.trimIndent()

            // Any primary failure, including its 22 s timeout, retries once on the fast model with
            // 18 s, so a call can take about 40 s.
            val raw = try {
                withTimeout(22000L) { tickerPrimaryModel.generateContent(prompt).text?.trim().orEmpty() }
            } catch (primaryError: Throwable) {
                withTimeout(18000L) { tickerFastModel.generateContent(prompt).text?.trim().orEmpty() }
            }
            if (raw.isBlank()) throw IllegalStateException("AI returned an empty ticker response.")
            // The whole JSON-to-concept step sits inside the outer try, so malformed JSON falls
            // back instead of failing.
            val json = JSONObject(extractJsonObject(raw))
            val ideas = json.optJSONArray("ideas") ?: throw IllegalStateException("AI response did not include ticker ideas.")
            
            val parsedConcepts = (0 until ideas.length()).mapNotNull { index ->
                val idea = ideas.optJSONObject(index) ?: return@mapNotNull null
                val ticker = idea.optString("ticker", "").trim()
                    .uppercase()
                    .removePrefix("$").trim()
                // Ideas with a blank or banned ticker are silently dropped rather than failing the
                // batch.
                if (ticker.isBlank() || bannedSymbols.contains(ticker)) return@mapNotNull null
                
                val tagsArray = idea.optJSONArray("tags")
                // Blank tags are skipped and at most 3 are kept. An empty result is replaced by
                // default tags below.
                val tags = if (tagsArray == null) emptyList<String>() else (0 until tagsArray.length())
                    .mapNotNull { tagsArray.optString(it).takeIf { v -> v.isNotBlank() } }.take(3)

                // Lengths are capped for display, and the 18-char ticker limit includes the "$".
                // The name defaults to the ticker, and the score is clamped to 0..100.
                GeneratedTickerConcept(
                    ticker = "\$$ticker".take(18),
                    name = idea.optString("name", ticker).take(76),
                    sourceChain = idea.optString("chainSuggestion", "Solana").ifBlank { "Solana" },
                    viralScore = idea.optInt("viralScore", 88).coerceIn(0, 100),
                    newsCatalyst = idea.optString("newsCatalyst", "Live CT & multi-chain DEX momentum runner").take(290),
                    memeHook = idea.optString("memeHook", "High-velocity original meme angle with zero prior launches.").take(390),
                    launchPlaybook = idea.optString("launchPlaybook", "Coordinate CT raid, post DexScreener update at \$30K, push community takeover.").take(590),
                    targetLaunchMcap = idea.optString("targetLaunchMcap", "\$30K LP -> \$5M+ Target").take(64),
                    peakTiming = idea.optString("peakTiming", "Instant • Untapped CT Meta").take(64),
                    tags = tags.ifEmpty { listOf("UNCREATED", "FIRST_MOVER") },
                    originalityNote = idea.optString("originalityNote", "Original first-mover angle — not yet launched on DEXs.").take(220),
                    true
                )
            }
            
            // A response in which every idea was filtered out also gets the fallback, not an empty
            // list.
            if (parsedConcepts.isEmpty()) {
                Result.success(buildFallbackTickerConcepts(customTheme, socialPulse, bannedSymbols))
            } else {
                Result.success(parsedConcepts)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("AiRepository", "Cloud ticker generation fallback used: ${e.message}")
            Result.success(buildFallbackTickerConcepts(customTheme, socialPulse, bannedSymbols))
        }
    }

    private fun formatPulseItem(item: SocialPulseItem): String {
        val author = item.handle.takeIf { it.isNotBlank() }?.let { "$it — " }.orEmpty()
        return "[${item.platform}/${item.region.label}] $author${item.headline} [engagement ${item.engagementScore}]"
    }

    private fun formatMemecoinItem(item: MemecoinMarketItem): String {
        return "${item.symbol} (${item.name})  MC ${item.formattedMc}  Vol ${item.formattedVolume}"
    }

    /**
     * Strips markdown fences and keeps the span from the first "{" to the last "}". For example,
     * "Sure:\n```json\n{\"ideas\":[]}\n```" gives "{\"ideas\":[]}". With no such span the text is
     * returned as is, and JSONObject then throws.
     */
    private fun extractJsonObject(raw: String): String {
        val uncommented = raw.replace("```json", "").replace("```", "").trim()
        val start = uncommented.indexOf("{")
        val end = uncommented.lastIndexOf("}")
        return if (start in 0..end) uncommented.substring(start, end + 1) else uncommented
    }

    private companion object {
        /**
         * Always banned, whatever the caller excludes.
         */
        val KNOWN_EXISTING_MEMES: Set<String> = setOf(
            "DOGE", "SHIB", "PEPE", "BONK", "WIF", "FLOKI", "POPCAT", "BRETT", "TOSHI", "MOG",
            "LADYS", "MYRO", "WEN", "BOME", "SLERF", "TURBO", "TRUMP", "MELANIA", "MEW", "GIGA",
            "FWOG", "MOODENG", "PNUT", "DEGEN", "NEIRO", "CLOUD", "GRIFFAIN", "BILLY", "PONKE",
            "MOODS", "HIPPO", "SIGMA", "CHAD", "BASED", "LOFI", "PAYP", "BNBDOG", "BEER",
            "ETHEREUM", "SOLANA", "BASE", "BSC", "WAR", "VICTORY", "PEACE", "JESUS", "GOAT",
            "ALFRED", "ALIENS", "GROK", "ELON", "MUSK", "MAGA", "MUSK", "MOON", "BULL", "BEAR"
        )
    }
}
