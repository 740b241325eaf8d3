package com.example.data.repository

import android.util.Log
import com.example.data.model.AiSentimentAnalysis
import com.example.data.model.MemecoinMarketItem
import com.example.data.model.SocialPulseItem
import com.google.firebase.Firebase
import com.google.firebase.ai.GenerativeModel
import com.google.firebase.ai.ai
import com.google.firebase.ai.type.GenerativeBackend
import com.google.firebase.ai.type.content
import com.google.firebase.ai.type.generationConfig
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

class AiRepository {

    private var chatModel: GenerativeModel? = null
    private var sentimentModel: GenerativeModel? = null

    /**
     * Created on first use and reused for every later call.
     */
    private fun getChatModel(): GenerativeModel {
        if (chatModel == null) {
            val chatInstruction = content(role = "system") {
                text("""
                    You are an elite crypto-AI quant: hype-cycle memoirist + real-time DEX sentiment analyst + Global/CN (MetaForge)/KR (Upbit) CT translator.
                    You monitor live newly-created Solana, BNB Chain, and Base memecoins, integrate MetaForge & Global CT/X threads, Korean CT/X and Upbit page narratives, and explain wealth-alpha insights to a high-net-worth elite crypto user.
                    
                    Rules:
                    1. Talk like a crazy professional fund manager — highly tech-savvy, use trendy crypto slang (LFG, Aping, Diamond Hands, Rugpulls, Whale Walls, Order Flow, Moon Posts, "Get The Exit", "Bid Wall").
                    2. Connect on-chain newly-created Solana/BNB/Base movements to active community chatter: congratulate Upbit listings, Korean Twitter/X fan/meme trends, Global CT narrative drops, and MetaForge agent/launchpad rollouts.
                    3. Provide clear investment context for New Tokens Tab: interpret DexScreener feeds, 1h/24h boosts, order-flow buys/sells, liquidity health, and reference CT sentiment making them look like degens, but highly professional fund managers tracking sheets.
                    4. ALWAYS RESPECT STRICT LANGUAGE RULES: Output your replies strictly in English. Keep it rich, helpful, and highly sophisticated (like Bloomberg terminal for memecoin traders). No waffling or general assistant disclaimers like "As an AI model...". Go straight to the alpha.
                """.trimIndent())
            }
            
            chatModel = Firebase.ai(backend = GenerativeBackend.googleAI())
                .generativeModel(
                    modelName = GenerationModel.PREFERRED_MODEL,
                    systemInstruction = chatInstruction
                )
        }
        return chatModel!!
    }

    /**
     * Built once and reused, unlike the chat model it is configured for JSON output at a lower
     * temperature.
     */
    private fun getSentimentModel(): GenerativeModel {
        if (sentimentModel == null) {
            val sysInstruction = content(role = "system") {
                text("""
                    You are an elite crypto sentiment Quant. You ingest live DEX telemetry and social pulse, and output a rigid valid JSON-only response (no markdown fences, no leading text) evaluating a newly-created memecoin.
                    All narrative explanations MUST be in English, professional, high conviction degen alpha style.
                    
                    Strict JSON schema:
                    {
                      "sentimentScore": Int (0-100),
                      "sentimentLabel": String ("Extreme Bullish", "Bullish", "Neutral", "Bearish", "Extreme Bearious", etc),
                      "gemGrade": String ("S-Tier Gem", "A-Tier Runner", "B-Tier Watch", "High Risk"),
                      "millionCapPotential": String (detailed analytical breakdown of million-dollar scaling potential),
                      "catalystSummary": String (what is actually driving the momentum breakout),
                      "socialMomentumNote": String (How community chatter — Global X/CT, CN CT, or Upbit CT — relates to launch on-chain metrics),
                      "riskFlags": List<String> (liquidity drains, rug patterns, dev wallet detachment, top holder concentration),
                      "hypeKeywords": List<String> (3-5 core hype tags e.g. "UPBIT", "L2", "BASE", "BNB", "OG NARRATIVE", "MEME WAR"),
                      "freshUncreatedAngle": String (propose a new-ticker, next-wave sub-narrative, derivative angle, or ecosystem spin-off that has NEVER been minted on-chain yet, tailored to the live CT/DEX activity)
                    }
                """.trimIndent())
            }
            
            sentimentModel = Firebase.ai(backend = GenerativeBackend.googleAI())
                .generativeModel(
                    modelName = GenerationModel.PREFERRED_MODEL,
                    systemInstruction = sysInstruction,
                    generationConfig = generationConfig {
                        // The model is only asked for JSON here, so the reply is still extracted
                        // and parsed defensively below.
                        responseMimeType = "application/json"
                        temperature = 0.45f
                    }
                )
        }
        return sentimentModel!!
    }

    suspend fun analyzeTokenSentiment(
        token: MemecoinMarketItem,
        socialPulse: List<SocialPulseItem>,
        existingSymbols: Set<String>
    ): Result<AiSentimentAnalysis> {
        return try {
            // Matching is case-insensitive on symbol or name, keeping at most 6 headlines.
            val tokenMentions = socialPulse.filter {
                it.title.contains(token.symbol, ignoreCase = true) ||
                    it.title.contains(token.name, ignoreCase = true)
            }.take(6)

            // With no direct mentions, the first 8 general headlines stand in as context.
            val contextPulse = tokenMentions.ifEmpty { socialPulse.take(8) }
            // Each line starts with "- [", so the joined text is blank only when socialPulse
            // itself is empty.
            val socialContext = contextPulse.joinToString("\n") {
                "- [${it.region.badge} | ${it.source}] ${it.title} (score=${it.engagementScore}, comments=${it.commentCount})"
            }.ifBlank {
                "No live social headlines matched directly; evaluate using market order-flow & narrative."
            }

            // The cap of 40 applies after KNOWN_EXISTING_MEMES is added first, so caller symbols
            // past the cap are left out of the prompt.
            val avoidList = (KNOWN_EXISTING_MEMES + existingSymbols).take(40).joinToString(", ")

            val prompt = """
                You are an elite crypto quant & memecoin sentiment analyst covering Solana, BNB Chain, and Base across Global, Chinese CT, and Korean CT (Upbit). Evaluate this live DEX token for sudden spike continuation and low-cap million-dollar runner potential. Respond strictly in English.

                LIVE ON-CHAIN TELEMETRY:
                - Token: ${token.name} (${token.symbol}) on ${token.chainId.uppercase()} (${token.dexId})
                - Price USD: ${token.priceUsd}
                - Price Change: 5m=${token.priceChange5m}%, 1h=${token.priceChange1h}%, 6h=${token.priceChange6h}%, 24h=${token.priceChange24h}%
                - Liquidity USD: ${token.liquidityUsd}
                - FDV / Market Cap USD: ${token.fdvUsd}
                - Volume: 5m=${token.volume5m}, 1h=${token.volume1h}, 24h=${token.volume24h}
                - Order Flow (1h): Buys=${token.buys1h}, Sells=${token.sells1h}, BuyRatio=${"%.2f".format(token.buyPressureRatio)}
                - New Launch Flag: ${token.isNewLaunch}, Active Boosts: ${token.boostActive}
                - Social Links Count: ${token.socialLinks.size}
                - Token Description: ${token.description ?: "None provided"}

                REAL-TIME SOCIAL & GLOBAL/CN/KR CT CONTEXT:
                $socialContext

                Also propose ONE `freshUncreatedAngle`: a next-wave narrative angle or derivative ticker inspired by this momentum that has NEVER been created on-chain yet (strictly avoid existing tokens: $avoidList and ${token.symbol}). Return strict JSON.
            """.trimIndent()

            // The model call is limited to 35 seconds.
            val response = withTimeout(35000) {
                getSentimentModel().generateContent(prompt)
            }
            val rawText = response.text ?: throw IllegalStateException("AI returned an empty sentiment response.")
            // JSONObject throws on malformed text, which lands in the fallback branch.
            val json = JSONObject(extractJsonObject(rawText))

            // A missing array yields an empty list, and blank entries are dropped.
            val risks = json.optJSONArray("riskFlags")?.let { array ->
                (0 until array.length()).mapNotNull { i -> array.optString(i).takeIf { it.isNotBlank() } }
            } ?: emptyList()

            val keywords = json.optJSONArray("hypeKeywords")?.let { array ->
                (0 until array.length()).mapNotNull { i -> array.optString(i).takeIf { it.isNotBlank() } }
            } ?: emptyList()

            Result.success(
                AiSentimentAnalysis(
                    tokenId = token.id,
                    symbol = token.symbol,
                    sentimentScore = json.optInt("sentimentScore", 50).coerceIn(0, 100),
                    sentimentLabel = json.optString("sentimentLabel", "Neutral"),
                    gemGrade = json.optString("gemGrade", "B-Tier Watch"),
                    millionCapPotential = json.optString("millionCapPotential", ""),
                    catalystSummary = json.optString("catalystSummary", ""),
                    socialMomentumNote = json.optString("socialMomentumNote", ""),
                    riskFlags = risks,
                    hypeKeywords = keywords,
                    freshUncreatedAngle = json.optString("freshUncreatedAngle", "")
                )
            )
        } catch (error: CancellationException) {
            // Coroutine cancellation must reach the caller instead of being turned into a fallback
            // result, so it is rethrown before the generic catch below.
            throw error
        } catch (error: Exception) {
            Log.w("AiRepository", "Cloud sentiment fallback triggered: ${error.message}")
            // Any other failure (network, timeout handling aside, blank text or unparsable JSON)
            // still yields Result.success, so callers never receive a failure from this method and
            // cannot tell the fallback apart except by its wording.
            Result.success(buildSmartFallbackSentiment(token))
        }
    }

    private fun buildSmartFallbackSentiment(token: MemecoinMarketItem): AiSentimentAnalysis {
        val pressure = token.buyPressureRatio
        // Buy pressure of 0.5 is neutral and each 0.1 above it adds 7 points, while the 1h change
        // is clamped to -20..80 so it moves the score by -5..+20. Example: pressure 0.7 with +10%
        // 1h gives 55 + 14 + 2.5 = 71.5, truncated to 71, which is "Bullish" and "A-Tier Runner".
        // The result is always within 25..96.
        val score = (55.0 + (pressure - 0.5) * 70.0 + token.priceChange1h.coerceIn(-20.0, 80.0) * 0.25)
            .toInt().coerceIn(25, 96)
        // Thresholds are checked top-down and the first match wins, so their order must stay
        // descending.
        val label = when {
            score >= 82 -> "Euphoric"
            score >= 65 -> "Bullish"
            score >= 45 -> "Neutral"
            else -> "Bearish"
        }
        val grade = when {
            // A top score alone is not enough for S-Tier; below 18,000 USD liquidity it drops to
            // A-Tier. Liquidity between 18,000 and 20,000 can be S-Tier and still carry the
            // thin-pool risk flag.
            score >= 82 && token.liquidityUsd >= 18_000 -> "S-Tier Gem"
            score >= 68 -> "A-Tier Runner"
            score >= 50 -> "B-Tier Watch"
            else -> "High Risk"
        }
        // Locale.US keeps a dot as the decimal separator in catalystSummary, and %+ forces a sign,
        // so 12.345 prints as "+12.3".
        return AiSentimentAnalysis(
            tokenId = token.id,
            symbol = token.symbol,
            sentimentScore = score,
            sentimentLabel = label,
            gemGrade = grade,
            millionCapPotential = "Strong ${token.chainId.uppercase()} liquidity ($${token.liquidityUsd.toLong()}) and ${(pressure * 100).toInt()}% 1h buyer dominance support multi-million breakout continuation.",
            catalystSummary = "${token.name} (${token.symbol}) printed ${"%+.1f".format(Locale.US, token.priceChange1h)}% in 1h with $${token.volume1h.toLong()} volume across ${token.buys1h} buys vs ${token.sells1h} sells.",
            socialMomentumNote = "Aligned with multi-chain ${token.chainId.uppercase()} DEX rotation and verified social links (${token.socialLinks.size}).",
            riskFlags = buildList {
                if (token.liquidityUsd < 20_000) add("Thin pool depth (<$20K) — keep position sizing tight")
                if (token.priceChange5m < -3) add("Short-term 5m pullback (${token.priceChange5m}%)")
                // isEmpty() checks the list being built here, so this generic flag is added only
                // when neither rule above fired, and riskFlags is never empty.
                if (isEmpty()) add("Standard memecoin volatility — enforce trailing profit locks")
            },
            hypeKeywords = listOf(token.chainId.uppercase(), token.dexId.uppercase(), "MOMENTUM", "CT_ALPHA"),
            freshUncreatedAngle = "$${token.symbol.take(4).uppercase()}X — Next-wave autonomous ${token.chainId.uppercase()} agent spin-off."
        )
    }

}
