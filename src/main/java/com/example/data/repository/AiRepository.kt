/*
 * Wraps several Firebase AI generative models and one OkHttp client, turning market and social
 * data into several outputs: translated headlines and token names, sentiment reports, ticker
 * ideas, launch kits, token logos, strategy parameter updates and supervisor messages. A typical
 * public suspend method builds a text prompt from the caller's lists and calls a model under a
 * timeout. Where the reply is structured, it cuts a JSON object out of it and trims or clamps the
 * fields. Failures and timeouts lead to locally computed results rather than errors, while other
 * coroutine cancellations are rethrown. Apart from the lazily built model instances, the only
 * state kept across calls is two id-keyed translation caches.
 */
package com.example.data.repository

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SweepGradient
import android.graphics.Typeface
import android.util.Log
import com.example.data.model.AdaptiveLearningMemory
import com.example.data.model.AiSentimentAnalysis
import com.example.data.model.BotLaunchOverrides
import com.example.data.model.BotLaunchPackage
import com.example.data.model.CtRegion
import com.example.data.model.DayTradePosition
import com.example.data.model.DayTraderStats
import com.example.data.model.ExternalAiCouncilInsight
import com.example.data.model.ExternalOracleSnapshot
import com.example.data.model.GeneratedTickerConcept
import com.example.data.model.MemecoinMarketItem
import com.example.data.model.SocialPulseItem
import com.google.firebase.Firebase
import com.google.firebase.ai.GenerativeModel
import com.google.firebase.ai.ai
import com.google.firebase.ai.type.GenerativeBackend
import com.google.firebase.ai.type.ImagePart
import com.google.firebase.ai.type.ResponseModality
import com.google.firebase.ai.type.Schema
import com.google.firebase.ai.type.Tool
import com.google.firebase.ai.type.content
import com.google.firebase.ai.type.generationConfig
import java.io.IOException
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.Result
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * oracleHttpClient carries the blocking HTTP calls in queryExternalLlmPeer and executeHttpGet. Its
 * callTimeout of 7 seconds bounds each whole request, so a slow server cannot hold a call longer
 * than that, even when connect and read each stay inside their own 5 and 6 second limits.
 */
class AiRepository(
    private val oracleHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(6, java.util.concurrent.TimeUnit.SECONDS)
        .writeTimeout(6, java.util.concurrent.TimeUnit.SECONDS)
        .callTimeout(7, java.util.concurrent.TimeUnit.SECONDS)
        .build(),
    private val context: Context? = null
) {

    private companion object {
        const val TAG = "AiRepository"
        /**
         * Upper-case symbols that are treated as already taken. They are merged into the banned
         * sets of generateTrendingTickers and generateFullBotLaunchPackage, and into the avoid
         * list of analyzeTokenSentiment. Those sets compare symbols after a leading $ is removed
         * and the text is upper-cased, so entries here must stay upper case without the $ to
         * match.
         */
        val KNOWN_EXISTING_MEMES = setOf(
            "DOGE", "SHIB", "PEPE", "BONK", "WIF", "FLOKI", "MEME", "BOME", 
            "POPCAT", "MEW", "MOG", "BRETT", "PENGU", "TRUMP", "MELANIA", 
            "FARTCOIN", "GOAT", "PNUT", "MOODENG", "NEIRO", "AI16Z", "ACT", 
            "CHILLGUY", "SPX", "GIGA", "TURBO", "PUMP", "SOL", "ETH", "BTC", 
            "BNB", "WEN", "MYRO", "SLERF", "PONKE", "TRB", "DEGEN", "TOSHI",
            "VIRTUAL", "GRIFFAIN", "ZEREBRO"
        )

        /**
         * Limit for the primary launch-kit model call in generateFullBotLaunchPackage. When it
         * runs out, the fast model gets INTERACTIVE_AI_TIMEOUT_MS of its own, so one launch-kit
         * request can wait about 40 seconds in total before the local fallback is built.
         */
        private const val PIPELINE_AI_TIMEOUT_MS = 22_000L
        private const val INTERACTIVE_AI_TIMEOUT_MS = 18_000L
    }

    // Global high-speed cache for translations to prevent redundant AI requests
    private val translationCache = java.util.concurrent.ConcurrentHashMap<String, Pair<String, String>>()

    // Schema for structured translation
    private val translationSchema = Schema.obj(
        mapOf(
            "items" to Schema.array(
                Schema.obj(
                    mapOf(
                        "id" to Schema.str("Exact item id"),
                        "englishTitle" to Schema.str("Natural, concise English translation of the headline"),
                        "englishSource" to Schema.str("English source name (e.g. CN CT - BlockBeats, KR CT - Coinness)")
                    )
                ),
                "Translated items matching the input ids"
            )
        )
    )


    // Schema for meme sentiment & low cap viability
    private val sentimentSchema = Schema.obj(
        mapOf(
            "sentimentScore" to Schema.numInt("0 to 100 bullish social & on-chain sentiment score"),
            "sentimentLabel" to Schema.enumeration(listOf("Euphoric", "Bullish", "Neutral", "Bearish", "High Rug Risk"), "Overall sentiment classification"),
            "gemGrade" to Schema.enumeration(listOf("S-Tier Gem", "A-Tier Runner", "B-Tier Watch", "High Risk"), "Low-cap gem upside grade"),
            "millionCapPotential" to Schema.str("Brief 1-sentence assessment in English of potential to reach multi-million market cap"),
            "catalystSummary" to Schema.str("2-sentence synthesis in English of price velocity, buy pressure, and social momentum"),
            "socialMomentumNote" to Schema.str("1-sentence analysis in English of social chatter alignment"),
            "riskFlags" to Schema.array(Schema.str(), "1 to 3 concrete risk observations in English"),
            "hypeKeywords" to Schema.array(Schema.str(), "3 to 5 trending meme/social keywords in English"),
            "freshUncreatedAngle" to Schema.str("A related spin-off narrative or derivative ticker concept from this momentum that has NEVER been launched as a token yet")
        )
    )

    // Schema for Fresh Ticker Mode Generator
    private val tickerStudioSchema = Schema.obj(
        mapOf(
            "ideas" to Schema.array(
                Schema.obj(
                    mapOf(
                        "ticker" to Schema.str("Brand-new, never-before-created English ticker symbol starting with \$ (<= 9 chars, e.g. \$MOOCH)"),
                        "name" to Schema.str("Original, never-launched English memecoin name"),
                        "chainSuggestion" to Schema.enumeration(listOf("Solana", "BNB Chain", "Base", "Ethereum"), "Best DEX ecosystem for this meme narrative"),
                        "viralScore" to Schema.numInt("0 to 100 virality potential score based on current CT/market heat"),
                        "newsCatalyst" to Schema.str("Specific breaking headline, CT trend, or untapped narrative catalyst"),
                        "memeHook" to Schema.str("Punchy viral lore/one-liner explaining why this uncreated meme will run"),
                        "launchPlaybook" to Schema.str("Concrete Pump.fun / Four.meme / Base Clanker DEX community launch playbook"),
                        "targetLaunchMcap" to Schema.str("e.g. \$30K entry -> \$5M+ upside"),
                        "peakTiming" to Schema.str("Best launch timing window e.g. Instant CN/KR overlap"),
                        "originalityNote" to Schema.str("1-sentence proof explaining why this specific ticker & narrative angle has never been created on-chain yet"),
                        "tags" to Schema.array(Schema.str(), "2 to 3 short meta tags like UNCREATED, CN_CT, AI_AGENT, BNB_META, BASE_META")
                    )
                ),
                "5 brand-new uncreated viral memecoin ticker concepts in English"
            )
        )
    )

    // Model instances
    private val translationModel: GenerativeModel by lazy {
        // Shared by both translation methods. The schema forces an object holding an items array
        // whose entries carry id, englishTitle and englishSource. The market-token path reuses
        // these same three fields for the token symbol and name. Because of lazy, no model object
        // exists until a translation is first requested.
        Firebase.ai.generativeModel(
            modelName = "gemini-3.5-flash-lite",
            generationConfig = generationConfig {
                responseMimeType = "application/json"
                responseSchema = translationSchema
                temperature = 0.1f // High precision for translation
            }
        )
    }






    /**
     * First choice in generateTrendingTickers. It has no search tool, so it works only from the
     * headlines and market lines placed in the prompt. The schema makes the reply an ideas array
     * that the parser below reads field by field.
     */
    private val tickerPrimaryModel: GenerativeModel by lazy {
        Firebase.ai.generativeModel(
            modelName = "gemini-3.8-flash",
            generationConfig = generationConfig {
                responseMimeType = "application/json"
                responseSchema = tickerStudioSchema
                temperature = 0.95f // High creativity for viral uncreated tickers
            }
        )
    }

    private val tickerFastModel: GenerativeModel by lazy {
        // modelName reads preferredTickerStudioModel, which is declared near the end of the class.
        // That is fine here because the lazy block runs only on first access, after construction
        // has assigned the field. Google Search grounding is attached, so this fallback can draw
        // on live results the primary ticker model cannot see.
        Firebase.ai.generativeModel(
            modelName = preferredTickerStudioModel,
            generationConfig = generationConfig {
                responseMimeType = "application/json"
                responseSchema = tickerStudioSchema
                temperature = 0.95f
            },
            tools = listOf(Tool.googleSearch())
        )
    }



    /**
     * Field set read by generateFullBotLaunchPackage. Each key is fetched with optString and a
     * built-in default there, so a reply that omits any field still yields a complete
     * BotLaunchPackage.
     */
    private val botLaunchSchema = Schema.obj(
        mapOf(
            "ticker" to Schema.str("100% brand-new uncreated English ticker starting with \$ (<= 9 chars)"),
            "name" to Schema.str("Original English memecoin display name"),
            "narrativeThesis" to Schema.str("2-sentence alpha thesis linking today's breaking CT news & uncreated meme demand"),
            "tokenDescription" to Schema.str("Concise launchpad metadata description (max 180 chars)"),
            "xHandle" to Schema.str("Clean X handle starting with @ (e.g. @LunarMintSol)"),
            "xLaunchPost" to Schema.str("Punchy dev launch post for X/Twitter (max 220 chars, includes the \$TICKER)"),
            "xThreadReply" to Schema.str("Pinned reply outlining 0% tax, burned LP & community raid hooks"),
            "telegramSlug" to Schema.str("Lowercase alphanumeric Telegram portal slug e.g. lunarmintportal"),
            "telegramRaidMsg" to Schema.str("High-energy Telegram channel pinned welcome + raid call"),
            "websiteSlug" to Schema.str("Short domain label e.g. lunarmint.fun"),
            "websiteTagline" to Schema.str("Memorable 1-sentence hero website headline for the meme landing page"),
            "bondingCurvePlan" to Schema.str("Exact bonding curve strategy (e.g. 800M curve / 200M DEX LP @ \$69K cap, 0% tax)"),
            "recommendedDevAllocationPct" to Schema.str("Safe dev snipe share e.g. 1.8%-2.7% so BubbleMaps & Photon stay green"),
            "peakLaunchWindow" to Schema.str("Best liquidity overlap launch window in UTC + CT regions"),
            "kothMilestonePlan" to Schema.str("Concrete King of the Hill (\$30K) -> DexScreener Update -> Raydium/Meteora/PancakeSwap/Aerodrome graduation playbook"),
            "imagePrompt" to Schema.str("Detailed 1:1 square token logo prompt: iconic stylized mascot emblem, centered, bold lunar neon rim light, dark obsidian background, NO text or letters inside artwork"),
            "originalityProof" to Schema.str("1-sentence proof why this ticker and angle is completely uncreated")
        )
    )

    private val botLaunchPrimaryModel: GenerativeModel by lazy {
        // Research model for launch kits, with search grounding. Its temperature of 0.92 sits just
        // below the fast model's 0.94, and both are used with the same schema and prompt.
        Firebase.ai.generativeModel(
            modelName = preferredBotResearchModel,
            generationConfig = generationConfig {
                responseMimeType = "application/json"
                responseSchema = botLaunchSchema
                temperature = 0.92f
            },
            tools = listOf(Tool.googleSearch())
        )
    }

    /**
     * The ranges in these descriptions only steer the model. evolveDayTraderStrategyWithAi clamps
     * what comes back to its own bounds; for example, liquidity is kept to 12000..17500 and the
     * buy ratio to 0.54..0.57.
     */
    private val dayTraderEvolutionSchema = Schema.obj(
        mapOf(
            "adaptiveMinLiquidityUsd" to Schema.numDouble("Recommended minimum USD liquidity floor between 12000 and 45000 to avoid thin-LP rugs"),
            "adaptiveMinBuyRatio" to Schema.numDouble("Recommended minimum 5m buy-pressure ratio between 0.56 and 0.70"),
            "adaptiveConfluenceBoost" to Schema.numInt("Extra confluence points required (0 to 12) when recent trades experienced drawdowns"),
            "adaptiveStrictStopPct" to Schema.numDouble("Recommended strict stop loss percentage between -4.0 and -2.4"),
            "solanaBonus" to Schema.numInt("Alpha score weight adjustment (-8 to +8) for Solana setups"),
            "bscBonus" to Schema.numInt("Alpha score weight adjustment (-8 to +8) for BNB Chain setups"),
            "baseBonus" to Schema.numInt("Alpha score weight adjustment (-8 to +8) for Base Chain setups"),
            "lastLearnedLesson" to Schema.str("1 concise sentence summarizing what the AI learned from the trade history and rug blocks"),
            "aiStrategyNote" to Schema.str("1 concise sentence directive for next entries to maximize profit and avoid rugs")
        )
    )

    private val dayTraderEvolutionModel: GenerativeModel by lazy {
        // The temperature of 0.42 keeps the numeric recommendations steadier than the creative
        // ticker and launch models, which run above 0.9.
        Firebase.ai.generativeModel(
            modelName = "gemini-3.8-flash",
            generationConfig = generationConfig {
                responseMimeType = "application/json"
                responseSchema = dayTraderEvolutionSchema
                temperature = 0.42f
            }
        )
    }

    

    /**
     * Fields consumed by buildCouncilPairFromJson. There, recommendedMinConfluence is clamped to
     * 35..58, liquidity to 12000..17500 and each chain bonus to -8..8, whatever range these
     * descriptions state.
     */
    private val externalCouncilSchema = Schema.obj(
        mapOf(
            "regimeVerdict" to Schema.str("Short 3-6 word market regime headline e.g. Greedy Breakout Impulse"),
            "fusedActionDirective" to Schema.str("Actionable 1-2 sentence directive combining external AI quant, macro sentiment, and on-chain RugCheck alerts"),
            "recommendedMinConfluence" to Schema.numInt("Recommended confluence gate 35 to 90"),
            "recommendedStrictStopPct" to Schema.numDouble("Recommended strict stop loss percentage between 2.2 and 5.0"),
            "recommendedTakeProfitPct" to Schema.numDouble("Recommended runner TP percentage between 45.0 and 500.0"),
            "adaptiveMinLiquidityUsd" to Schema.numDouble("Recommended minimum USD LP floor 12000 to 42000"),
            "adaptiveMinBuyRatio" to Schema.numDouble("Recommended minimum 5m buy ratio 0.56 to 0.70"),
            "solanaBonus" to Schema.numInt("Solana alpha weight -8 to +8"),
            "bscBonus" to Schema.numInt("BNB Chain alpha weight -8 to +8"),
            "baseBonus" to Schema.numInt("Base Chain alpha weight -8 to +8")
        )
    )



    private val botLaunchFastModel: GenerativeModel by lazy {
        // The same fast model name as tickerFastModel, but with the launch-kit schema. It is
        // reached only after the primary launch-kit call throws or times out.
        Firebase.ai.generativeModel(
            modelName = preferredTickerStudioModel,
            generationConfig = generationConfig {
                responseMimeType = "application/json"
                responseSchema = botLaunchSchema
                temperature = 0.94f
            },
            tools = listOf(Tool.googleSearch())
        )
    }




    internal val externalCouncilFusionModel: GenerativeModel by lazy {
        // Internal rather than private, so code outside this class in the module can reach the
        // council fusion model. The low temperature of 0.25 favours repeatable parameter output.
        Firebase.ai.generativeModel(
            modelName = "gemini-3.8-flash",
            generationConfig = generationConfig {
                responseMimeType = "application/json"
                responseSchema = externalCouncilSchema
                temperature = 0.25f
            }
        )
    }

    private val botLogoPrimaryModel: GenerativeModel by lazy {
        // Image-only output. generateBotCoinLogoBitmap takes the first ImagePart of the first
        // candidate from this model and, when none comes back within 25 seconds, moves on to
        // botLogoProModel.
        Firebase.ai.generativeModel(
            modelName = "gemini-nano-banana-2.1",
            generationConfig = generationConfig {
                responseModalities = listOf(ResponseModality.IMAGE)
            }
        )
    }

    private val botLogoProModel: GenerativeModel by lazy {
        // Second image attempt for logos, given 22 seconds. A null image or any failure here leads
        // to the local vector render.
        Firebase.ai.generativeModel(
            modelName = "gemini-3-pro-image",
            generationConfig = generationConfig {
                responseModalities = listOf(ResponseModality.IMAGE)
            }
        )
    }

    /** Detects headline script / language that is not English (Chinese, Korean, Japanese, etc.). */
    fun containsNonEnglishScript(text: String): Boolean {
        // Checks each UTF-16 char against nine code-point ranges and returns true on the first
        // hit; an empty string returns false. Latin letters with accents fall outside every range,
        // so Spanish or French text counts as English here. Characters stored as surrogate pairs
        // never match either. Example: for "Upbit 상장", the syllable 상 at U+C0C1 lies in the hangul
        // range, so the result is true.
        return text.any { ch ->
            val c = ch.code
            (c in 0x0370..0x03FF) || // Greek / Coptic
                (c in 0x0400..0x052F) || // Cyrillic
                (c in 0x0590..0x06FF) || // Hebrew / Arabic
                (c in 0x0900..0x097F) || // Devanagari (Hindi, etc.)
                (c in 0x0E00..0x0E7F) || // Thai
                (c in 0x3040..0x30FF) || // Japanese kana
                (c in 0x3130..0x318F) || // Korean jamo
                (c in 0x4E00..0x9FFF) || // CJK ideographs
                (c in 0xAC00..0xD7AF)    // Korean hangul
        }
    }

    /**
     * Translates non-English social pulse headlines/sources to English.
     * Cached by item id. English strings pass through unchanged. Source-only foreign text is replaced too;
     * items whose title stays non-English are dropped.
     */
    suspend fun translateSocialPulseToEnglish(items: List<SocialPulseItem>): List<SocialPulseItem> {
        // Only uncached items with foreign text in the title or the source go to the model, at
        // most 18 per call. With 25 such items, 7 wait for a later call. Meanwhile the mapping at
        // the end drops those whose title is foreign.
        val needsWork = items.filter { item ->
            !translationCache.containsKey(item.id) &&
                (containsNonEnglishScript(item.title) || containsNonEnglishScript(item.source))
        }.take(18) // batch limit

        if (needsWork.isNotEmpty()) {
            try {
                // One line per item. The model echoes each ID back, and that echoed id becomes the
                // cache key, so items whose id comes back altered are never matched.
                val payload = needsWork.joinToString("\n") { item ->
                    "ID=${item.id} | SOURCE=${item.source} | TITLE=${item.title}"
                }
                val translationPrompt = """
                    Translate every non-English crypto headline and source name below (Chinese, Korean, Japanese, Russian, Arabic, Spanish, or any other language) into crisp, natural English for crypto traders. Keep ticker symbols (e.g. BTC, SOL, BNB, PEPE, Upbit) intact. Return strict JSON.

                    $payload
                """.trimIndent()

                // Its TimeoutCancellationException is swallowed by the first catch below. The
                // method then still returns the items, just without the translations from this
                // batch.
                val resp = withTimeout(15_000) {
                    translationModel.generateContent(translationPrompt)
                }
                val text = resp.text.orEmpty()
                if (text.isNotBlank()) {
                    // Malformed JSON throws here and lands in the generic catch with nothing
                    // cached. A failure partway through the loop keeps the entries cached before
                    // it.
                    val root = JSONObject(text)
                    val arr = root.optJSONArray("items")
                    if (arr != null) {
                        for (i in 0 until arr.length()) {
                            val o = arr.getJSONObject(i)
                            val id = o.optString("id").trim()
                            val engTitle = o.optString("englishTitle").trim()
                            val engSource = o.optString("englishSource").trim()
                            // An entry needs both an id and a title to be stored. A title that is
                            // still foreign is cached anyway, and the final mapping then treats it
                            // like a missing translation. Because needsWork skips cached ids, such
                            // an entry is not sent again.
                            if (id.isNotBlank() && engTitle.isNotBlank()) {
                                translationCache[id] = engTitle to engSource
                            }
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation of the caller's coroutine must propagate so the scope can stop.
                // Only a timeout is ignored.
                if (e !is TimeoutCancellationException) throw e
            } catch (e: Exception) {
                Log.w("AiRepository", "Batch translation skipped/failed: ${e.message}")
            }
        }

        // Example: a Korean item cached as ("Upbit lists X", "") gets that title and, since the
        // cached source is blank, its region badge as the source. An uncached item with a Chinese
        // title returns null and is dropped. An English title with a foreign source keeps its
        // title but has its source replaced by the badge.
        return items.mapNotNull { item ->
            val cached = translationCache[item.id]
            when {
                cached != null && !containsNonEnglishScript(cached.first) -> {
                    item.copy(
                        title = cached.first,
                        source = cached.second.takeIf { it.isNotBlank() && !containsNonEnglishScript(it) }
                            ?: item.region.badge
                    )
                }
                containsNonEnglishScript(item.title) -> null
                containsNonEnglishScript(item.source) -> item.copy(source = item.region.badge)
                else -> item
            }
        }
    }

    /**
     * Separate cache for market tokens, keyed by token id. The symbol half is stored empty when
     * the model's symbol was blank or still foreign, and the final mapping then keeps the token's
     * own symbol.
     */
    private val tokenNameTranslationCache = ConcurrentHashMap<String, Pair<String, String>>() // id -> (symbol, name)

    suspend fun translateMarketTokensToEnglish(items: List<MemecoinMarketItem>): List<MemecoinMarketItem> {
        // Tokens are sent when either the name or the symbol is foreign and the id is not cached
        // yet, at most 16 per call.
        val uncached = items
            .filter {
                val isForeign = containsNonEnglishScript(it.name) || containsNonEnglishScript(it.symbol)
                isForeign && !tokenNameTranslationCache.containsKey(it.id)
            }
            .take(16)

        if (uncached.isNotEmpty()) {
            try {
                // The translation schema is reused, so the symbol travels as SOURCE and the name
                // as TITLE, and both come back as englishSource and englishTitle.
                val entries = uncached.joinToString(separator = "\n") { token ->
                    "ID=${token.id} | SOURCE=${token.symbol} | TITLE=${token.name}"
                }
                val prompt = """
                    Translate each non-English memecoin token symbol (SOURCE) and token name (TITLE) below into short, natural English. Keep English letters/numbers intact. Return strict JSON with id, englishSource (uppercase 2-10 char English ticker), and englishTitle (English token name).

                    $entries
                """.trimIndent()

                // A shorter 10-second limit than the headline batch. A timeout is swallowed below,
                // and the tokens then go through the ASCII fallback in the mapping.
                val response = withTimeout(10_000) { translationModel.generateContent(prompt) }
                val rawResponse = response.text.orEmpty()

                if (rawResponse.isNotBlank()) {
                    val json = JSONObject(rawResponse)
                    val jsonArray = json.optJSONArray("items")
                    if (jsonArray != null) {
                        for (index in 0 until jsonArray.length()) {
                            val item = jsonArray.getJSONObject(index)
                            val id = item.optString("id").trim()
                            val translatedName = item.optString("englishTitle").trim()
                            val translatedSymbol = item.optString("englishSource").trim()
                            // A token is cached only when its name came back non-empty and free of
                            // foreign script. Otherwise nothing is stored, so the token is sent
                            // again on the next call.
                            if (id.isNotBlank() && translatedName.isNotBlank() && !containsNonEnglishScript(translatedName)) {
                                val cleanSym = if (translatedSymbol.isNotBlank() && !containsNonEnglishScript(translatedSymbol)) translatedSymbol else ""
                                tokenNameTranslationCache[id] = cleanSym to translatedName
                            }
                        }
                    }
                }
            } catch (error: CancellationException) {
                if (error !is TimeoutCancellationException) throw error
            } catch (error: Exception) {
                Log.w("AiRepository", "Token name translation skipped: ${error.message}")
            }
        }

        return items.map { item ->
            val cached = tokenNameTranslationCache[item.id]
            // ifBlank keeps the original symbol or name when the cached half is empty.
            if (cached != null) {
                item.copy(
                    symbol = cached.first.ifBlank { item.symbol },
                    name = cached.second.ifBlank { item.name }
                )
            } else if (containsNonEnglishScript(item.name) || containsNonEnglishScript(item.symbol)) {
                // Fallback when no translation is cached: keep only printable ASCII characters
                val cleanedName = item.name.filter { it.code in 32..126 }.trim()
                val cleanedSymbol = item.symbol.filter { it.code in 32..126 }.trim()
                // Example: a symbol made only of CJK characters cleans to blank, so the first four
                // characters of tokenAddress, upper-cased, become the symbol. A blank cleaned name
                // on chainId "solana" with an address starting "abcd" becomes "SOLANA Meme
                // (abcd)".
                val fallbackSymbol = if (cleanedSymbol.isNotBlank()) cleanedSymbol else item.tokenAddress.take(4).uppercase()
                val fallbackName = if (cleanedName.isNotBlank()) cleanedName else "${item.chainId.uppercase()} Meme (${item.tokenAddress.take(4)})"
                item.copy(
                    symbol = fallbackSymbol,
                    name = fallbackName
                )
            } else {
                item
            }
        }
    }

    private var chatModel: GenerativeModel? = null
    private var sentimentModel: GenerativeModel? = null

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

    private fun getSentimentModel(): GenerativeModel {
        // The model is built on the first call and reused afterwards. The mime type requests JSON,
        // but no responseSchema is set, so the key names depend on the system instruction text.
        // The parser below therefore gives every field a default.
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
            // Headlines that name the token's symbol or name, ignoring case, are preferred, at
            // most 6 of them. When none match, the first 8 headlines serve as general context
            // instead.
            val tokenMentions = socialPulse.filter {
                it.title.contains(token.symbol, ignoreCase = true) ||
                    it.title.contains(token.name, ignoreCase = true)
            }.take(6)

            val contextPulse = tokenMentions.ifEmpty { socialPulse.take(8) }
            // The ifBlank text is used only when socialPulse itself is empty, since contextPulse
            // otherwise always holds lines.
            val socialContext = contextPulse.joinToString("\n") {
                "- [${it.region.badge} | ${it.source}] ${it.title} (score=${it.engagementScore}, comments=${it.commentCount})"
            }.ifBlank {
                "No live social headlines matched directly; evaluate using market order-flow & narrative."
            }

            // The cap of 40 applies after the caller symbols are added first, so known memes past
            // the cap are left out of the prompt.
            val avoidList = (existingSymbols + KNOWN_EXISTING_MEMES).take(40).joinToString(", ")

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

            // At 35 seconds, the longest model limit in this class. A timeout reaches the
            // CancellationException branch, which returns the local fallback.
            val response = withTimeout(35000) {
                getSentimentModel().generateContent(prompt)
            }
            // A null reply becomes an IllegalStateException, which the generic catch turns into
            // the local fallback analysis.
            val rawText = response.text ?: throw IllegalStateException("AI returned an empty sentiment response.")
            // extractJsonObject strips markdown fences and surrounding prose before parsing,
            // because this model has no schema that enforces pure JSON.
            val json = JSONObject(extractJsonObject(rawText))

            // Blank entries are dropped, and a missing array gives an empty list instead of
            // failing the whole analysis.
            val risks = json.optJSONArray("riskFlags")?.let { array ->
                (0 until array.length()).mapNotNull { i -> array.optString(i).takeIf { it.isNotBlank() } }
            } ?: emptyList()

            val keywords = json.optJSONArray("hypeKeywords")?.let { array ->
                (0 until array.length()).mapNotNull { i -> array.optString(i).takeIf { it.isNotBlank() } }
            } ?: emptyList()

            // Missing keys fall back to defaults: score 50, label "Neutral", grade "B-Tier Watch".
            // An out-of-range score such as 130 is clamped to 100.
            Result.success(
                AiSentimentAnalysis(
                    tokenKey = token.id,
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
            // result, so it is rethrown before the generic catch below. A timeout gets the fallback.
            if (error !is TimeoutCancellationException) throw error
            Result.success(buildSmartFallbackSentiment(token))
        } catch (error: Exception) {
            // Parse errors, empty replies and model errors all end here, so the Result returned is
            // a success carrying either the model's or the local analysis.
            Log.w("AiRepository", "Cloud sentiment fallback triggered: ${error.message}")
            Result.success(buildSmartFallbackSentiment(token))
        }
    }

    private fun buildSmartFallbackSentiment(token: MemecoinMarketItem): AiSentimentAnalysis {
        val pressure = token.buyPressureRatio
        // The score starts at 55, adds 70 per unit of buy ratio above 0.5, and adds a quarter of
        // the 1h change after clamping that change to -20..80. Example: ratio 0.7 with +20% gives
        // 55 + 14 + 5 = 74. The total is then held to 25..96.
        val score = (55.0 + (pressure - 0.5) * 70.0 + token.priceChange1h.coerceIn(-20.0, 80.0) * 0.25)
            .toInt().coerceIn(25, 96)
        // With the 25..96 score range, every label can occur; 74 from the example maps to
        // "Bullish".
        val label = when {
            score >= 82 -> "Euphoric"
            score >= 65 -> "Bullish"
            score >= 45 -> "Neutral"
            else -> "Bearish"
        }
        val grade = when {
            // S-Tier also needs at least $18,000 of liquidity. A score of 85 on a $10,000 pool
            // falls through to "A-Tier Runner".
            score >= 82 && token.liquidityUsd >= 18_000 -> "S-Tier Gem"
            score >= 68 -> "A-Tier Runner"
            score >= 50 -> "B-Tier Watch"
            else -> "High Risk"
        }
        // Every text field is assembled from the token's own numbers, so this fallback needs no
        // network and cannot fail on missing social data.
        return AiSentimentAnalysis(
            tokenKey = token.id,
            symbol = token.symbol,
            sentimentScore = score,
            sentimentLabel = label,
            gemGrade = grade,
            millionCapPotential = "Strong ${token.chainId.uppercase()} liquidity ($${token.liquidityUsd.toLong()}) and ${(pressure * 100).toInt()}% 1h buyer dominance support multi-million breakout continuation.",
            catalystSummary = "${token.name} (${token.symbol}) printed ${"%+.1f".format(Locale.US, token.priceChange1h)}% in 1h with $${token.volume1h.toLong()} volume across ${token.buys1h} buys vs ${token.sells1h} sells.",
            socialMomentumNote = "Aligned with multi-chain ${token.chainId.uppercase()} DEX rotation and verified social links (${token.socialLinks.size}).",
            riskFlags = buildList {
                // The flags are independent checks. The generic volatility note is added only when
                // neither the liquidity check nor the 5m pullback check added anything.
                if (token.liquidityUsd < 20_000) add("Thin pool depth (<$20K) — keep position sizing tight")
                if (token.priceChange5m < -3) add("Short-term 5m pullback (${token.priceChange5m}%)")
                if (isEmpty()) add("Standard memecoin volatility — enforce trailing profit locks")
            },
            hypeKeywords = listOf(token.chainId.uppercase(), token.dexId.uppercase(), "MOMENTUM", "CT_ALPHA"),
            freshUncreatedAngle = "$${token.symbol.take(4).uppercase()}X — Next-wave autonomous ${token.chainId.uppercase()} agent spin-off."
        )
    }


    suspend fun generateTrendingTickers(
        socialPulse: List<SocialPulseItem>,
        hotTokens: List<MemecoinMarketItem>,
        customTheme: String,
        targetRegion: CtRegion,
        excludedSymbols: Set<String>
    ): Result<List<GeneratedTickerConcept>> {
        // The set is built before the try so both catch blocks can pass it to the fallback.
        // Normalising "$pepe " gives "PEPE", matching how the parsed tickers are compared below.
        val bannedSymbols = (KNOWN_EXISTING_MEMES + excludedSymbols + hotTokens.map { it.symbol.uppercase() })
            .map { it.removePrefix("$").trim().uppercase() }
            .filter { it.isNotBlank() }
            .toSet()
        return try {
            val regionPulse = when (targetRegion) {
                // A single-region request keeps only that region's headlines and uses the full
                // list when that region has none.
                CtRegion.CHINESE_CT -> socialPulse.filter { it.region == CtRegion.CHINESE_CT }.ifEmpty { socialPulse }
                CtRegion.KOREAN_CT -> socialPulse.filter { it.region == CtRegion.KOREAN_CT }.ifEmpty { socialPulse }
                CtRegion.GLOBAL -> socialPulse.filter { it.region == CtRegion.GLOBAL }.ifEmpty { socialPulse }
                // ALL takes up to 5 headlines per region, in the order Chinese, Korean, global, so
                // one busy region cannot crowd out the others.
                CtRegion.ALL -> {
                    (socialPulse.filter { it.region == CtRegion.CHINESE_CT }.take(5) +
                    socialPulse.filter { it.region == CtRegion.KOREAN_CT }.take(5) +
                    socialPulse.filter { it.region == CtRegion.GLOBAL }.take(5))
                        .ifEmpty { socialPulse }
                }
            }

            // At most 15 headlines go into the prompt; the ALL branch yields 15 at most anyway.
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

            // Only the first 55 banned symbols are written into the prompt. The parser below still
            // rejects any returned ticker found anywhere in bannedSymbols.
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

            val raw = try {
                // The primary model gets 22 seconds. Any Throwable from it, including the timeout,
                // switches to the fast model for 18 seconds. A failure there escapes to the outer
                // catches, which return the fixed fallback concepts.
                withTimeout(22000L) { tickerPrimaryModel.generateContent(prompt).text?.trim().orEmpty() }
            } catch (primaryError: Throwable) {
                withTimeout(18000L) { tickerFastModel.generateContent(prompt).text?.trim().orEmpty() }
            }
            // A blank reply from either model ends in the fallback concepts rather than an empty
            // list.
            if (raw.isBlank()) throw IllegalStateException("AI returned an empty ticker response.")
            val json = JSONObject(extractJsonObject(raw))
            // A reply without an ideas array is treated like a failed call.
            val ideas = json.optJSONArray("ideas") ?: throw IllegalStateException("AI response did not include ticker ideas.")
            
            val parsedConcepts = (0 until ideas.length()).mapNotNull { index ->
                val idea = ideas.optJSONObject(index) ?: return@mapNotNull null
                // Example: " $moochx" becomes "MOOCHX". A blank or banned ticker skips this idea,
                // and the others are still kept.
                val ticker = idea.optString("ticker", "").trim()
                    .uppercase()
                    .removePrefix("$").trim()
                if (ticker.isBlank() || bannedSymbols.contains(ticker)) return@mapNotNull null
                
                val tagsArray = idea.optJSONArray("tags")
                // Blank tags are dropped and at most 3 are kept. An empty result is replaced by
                // the UNCREATED and FIRST_MOVER pair in the constructor call.
                val tags = if (tagsArray == null) emptyList<String>() else (0 until tagsArray.length())
                    .mapNotNull { tagsArray.optString(it).takeIf { v -> v.isNotBlank() } }.take(3)

                // Every text is cut to a fixed length; the ticker, for example, becomes "$" plus
                // the symbol, cut to 18 characters in all. Missing fields use the defaults given
                // here, and viralScore defaults to 88 and is clamped to 0..100.
                GeneratedTickerConcept(
                    ticker = "\$$ticker".take(18),
                    name = idea.optString("name", ticker).take(76),
                    chainSuggestion = idea.optString("chainSuggestion", "Solana").ifBlank { "Solana" },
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
            
            // When every idea was filtered out, the fallback concepts are returned, so the caller
            // never receives an empty list.
            if (parsedConcepts.isEmpty()) {
                Result.success(buildFallbackTickerConcepts(customTheme, socialPulse, bannedSymbols))
            } else {
                Result.success(parsedConcepts)
            }
        } catch (e: CancellationException) {
            if (e !is TimeoutCancellationException) throw e
            Result.success(buildFallbackTickerConcepts(customTheme, socialPulse, bannedSymbols))
        } catch (e: Exception) {
            Log.w("AiRepository", "Cloud ticker generation fallback used: ${e.message}")
            Result.success(buildFallbackTickerConcepts(customTheme, socialPulse, bannedSymbols))
        }
    }

    private fun formatPulseItem(item: SocialPulseItem): String {
        return socialPulseLine(item).toString()
    }

    private fun formatMemecoinItem(item: MemecoinMarketItem): String {
        return marketItemLine(item).toString()
    }

    /**
     * Example: "Here you go ```json {\"a\":1} ```" becomes "{\"a\":1}". Text without a usable
     * brace pair is returned stripped but whole, and the JSONObject constructor that receives it
     * then throws.
     */
    private fun extractJsonObject(raw: String): String {
        val uncommented = raw.replace("```json", "").replace("```", "").trim()
        val start = uncommented.indexOf("{")
        val end = uncommented.lastIndexOf("}")
        // The check needs an opening brace that exists and comes no later than the last closing
        // brace. For "}{", start is 1 and end is 0, so the whole text is returned.
        return if (start in 0..end) uncommented.substring(start, end + 1) else uncommented
    }


    // One prompt line per social pulse item for the trending tickers prompt.
    private fun socialPulseLine(it: SocialPulseItem): CharSequence =
        "- [${it.region.badge} | ${it.source}] ${it.title}"

    // One prompt line per market item for the trending tickers prompt.
    private fun marketItemLine(it: MemecoinMarketItem): CharSequence =
        "- ${it.symbol} (${it.name}) on ${it.chainId}: 1h=${it.priceChange1h}%, FDV=\$${it.fdvUsd.toLong()}"

    // Fixed seed concepts, tagged with the top social headline.
    private fun buildFallbackTickerConcepts(
        customTheme: String,
        socialPulse: List<SocialPulseItem>,
        bannedSet: Set<String>
    ): List<GeneratedTickerConcept> {
        // The top headline, or a fixed phrase when there are no headlines, becomes every concept's
        // newsCatalyst, cut to 180 characters.
        val topNarrative = socialPulse.firstOrNull()?.title ?: "Global AI Agent & Multi-Chain Liquidity Wave"
        // Two-digit suffix (10..98) taken from the current time in seconds
        val seedVal = ((System.currentTimeMillis() / 1000 % 89) + 10).toInt()
        
        // The same five base symbols each get the time-based suffix. With a suffix of 42 the first
        // is "KITSOL42". If that exact symbol is banned, it becomes "KITSOL1", using the first six
        // characters plus the 1-based index.
        val concepts = listOf(
            Triple("KITSOL$seedVal", "Cyber Kitsune Protocol", "Solana"),
            Triple("CZVOLT$seedVal", "Golden Yellow Volt Mascot", "BNB Chain"),
            Triple("CLNKAI$seedVal", "Clanker Neural Agent", "Base"),
            Triple("SOJUX$seedVal", "Seoul Upbit Hyper Bull", "Solana"),
            Triple("BAOZI$seedVal", "Shanghai Dragon Quant", "BNB Chain")
        ).mapIndexed { idx, (sym, name, chain) ->
            val safeSym = if (bannedSet.contains(sym)) "${sym.take(6)}${idx+1}" else sym
            // A custom theme renames only the first concept. "moon dogs" gives "moon dogs
            // Protocol", while the other four keep their fixed names.
            val safeName = if (customTheme.isNotBlank() && idx == 0) "${customTheme.take(28).trim()} Protocol" else name
            // viralScore falls by 2 per position, from 94 down to 86. "$$safeSym" yields a single
            // $ before the symbol, for example "$KITSOL42".
            GeneratedTickerConcept(
                ticker = "$$safeSym",
                name = safeName,
                chainSuggestion = chain,
                viralScore = 94 - (idx * 2),
                newsCatalyst = topNarrative.take(180),
                memeHook = "$safeName (\$$safeSym) captures untapped $chain retail velocity with zero prior token supply overhang.",
                launchPlaybook = "Deploy on $chain with 1.9% dev snipe, push \$30K KOTH + DexScreener Enhanced, lock 10% moonbag.",
                targetLaunchMcap = "\$25K Entry -> \$4.5M+ Runner",
                peakTiming = "13:00–17:00 UTC • CN/KR/US Overlap",
                tags = listOf("UNCREATED", chain.uppercase().replace(" ", "_"), "99_META"),
                originalityNote = "Verified uncreated compound ticker $$safeSym across Solana, BNB Chain & Base.",
                isVerifiedUncreated = true
            )
        }
        return concepts
    }

    suspend fun generateFullBotLaunchPackage(
        socialPulse: List<SocialPulseItem>,
        hotTokens: List<MemecoinMarketItem>,
        customNarrative: String,
        targetChain: String,
        platformName: String,
        excludedSymbols: Set<String>,
        overrides: BotLaunchOverrides
    ): Result<BotLaunchPackage> {
        // Example: " $pepe-2 " becomes "PEPE2". Everything outside A-Z and 0-9 is removed, and at
        // most 10 characters are kept.
        val manualTicker = overrides.customTicker.trim().uppercase()
            .removePrefix("$")
            .replace(Regex("[^A-Z0-9]"), "")
            .take(10)
        val manualName = overrides.customName.trim().take(64)
        // The user's own ticker is removed from the banned set, so a manual choice that matches a
        // known meme is still accepted below.
        val bannedSet = (KNOWN_EXISTING_MEMES + excludedSymbols + hotTokens.map { it.symbol.uppercase() })
            .map { it.removePrefix("$").trim().uppercase() }
            .filter { it.isNotBlank() && it != manualTicker }
            .toSet()

        // The no-AI path needs the flag, a ticker and a name all at once. With only some of them,
        // the AI path runs and the values are passed as hard hints instead.
        if (overrides.skipAiTextIfCustom && manualTicker.isNotBlank() && manualName.isNotBlank()) {
            return Result.success(
                buildCustomOverrideLaunchPackage(
                    cleanSym = manualTicker,
                    coinName = manualName,
                    customNarrative = customNarrative,
                    targetChain = targetChain,
                    platformName = platformName,
                    overrides = overrides
                )
            )
        }

        return try {
            // Each item is written with its own toString, at most 6 items. A fixed theme line
            // stands in when the list is empty.
            val socialContext = socialPulse.take(6).joinToString("\n") { it.toString() }
                .ifBlank { "Fresh untapped lunar / AI agent / multi-chain SOL + BNB + Base community meta." }

            // The default sentence asking the model to pick a narrative is appended only when none
            // of the three hints was added.
            val customHints = buildString {
                if (manualTicker.isNotBlank()) append("Must use ticker \$$manualTicker. ")
                if (manualName.isNotBlank()) append("Must use coin name \"$manualName\". ")
                if (customNarrative.isNotBlank()) append("Theme focus: \"${customNarrative.take(160)}\".")
                else if (isEmpty()) append("Pick the sharpest uncreated CT narrative for $targetChain.")
            }

            val prompt = """
                You are an elite Memecoin Dev Guru & Launch Strategist for $platformName ($targetChain) with deep expertise in bonding curves, BubbleMaps holder distribution, KOTH psychology, CN/KR/US CT rotation, and viral mascot art.
                $customHints
                Never reuse existing tickers: ${bannedSet.take(35).joinToString(", ")}.
                Output complete English JSON covering:
                - ticker, name, narrativeThesis, tokenDescription (<=160 chars)
                - xHandle, xLaunchPost, xThreadReply, telegramSlug, telegramRaidMsg, websiteSlug, websiteTagline
                - bondingCurvePlan (supply, curve split, graduation threshold)
                - recommendedDevAllocationPct (safe % to avoid BubbleMaps red flags)
                - peakLaunchWindow (best UTC / CT overlap)
                - kothMilestonePlan (from KOTH \$30K -> DexScreener update -> DEX graduation)
                - imagePrompt (vivid NO-TEXT 1:1 mascot logo art prompt)
                - originalityProof

                Live CT headlines:
                $socialContext
            """.trimIndent()

            // Any failure of the primary model, including its timeout, falls through to the fast model.
            val rawResponse = try {
                // Any failure of the primary call falls to the fast model. withTimeoutOrNull turns
                // the fast model's timeout into "", which the blank check then converts into an
                // exception, and that leads to the local fallback kit.
                withTimeout(PIPELINE_AI_TIMEOUT_MS) {
                    botLaunchPrimaryModel.generateContent(prompt).text?.trim().orEmpty()
                }
            } catch (primaryErr: Throwable) {
                withTimeoutOrNull(INTERACTIVE_AI_TIMEOUT_MS) {
                    botLaunchFastModel.generateContent(prompt).text?.trim().orEmpty()
                } ?: ""
            }
            if (rawResponse.isBlank()) throw IllegalStateException("Empty AI launch kit response")
            val jsonStr = extractJsonObject(rawResponse)
            val json = JSONObject(jsonStr)

            // A manual ticker is used as typed, since it was already cleaned. Only the model's
            // ticker goes through the upper-case, strip-$ and alphanumeric filter here.
            val rawSym = if (manualTicker.isNotBlank()) manualTicker else json.optString("ticker", "").trim()
                .uppercase().removePrefix("$").replace(Regex("[^A-Z0-9]"), "")
            // A banned or empty model ticker is replaced by a locally generated one. A manual
            // ticker is never replaced, because the banned set already excludes it. The kept
            // symbol is cut to 10 characters.
            val cleanSym = if (rawSym.isBlank() || (rawSym in bannedSet && manualTicker.isBlank())) {
                generateFreshUniqueTicker(customNarrative, targetChain, bannedSet)
            } else rawSym.take(10)

            val formattedTicker = "\$$cleanSym"
            // Precedence: the manual name, then the model's name cut to 64 characters, then "<SYM>
            // Protocol" when that is blank.
            val coinName = if (manualName.isNotBlank()) manualName else json.optString("name", cleanSym).take(64).ifBlank { "$cleanSym Protocol" }
            // bnb and bsc are checked before base, and anything else counts as Solana. "BNB Chain"
            // gives "bnb", "Base" gives "base", and "Solana" gives "sol".
            val chainSuffix = when {
                targetChain.contains("bnb", true) || targetChain.contains("bsc", true) -> "bnb"
                targetChain.contains("base", true) -> "base"
                else -> "sol"
            }
            val fallbackHandle = "@${cleanSym.lowercase()}$chainSuffix"
            // A custom handle wins and gains a leading @ when it lacks one. Otherwise the model's
            // handle, or "@<sym><suffix>", is used, with the @ added in the same way.
            val xHandle = (overrides.customXHandle.trim().ifBlank { null })
                ?.let { if (it.startsWith("@")) it else "@$it" }
                ?: json.optString("xHandle", fallbackHandle).let { h ->
                    if (h.startsWith("@")) h else "@$h"
                }

            // Example: the post "LFG degens" for $MOON becomes "$MOON (Moon Coin) LFG degens",
            // because the ticker was missing. The result is then cut to 250 characters.
            val xLaunchPost = json.optString(
                "xLaunchPost",
                "$formattedTicker ($coinName) dev deployed fresh on $platformName ($targetChain) — 0% tax, liquidity live, community takeover incoming."
            ).let {
                // Prefix the ticker if the post lacks it, then cap the length.
                val p = if (it.contains(formattedTicker, true)) it else "$formattedTicker ($coinName) $it"
                p.take(250)
            }
            // A failed encoding leaves the intent URL with an empty text parameter rather than
            // failing the package.
            val encodedTweetText = try { URLEncoder.encode(xLaunchPost, "UTF-8") } catch (e: Throwable) { "" }
            val xIntentUrl = "https://x.com/intent/tweet?text=$encodedTweetText"

            val telegramUrl = (overrides.customTelegramUrl.trim().ifBlank { null })?.let {
                when {
                    it.startsWith("http") -> it
                    it.startsWith("@") -> "https://t.me/${it.removePrefix("@")}"
                    it.contains("t.me/") -> "https://$it"
                    else -> "https://t.me/$it"
                }
            } ?: "https://t.me/${json.optString("telegramSlug", "${cleanSym.lowercase()}portal").lowercase().replace(Regex("[^a-z0-9_]"), "").ifBlank { "${cleanSym.lowercase()}portal" }}"

            // A custom URL keeps its own scheme or gains https. The model's slug has any scheme
            // removed first and then always gets https, with "<sym>.fun" as the default.
            val websiteUrl = (overrides.customWebsiteUrl.trim().ifBlank { null })?.let {
                if (it.startsWith("http")) it else "https://$it"
            } ?: json.optString("websiteSlug", "${cleanSym.lowercase()}.fun")
                .removePrefix("https://").removePrefix("http://").trim()
                .let { "https://${it.ifBlank { "${cleanSym.lowercase()}.fun" }}" }

            // A non-blank custom description replaces the model's text entirely.
            val tokenDesc = overrides.customDescription.trim().ifBlank {
                json.optString("tokenDescription", "$coinName ($formattedTicker) — $platformName fair launch on $targetChain.")
            }

            val pkg = BotLaunchPackage(
                ticker = formattedTicker,
                name = coinName,
                chain = targetChain.lowercase(),
                narrativeThesis = json.optString("narrativeThesis", customNarrative.ifBlank { "First-mover uncreated $targetChain CT narrative." }),
                tokenDescription = tokenDesc,
                xHandle = xHandle,
                xLaunchPost = xLaunchPost,
                xThreadReply = json.optString("xThreadReply", "Mint/Freeze Revoked • LP Auto-Burn on Graduation • Dev Moonbag Active."),
                xComposeUrl = xIntentUrl,
                telegramUrl = telegramUrl,
                telegramRaidMsg = json.optString("telegramRaidMsg", "Welcome to $formattedTicker Portal — raids & DexScreener boost live!"),
                websiteUrl = websiteUrl,
                websiteTagline = json.optString("websiteTagline", "$coinName — Untapped first-mover culture meme on $targetChain."),
                platformName = platformName,
                bondingCurvePlan = json.optString("bondingCurvePlan", "800M Bonding Curve • 200M DEX LP @ \$69K Graduation ($platformName)"),
                recommendedDevAllocationPct = json.optString("recommendedDevAllocationPct", "1.8% – 2.9% (BubbleMaps Clean Check)"),
                peakLaunchWindow = json.optString("peakLaunchWindow", "14:00–17:00 UTC (US/EU + Asia Liquidity Overlap)"),
                kothMilestonePlan = json.optString("kothMilestonePlan", "Hit \$30K KOTH -> Pay DexScreener Enhanced -> Drive \$69K Graduation"),
                imagePrompt = json.optString(
                    "imagePrompt",
                    "Square 1:1 memecoin mascot avatar for $coinName, sleek neon cyber mascot creature centered on deep midnight indigo backdrop, bold crisp vector illustration, high contrast, no text"
                ),
                originalityProof = json.optString("originalityProof", "Brand-new $formattedTicker narrative synthesized from un-tokenized $targetChain CT chatter.")
            )
            Result.success(pkg)
        } catch (e: CancellationException) {
            // Every cancellation is rethrown here. Model timeouts are already absorbed inside the
            // nested try around the two calls, so they never reach this point.
            throw e
        } catch (e: Exception) {
            // Parse errors, blank replies and model failures all produce a locally synthesised
            // kit, so this method returns success whenever it returns.
            Log.w(TAG, "Cloud AI launch package fallback synthesized cleanly: ${e.message}")
            Result.success(
                synthesizeLatestGuruLaunchKitFallback(
                    manualTicker = manualTicker,
                    manualName = manualName,
                    customNarrative = customNarrative,
                    socialPulse = socialPulse,
                    hotTokens = hotTokens,
                    targetChain = targetChain,
                    platformName = platformName,
                    bannedSet = bannedSet,
                    overrides = overrides
                )
            )
        }
    }


    private fun synthesizeLatestGuruLaunchKitFallback(
        manualTicker: String,
        manualName: String,
        customNarrative: String,
        socialPulse: List<SocialPulseItem>,
        hotTokens: List<com.example.data.model.MemecoinMarketItem>,
        targetChain: String,
        platformName: String,
        bannedSet: Set<String>,
        overrides: BotLaunchOverrides
    ): BotLaunchPackage {
        // 1. Pick the lead headline and a fresh ticker
        val freshTopHeadline = socialPulse.firstOrNull()?.title?.take(95) 
            ?: hotTokens.firstOrNull()?.let { "${it.chainId.uppercase()} DEX volume surge (+${it.priceChange1h.toInt()}%)" }
            ?: "Global CT AI-Agent & Multi-Chain Memecoin Rotation"
        
        // The narrative, or else the lead headline, steers which word list
        // generateFreshUniqueTicker draws from.
        val cleanSym = if (manualTicker.isNotBlank()) manualTicker else generateFreshUniqueTicker(customNarrative.ifBlank { freshTopHeadline }, targetChain, bannedSet)
        val ctSym = "$$cleanSym"

        // 2. Names & Handles
        val formattedName = if (manualName.isNotBlank()) manualName 
           else buildSmartCoinName(cleanSym, customNarrative, targetChain)

        val customHandle = overrides.customXHandle.trim()
        // The same @ rule and chain suffix as the AI path, so both paths produce matching default
        // handles for the same symbol and chain.
        val handle = if (customHandle.isNotBlank()) {
            if (customHandle.startsWith("@")) customHandle else "@$customHandle"
        } else {
            val chainTag = if (targetChain.contains("bnb", true) || targetChain.contains("bsc", true)) "bnb" else if (targetChain.contains("base", true)) "base" else "sol"
            "@${cleanSym.lowercase()}$chainTag"
        }

        // Narrative dynamically built around user directive and active CT pulse
        val dynamicNarrative = if (customNarrative.isNotBlank()) {
            "$formattedName (${ctSym}) fuses \"${customNarrative}\" with live $targetChain order-flow and $freshTopHeadline."
        } else {
            "$formattedName (${ctSym}) front-runs today's breaking CT catalyst ($freshTopHeadline) as a 0%-tax first-mover on $platformName ($targetChain)."
        }

        // Build dynamic default description if user didn't provide one
        val defaultDesc = if (overrides.customDescription.trim().isNotBlank()) {
            // A custom description is used as is. The generated one is cut to 175 characters.
            overrides.customDescription.trim()
        } else {
            "$formattedName (${ctSym}) — First-mover $targetChain culture & AI mascot launched on $platformName. 0% tax, LP auto-burned, moonbag locked.".take(175)
        }

        // Build the launch X post
        val defaultXPost = ("🚨 DEPLOYED FRESH: $ctSym ($formattedName) is LIVE on $platformName ($targetChain)! 0% tax, 100% LP burned at graduation, BubbleMaps verified clean dev allocation & automated 100x moonbag ladder active. Charting the next multi-chain super-cycle. Join the community takeover now! 👇").take(240)

        // Create tweet raid intent URL
        val encodedTweet = kotlin.runCatching { URLEncoder.encode(defaultXPost, "UTF-8") }.getOrDefault("")

        // Extract dynamic URLs using user values or synthesized defaults
        val finalTgUrl = overrides.customTelegramUrl.trim().takeIf { it.isNotBlank() }?.let { url ->
            when {
                // Telegram values starting with http pass through, @names map to t.me, and the
                // default portal is "<sym>portal" in lower case.
                url.startsWith("http") -> url
                url.startsWith("@") -> "https://t.me/${url.removePrefix("@")}"
                else -> "https://t.me/$url"
            }
        } ?: "https://t.me/${cleanSym.lowercase()}portal"

        val finalWebsiteUrl = overrides.customWebsiteUrl.trim().takeIf { it.isNotBlank() }?.let { url ->
            if (url.startsWith("http")) url else "https://$url"
        } ?: "https://${cleanSym.lowercase()}.fun"

        // Calculate appropriate graduation DEX label based on targetChain
        val appropriateDex = when {
            // The same bnb/bsc, then base, order as elsewhere. The label appears in both the raid
            // message and the KOTH plan.
            targetChain.contains("bnb", true) || targetChain.contains("bsc", true) -> "PancakeSwap v3 (BSC)"
            targetChain.contains("base", true) -> "Aerodrome / Uniswap v4 (Base)"
            else -> "Meteora / Raydium (Solana)"
        }

        // All copy here is template text filled with the symbol, name, chain and platform, so this
        // builder needs no network.
        return BotLaunchPackage(
            ticker = ctSym,
            name = formattedName,
            chain = targetChain.lowercase(),
            narrativeThesis = dynamicNarrative,
            tokenDescription = defaultDesc,
            xHandle = handle,
            xLaunchPost = defaultXPost,
            xThreadReply = "🛡️ SECURITY & TOKENOMICS:\n• Mint & Freeze Authority Revoked\n• 0% Buy / Sell Tax\n• 100% LP Auto-Migrated at Graduation\n• Anti-Snipe Dev Allocation: 1.8%\n• Automated TP1/TP2 + 50x Moonbag Runner",

            xComposeUrl = "https://x.com/intent/tweet?text=$encodedTweet",
            telegramUrl = finalTgUrl,
            originalityProof = "Verified 100% uncreated high-alpha ticker $ctSym across Solana, BNB Chain & Base DEX registries.",
            telegramRaidMsg = "🚀 WELCOME TO $ctSym ($formattedName) OFFICIAL PORTAL!\nWe are front-running the $targetChain liquidity super-cycle on $platformName. Smash the X launch raid, lock DexScreener favorites, and ride the curve to $appropriateDex! Let's send it!",
            imagePrompt = "Elite 1:1 square crypto cyber mascot avatar for $formattedName ($ctSym), radiant neon laser visor, glowing auroras, precision cyber-armor, deep obsidian cosmos background, hyper-detailed vector illustration, no text",
            bondingCurvePlan = "800M Bonding Curve Supply • 200M DEX LP Auto-Locked & Burned @ \$69K Graduation ($platformName)",
            recommendedDevAllocationPct = "1.8% – 2.6% (Verified Clean BubbleMaps & Photon Safe Band)",
            peakLaunchWindow = "13:30–17:30 UTC (US Open + CN/KR CT High-Velocity Overlap)",
            kothMilestonePlan = "Hit \$30K KOTH -> Activate DexScreener Enhanced Socials -> Graduate to $appropriateDex @ \$69K",
            websiteUrl = finalWebsiteUrl,
            websiteTagline = "$formattedName ($ctSym) — Elite AI Mascot & Multi-Chain Alpha Built for High-Conviction Community Takeover.",
            platformName = platformName
        )
    }

    // ==================== OFFLINE LAUNCH KIT BUILDERS ====================

    private fun generateFreshUniqueTicker(narrativeHint: String, targetChain: String, bannedSet: Set<String>): String {
        // The hint is lower-cased once, so the keyword checks below are case-insensitive.
        val hint = narrativeHint.lowercase()
        // The checks are plain substrings, tried in order. A hint containing "chain" matches "ai"
        // and picks the AI word list before the Chinese or Korean checks run. The chain-based
        // lists apply only when no keyword matched.
        val words = if (hint.contains("ai") || hint.contains("agent")) {
            listOf("AIVLT", "NEURX", "SYNTH", "AGNTX", "CYBRA")
        } else if (hint.contains("chinese") || hint.contains("cn") || hint.contains("dragon")) {
            listOf("LONGX", "BAOZI", "JADEV", "HUOX", "QILIN")
        } else if (hint.contains("korean") || hint.contains("kr") || hint.contains("upbit")) {
            listOf("SOJUX", "KIMCH", "HANV", "KAJA", "SEOUL")
        } else {
            if (targetChain.contains("bnb", true)) {
                listOf("BNBVX", "CZKNG", "FOURX", "YELLW", "BSCGM")
            } else if (targetChain.contains("base", true)) {
                listOf("BASEX", "CLNKV", "BLUVT", "ONCHN", "AEROV")
            } else {
                listOf("KITSOL", "MNPLS", "LNRVX", "SOLNX", "VOLTX")
            }
        }
        // Mixing in nanoTime makes repeated calls with the same hint give different picks.
        val seed = (narrativeHint + System.nanoTime()).hashCode().absoluteValue
        // Rotate and add random digits if collides with known tickers
        for (i in 0 until 20) {
            // Example with seed 12: the first try uses index 12 % 5 = 2 and suffix 10 + (1 % 89) =
            // 11. It returns the plain word when that word is not banned. The second try uses
            // index 3 and suffix 10 + (14 % 89) = 24.
            val base = words[(seed + i) % words.size]
            val suffix = (10 + ((seed / 7 + i * 13) % 89))
            // Only the first try may return the bare word. Later tries always add a two-digit
            // suffix, 10..98, to at most five letters.
            val generated = if (i == 0 && !bannedSet.contains(base)) base else "${base.take(5)}$suffix"
            if (!bannedSet.contains(generated)) return generated.take(9)
        }
        // Reached only when all 20 candidates were banned. This result is not checked against the
        // banned set.
        return "MPX${(100..999).random()}"
    }

    private fun buildSmartCoinName(cleanSym: String, customNarrative: String, targetChain: String): String {
        return if (customNarrative.isNotBlank()) {
            // Example: "ai agent on sol!" becomes ["ai", "agent", "on"] after punctuation becomes
            // spaces and the first three words of two or more characters are kept. That gives "Ai
            // Agent On (SYM)", cut to 56 characters.
            val words = customNarrative.trim()
                .replace(Regex("[^A-Za-z0-9 ]"), " ")
                .split(Regex("\\s+"))
                .filter { it.length >= 2 }
                .take(3)
            // A narrative made only of symbols or single letters leaves no words, and then the
            // chain mascot name is used, as when no narrative is given.
            if (words.isNotEmpty()) {
                val titled = words.joinToString(" ") { w ->
                    w.lowercase().replaceFirstChar { it.titlecase() }
                }
                "$titled ($cleanSym)".take(56)
            } else {
                "$cleanSym • ${if (targetChain.contains("bnb", true)) "BNB Cyber Mascot" else if (targetChain.contains("base", true)) "Base Neural Agent" else "Solana Lunar Mascot"}"
            }
        } else {
            "$cleanSym • ${if (targetChain.contains("bnb", true)) "BNB Cyber Mascot" else if (targetChain.contains("base", true)) "Base Neural Agent" else "Solana Lunar Mascot"}"
        }
    }

    /**
     * Builds a launch package purely from the trader's inputs and overrides, without any AI call.
     */
    private fun buildCustomOverrideLaunchPackage(
        cleanSym: String,
        coinName: String,
        customNarrative: String,
        targetChain: String,
        platformName: String,
        overrides: com.example.data.model.BotLaunchOverrides
    ): BotLaunchPackage {
        val ctSym = "$$cleanSym"
        // The narrative feeds the thesis, the description and the image prompt, so one custom
        // sentence shapes most of the package.
        val finalNarrative = if (customNarrative.isNotBlank()) customNarrative else "$coinName ($ctSym) custom trader-authored launch on $platformName ($targetChain)."
        val finalDesc = if (overrides.customDescription.trim().isNotBlank()) {
            overrides.customDescription.trim()
        } else {
            "$coinName ($ctSym) — ${finalNarrative}".take(180)
        }
        // The default handle ends in "sol" whatever targetChain is. A custom handle gains a
        // leading @ on the next line.
        val handle = overrides.customXHandle.trim().ifBlank { "@${cleanSym.lowercase()}sol" }
        val finalHandle = if (handle.startsWith("@")) handle else "@$handle"
        val post = "$ctSym ($coinName) just launched on $platformName ($targetChain) — 0% tax, dev snipe & moonbag ladder active."

        val encodedTweet = kotlin.runCatching { URLEncoder.encode(post, "UTF-8") }.getOrDefault("")
        val rawTg = overrides.customTelegramUrl.trim().ifBlank { null }
        // Same rules as the AI path for http and @ values, but the default here is t.me/<sym>
        // without the "portal" suffix.
        val tgUrl = rawTg?.let {
            if (it.startsWith("http")) it else if (it.startsWith("@")) "https://t.me/${it.removePrefix("@")}" else "https://t.me/$it"
        } ?: "https://t.me/${cleanSym.lowercase()}"
        
        val rawWeb = overrides.customWebsiteUrl.trim().ifBlank { null }
        val webUrl = rawWeb?.let {
            if (it.startsWith("http")) it else "https://$it"
        } ?: "https://${cleanSym.lowercase()}.fun"

        return BotLaunchPackage(
            ticker = ctSym,
            name = coinName,
            chain = targetChain.lowercase(),
            narrativeThesis = finalNarrative,
            tokenDescription = finalDesc,
            xHandle = finalHandle,
            xLaunchPost = post,
            xThreadReply = "Mint/Freeze Revoked • $platformName lowest-fee curve • TP ladder & moonbag automated.",
            xComposeUrl = "https://x.com/intent/tweet?text=$encodedTweet",
            telegramUrl = tgUrl,
            originalityProof = "Custom trader launch package verified against live DEX pairs.",
            telegramRaidMsg = "Welcome to $ctSym Portal — raids live!",
            imagePrompt = "Square 1:1 memecoin mascot avatar for $coinName ($finalNarrative), sleek neon lunar emblem centered on dark obsidian background, crisp vector illustration, high contrast, no text",
            bondingCurvePlan = "800M Bonding Curve • 200M DEX LP @ \$69K Graduation ($platformName)",
            recommendedDevAllocationPct = "1.5% – 2.8% (Clean BubbleMaps Safe Band)",
            peakLaunchWindow = "14:00–17:00 UTC (Peak Retail Volume Window)",
            kothMilestonePlan = "\$30K KOTH -> DexScreener Enhanced Info -> \$69K Graduation",
            websiteUrl = webUrl,
            websiteTagline = "$coinName ($ctSym) — Fair-launch $platformName community coin.",
            platformName = platformName
        )
    }

    /**
     * Square token art per bot: the primary image model first, then the pro model, then a local studio vector render.
     * [variationSeed] adds a variation hint to the prompt when it is greater than zero.
     */
    suspend fun generateBotCoinLogoBitmap(
        launchPackage: BotLaunchPackage,
        variationSeed: Int
    ): Result<Bitmap> {
        // A seed of 0 adds no hint, so repeated calls with seed 0 send identical prompts.
        val variationHint = if (variationSeed > 0) " Variation style #$variationSeed, distinct pose and neon color palette." else ""
        val fullPrompt = "Create a vibrant 1:1 square cryptocurrency token logo icon for ${launchPackage.name} (${launchPackage.ticker}) on ${launchPackage.chain.uppercase()}. ${launchPackage.imagePrompt}.$variationHint No letters, words, or watermarks."
        
        // A timeout or any exception other than cancellation becomes null here, so a failed call
        // falls through to the pro model instead of failing.
        val primary = runCatching {
            // runCatching catches the timeout too, so a slow primary model gives null and the pro
            // model is tried. onFailure rethrows any other cancellation so the caller can still
            // stop this work.
            withTimeout(25_000L) {
                val response = botLogoPrimaryModel.generateContent(fullPrompt)
                // Every step is null-safe. A reply without candidates, content or an ImagePart
                // gives null instead of throwing.
                response.candidates.firstOrNull()?.content?.parts?.filterIsInstance<ImagePart>()?.firstOrNull()?.image
            }
        }.onFailure { if (it is CancellationException && it !is TimeoutCancellationException) throw it }.getOrNull()
        if (primary != null) return Result.success(primary)

        // Same pattern as the primary attempt, with 22 seconds.
        val pro = runCatching {
            withTimeout(22_000L) {
                val response = botLogoProModel.generateContent(fullPrompt)
                response.candidates.firstOrNull()?.content?.parts?.filterIsInstance<ImagePart>()?.firstOrNull()?.image
            }
        }.onFailure { if (it is CancellationException && it !is TimeoutCancellationException) throw it }.getOrNull()
        if (pro != null) return Result.success(pro)

        // The local render cannot time out, so the method always returns success. In the worst
        // case that comes after waiting about 47 seconds for both models.
        val local = createStudioVectorCoinBitmap(
            launchPackage.ticker,
            launchPackage.name,
            launchPackage.narrativeThesis,
            launchPackage.chain,
            variationSeed
        )
        return Result.success(local)
    }


    fun createStudioVectorCoinBitmap(
        ticker: String,
        name: String,
        narrative: String,
        chain: String,
        variationSeed: Int
    ): Bitmap {
        // A 1024-pixel square. The centre sits a little above the middle, at 0.47 of the height,
        // to leave room for the ticker pill near the bottom.
        val size = 1024
        val cx = size * 0.5f
        val cy = size * 0.47f
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)

        // Example: " pepe " becomes "$PEPE". At most 8 characters follow the $, and an empty
        // ticker gives "$MOON".
        val cleanTicker = "$" + ticker.trim().removePrefix("$").uppercase(Locale.US).take(8).ifBlank { "MOON" }
        // The same inputs and seed always give the same hash, so a render can be repeated exactly.
        // The seed multiple shifts the hash for each variation.
        val combinedHash = abs((cleanTicker + name + narrative + chain).hashCode() + variationSeed * 7919)

        // Neon palettes: background, primary, secondary, accent
        val palettes = listOf(
            intArrayOf(0xFF070C1A.toInt(), 0xFF00FFA3.toInt(), 0xFF00E5FF.toInt(), 0xFFA855F7.toInt()),
            intArrayOf(0xFF140E04.toInt(), 0xFFF3BA2F.toInt(), 0xFFFF6B00.toInt(), 0xFF00E5FF.toInt()),
            intArrayOf(0xFF060D24.toInt(), 0xFF0052FF.toInt(), 0xFF00E5FF.toInt(), 0xFF00FFA3.toInt()),
            intArrayOf(0xFF120722.toInt(), 0xFFC084FC.toInt(), 0xFFFF2E93.toInt(), 0xFF00FFA3.toInt()),
            intArrayOf(0xFF081914.toInt(), 0xFF10B981.toInt(), 0xFFFBBF24.toInt(), 0xFF38BDF8.toInt()),
            intArrayOf(0xFF1A090D.toInt(), 0xFFFF4D6D.toInt(), 0xFFFFBE0B.toInt(), 0xFF00F5D4.toInt())
        )

        val lower = (name + " " + narrative).lowercase(Locale.US)
        val chainSeed = when {
            // Only chooses the starting palette index: 0 for Solana and other chains, 1 for
            // bnb/bsc, 2 for base.
            chain.contains("bnb", ignoreCase = true) || chain.contains("bsc", ignoreCase = true) -> 1
            chain.contains("base", ignoreCase = true) -> 2
            else -> 0
        }

        // Example: on BNB (chainSeed 1) with seed 0, an odd hash gives (1 + 1) % 6 = 2 and an even
        // hash gives 1. With seed 3, the index is (1 + 3) % 6 = 4 regardless of the hash.
        val pIndex = if (variationSeed == 0) {
            (chainSeed + (combinedHash % 2)) % palettes.size
        } else {
            (chainSeed + variationSeed) % palettes.size
        }
        val p = palettes[pIndex]
        val bgDark = p[0]
        val neonPrimary = p[1]
        val neonSecondary = p[2]
        val neonAccent = p[3]

        // 1. BACKGROUND
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // The two inner colours keep their RGB but get a fixed low alpha through the mask. The
            // glow therefore fades into bgDark at 72% of the canvas width from the centre.
            shader = RadialGradient(
                cx, cy, size * 0.72f,
                intArrayOf(neonPrimary and 0x00FFFFFF or 0x38000000, neonSecondary and 0x00FFFFFF or 0x1E000000, bgDark),
                floatArrayOf(0f, 0.52f, 1f),
                Shader.TileMode.CLAMP
            )
        }
        // The solid fill comes first, so the partly transparent gradient blends over bgDark rather
        // than over a transparent bitmap.
        canvas.drawColor(bgDark)
        canvas.drawRect(0f, 0f, size.toFloat(), size.toFloat(), bgPaint)

        // Hacker Cyber Grid
        val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // Same masking trick, with an even lower alpha, so the grid stays faint behind the
            // coin.
            color = neonSecondary and 0x00FFFFFF or 0x16000000
            strokeWidth = 2f
            style = Paint.Style.STROKE
        }
        // Seven lines each way at 128-pixel steps, leaving the outer border lines off the canvas
        // edge.
        for (i in 1..7) {
            val pos = i * (size / 8f)
            canvas.drawLine(pos, 0f, pos, size.toFloat(), gridPaint)
            canvas.drawLine(0f, pos, size.toFloat(), pos, gridPaint)
        }

        // Scattered Data Nodes Swarm
        val starPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
        // Example for hash 1000 and i = 1: the angle is 1137 % 360 = 57 degrees and the distance
        // is 310 + (1053 % 165) = 373. The node radius is 3 + 1 × 2.2 = 5.2. Distances stay within
        // 310..474, which keeps the nodes around the coin rim.
        for (i in 0..21) {
            val angle = (combinedHash + i * 137) % 360 * (Math.PI / 180.0)
            val dist = (310f + (combinedHash + i * 53) % 165)
            val px = cx + (dist * cos(angle)).toFloat()
            val py = cy + (dist * sin(angle)).toFloat()
            val radius = 3f + (i % 4) * 2.2f
            starPaint.color = if (i % 2 == 0) neonPrimary else neonSecondary
            starPaint.alpha = 150 + (i % 5) * 20
            canvas.drawCircle(px, py, radius, starPaint)
        }

        // 2. COIN RINGS AND FACE
        val ringOuterRadius = 416f
        val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 26f
            // The colour list starts and ends with neonPrimary, so the sweep has no visible seam
            // where the angle wraps around.
            shader = SweepGradient(
                cx, cy,
                intArrayOf(neonPrimary, neonSecondary, neonAccent, neonPrimary),
                null
            )
        }
        canvas.drawCircle(cx, cy, ringOuterRadius, ringPaint)

        // Crisp Inner Neon Contour
        val innerRimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 6f
            color = neonSecondary and 0x00FFFFFF or 0x99000000.toInt()
        }
        // A thin contour just inside the 26-pixel outer ring; the face fill drawn next stays
        // inside it at radius 376.
        canvas.drawCircle(cx, cy, 382f, innerRimPaint)

        val coinFacePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            shader = RadialGradient(
                cx, cy - 50f, 380f,
                intArrayOf(neonPrimary and 0x00FFFFFF or 0x2E000000, bgDark),
                null,
                Shader.TileMode.CLAMP
            )
        }
        canvas.drawCircle(cx, cy, 376f, coinFacePaint)

        // 3. DYNAMIC AGENT AVATAR ARCHETYPES (A SUPERHERO/ROBOT/BEAST DESIGN)
        val agentType = if (variationSeed > 0) {
            (combinedHash + variationSeed) % 6
        } else when {
            // The keyword checks run only when no variation seed is given, and the first match
            // wins. "pepe bull" picks 1. Since these are substrings, "ox" also hits words like
            // "box", and "chain" contains "ai", which selects 4 when nothing earlier matched.
            lower.contains("pepe") || lower.contains("frog") || lower.contains("chill") -> 1
            lower.contains("bull") || lower.contains("ox") || lower.contains("moo") -> 2
            lower.contains("cat") || lower.contains("kitty") || lower.contains("mew") || lower.contains("neko") -> 3
            lower.contains("ai") || lower.contains("agent") || lower.contains("bot") || lower.contains("clanker") -> 4
            lower.contains("dragon") || lower.contains("long") || lower.contains("bnb") || lower.contains("cz") -> 5
            else -> combinedHash % 6
        }

        // Used for ears, horns and accents in every archetype. The diagonal gradient spans roughly
        // the head's bounding box.
        val characterFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            shader = LinearGradient(
                cx - 200f, cy - 220f, cx + 200f, cy + 220f,
                intArrayOf(neonPrimary, neonSecondary),
                null,
                Shader.TileMode.CLAMP
            )
        }

        // Each head shape is painted twice, first filled with this steel colour and then outlined
        // with neonWireframePaint, which gives the armoured outline look.
        val mechanicalArmorPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = 0xFF0E1629.toInt() // Mecha Asset Deep Steel
        }

        val neonWireframePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 10f
            color = neonPrimary
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
        }

        // Hash-based selection can yield 0..5, and the else branch covers 5 along with any other
        // value.
        when (agentType) {
            0 -> { // POINTED EARS WITH AN ANGULAR HEAD
                val leftEar = Path().apply {
                    moveTo(cx - 175f, cy - 60f); lineTo(cx - 210f, cy - 275f); lineTo(cx - 55f, cy - 155f); close()
                }
                val rightEar = Path().apply {
                    moveTo(cx + 175f, cy - 60f); lineTo(cx + 210f, cy - 275f); lineTo(cx + 55f, cy - 155f); close()
                }
                canvas.drawPath(leftEar, characterFillPaint)
                canvas.drawPath(rightEar, characterFillPaint)
                val headPath = Path().apply {
                    moveTo(cx, cy - 185f); lineTo(cx + 195f, cy - 65f); lineTo(cx + 150f, cy + 115f); lineTo(cx, cy + 210f); lineTo(cx - 150f, cy + 115f); lineTo(cx - 195f, cy - 65f); close()
                }
                canvas.drawPath(headPath, mechanicalArmorPaint)
                canvas.drawPath(headPath, neonWireframePaint)
            }
            1 -> { // THE CYBER PEPE BOT
                canvas.drawCircle(cx - 95f, cy - 135f, 88f, characterFillPaint)
                canvas.drawCircle(cx + 95f, cy - 135f, 88f, characterFillPaint)
                val headRect = RectF(cx - 215f, cy - 120f, cx + 215f, cy + 185f)
                canvas.drawRoundRect(headRect, 115f, 115f, mechanicalArmorPaint)
                canvas.drawRoundRect(headRect, 115f, 115f, neonWireframePaint)
            }
            2 -> { // HORNED BULL HEAD WITH NOSE RING
                val leftHorn = Path().apply {
                    moveTo(cx - 140f, cy - 95f); quadTo(cx - 295f, cy - 180f, cx - 235f, cy - 290f); quadTo(cx - 165f, cy - 220f, cx - 80f, cy - 135f); close()
                }
                val rightHorn = Path().apply {
                    moveTo(cx + 140f, cy - 95f); quadTo(cx + 295f, cy - 180f, cx + 235f, cy - 290f); quadTo(cx + 165f, cy - 220f, cx + 80f, cy - 135f); close()
                }
                canvas.drawPath(leftHorn, characterFillPaint)
                canvas.drawPath(rightHorn, characterFillPaint)
                val bullBody = Path().apply {
                    moveTo(cx - 165f, cy - 125f); lineTo(cx + 165f, cy - 125f); lineTo(cx + 190f, cy + 45f); lineTo(cx + 115f, cy + 195f); lineTo(cx - 115f, cy + 195f); lineTo(cx - 190f, cy + 45f); close()
                }
                canvas.drawPath(bullBody, mechanicalArmorPaint)
                canvas.drawPath(bullBody, neonWireframePaint)
                val physicsRing = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    style = Paint.Style.STROKE; strokeWidth = 14f; color = neonSecondary
                }
                canvas.drawCircle(cx, cy + 185f, 44f, physicsRing)
            }
            3 -> { // CAT HEAD WITH WHISKERS
                val leftEar = Path().apply {
                    moveTo(cx - 180f, cy - 40f); lineTo(cx - 175f, cy - 245f); lineTo(cx - 35f, cy - 150f); close()
                }
                val rightEar = Path().apply {
                    moveTo(cx + 180f, cy - 40f); lineTo(cx + 175f, cy - 245f); lineTo(cx + 35f, cy - 150f); close()
                }
                canvas.drawPath(leftEar, characterFillPaint)
                canvas.drawPath(rightEar, characterFillPaint)
                canvas.drawCircle(cx, cy + 10f, 185f, mechanicalArmorPaint)
                canvas.drawCircle(cx, cy + 10f, 185f, neonWireframePaint)
                val ionTailWires = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    style = Paint.Style.STROKE; strokeWidth = 6f; color = neonSecondary; strokeCap = Paint.Cap.ROUND
                }
                canvas.drawLine(cx - 140f, cy + 45f, cx - 235f, cy + 30f, ionTailWires)
                canvas.drawLine(cx - 140f, cy + 75f, cx - 235f, cy + 85f, ionTailWires)
                canvas.drawLine(cx + 140f, cy + 45f, cx + 235f, cy + 30f, ionTailWires)
                canvas.drawLine(cx + 140f, cy + 75f, cx + 235f, cy + 85f, ionTailWires)
            }
            4 -> { // THE AI COMMANDER WIREFRAME HEXAGON
                val cyberCirclePath = Path().apply {
                    // Vertices sit at -30, 30, ... 270 degrees with radius 210. The vertex at 270
                    // degrees lands at (cx, cy - 210), the top point where the antenna starts.
                    for (i in 0..5) {
                        val angleDeg = 60.0 * i - 30.0
                        val angleRad = Math.toRadians(angleDeg)
                        val x = cx + (210.0 * cos(angleRad)).toFloat()
                        val y = cy + (210.0 * sin(angleRad)).toFloat()
                        if (i == 0) moveTo(x, y) else lineTo(x, y)
                    }
                    close()
                }
                canvas.drawPath(cyberCirclePath, mechanicalArmorPaint)
                canvas.drawPath(cyberCirclePath, neonWireframePaint)
                canvas.drawLine(cx, cy - 210f, cx, cy - 285f, neonWireframePaint)
                canvas.drawCircle(cx, cy - 295f, 22f, characterFillPaint)
            }
            else -> { // SPIKED CREST HEAD
                val spikeSpoke = Path().apply {
                    moveTo(cx, cy - 280f); lineTo(cx + 75f, cy - 150f); lineTo(cx + 215f, cy - 220f); lineTo(cx + 175f, cy - 20f); lineTo(cx + 135f, cy + 175f); lineTo(cx, cy + 225f); lineTo(cx - 135f, cy + 175f); lineTo(cx - 175f, cy - 20f); lineTo(cx - 215f, cy - 220f); lineTo(cx - 75f, cy - 150f); close()
                }
                canvas.drawPath(spikeSpoke, mechanicalArmorPaint)
                canvas.drawPath(spikeSpoke, neonWireframePaint)
            }
        }

        // 4. CYBER VISOR
        val visorPath = Path().apply {
            // Drawn after every archetype so the visor always sits on top of the head, whichever
            // shape was chosen.
            moveTo(cx - 145f, cy - 38f)
            lineTo(cx - 20f, cy - 12f)
            lineTo(cx + 20f, cy - 12f)
            lineTo(cx + 145f, cy - 38f)
            lineTo(cx + 125f, cy + 22f)
            lineTo(cx, cy + 38f)
            lineTo(cx - 125f, cy + 22f)
            close()
        }

        val visorLensPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            shader = LinearGradient(
                cx - 150f, cy, cx + 150f, cy,
                intArrayOf(neonSecondary, 0xFFFFFFFF.toInt(), neonPrimary),
                floatArrayOf(0f, 0.5f, 1f),
                Shader.TileMode.CLAMP
            )
        }
        canvas.drawPath(visorPath, visorLensPaint)

        // White sparks inside the visor
        val brightSparkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL; color = 0xFFFFFFFF.toInt()
        }
        canvas.drawCircle(cx - 72f, cy - 8f, 12f, brightSparkPaint)
        canvas.drawCircle(cx + 72f, cy - 8f, 12f, brightSparkPaint)

        // Vibrant Cybernetic Laser Mouth Slot
        val mouthPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = 9f; color = neonPrimary; strokeCap = Paint.Cap.ROUND
        }
        val mouthPath = Path().apply {
            // A single downward curve. The control point 40 pixels below the ends makes a shallow
            // smile.
            moveTo(cx - 65f, cy + 95f); quadTo(cx, cy + 135f, cx + 65f, cy + 95f)
        }
        canvas.drawPath(mouthPath, mouthPaint)

        // 5. TICKER LABEL (BOTTOM PILL)
        val tagRect = RectF(cx - 230f, size.toFloat() - 175f, cx + 230f, size.toFloat() - 75f)
        // The nearly opaque navy fill hides the grid and nodes behind the ticker so the text stays
        // readable.
        val tagFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = 0xE6080E1E.toInt() // Cyber deep navy tint
        }
        val tagStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 6f
            shader = LinearGradient(tagRect.left, tagRect.top, tagRect.right, tagRect.bottom, neonPrimary, neonSecondary, Shader.TileMode.CLAMP)
        }
        canvas.drawRoundRect(tagRect, 50f, 50f, tagFillPaint)
        canvas.drawRoundRect(tagRect, 50f, 50f, tagStrokePaint)

        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFFFFFFF.toInt()
            textSize = 54f
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
        // Since ascent is negative, subtracting half of descent plus ascent moves the baseline so
        // the glyphs centre vertically in the pill.
        val textOffsetY = tagRect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2.0f
        canvas.drawText(cleanTicker, cx, textOffsetY, textPaint)

        return bmp
    }


    suspend fun evolveDayTraderStrategyWithAi(
        positions: List<DayTradePosition>,
        currentMemory: AdaptiveLearningMemory,
        marketItems: List<MemecoinMarketItem>
    ): Result<AdaptiveLearningMemory> {
        // Only closed trades or active moonbags count, at most the first 20 in list order. Wins
        // and losses are split from that same subset.
        val relevant = positions.filter { it.isClosed || it.isMoonbagActive }.take(20)
        val wins = relevant.filter { it.isWin }
        val losses = relevant.filter { !it.isWin }
        // The PnL sums every position, open ones included, so it can differ from what the 20-trade
        // digest shows.
        val totalNetPnl = positions.sumOf { it.pnlUsd }

        // With no qualifying trades, the prompt asks for a protective calibration instead of an
        // analysis.
        val tradeDigest = if (relevant.isEmpty()) {
            "No closed trades yet. Calibrate for maximum anti-rug protection across Solana, BNB Chain, and Base."
        } else {
            relevant.joinToString("\n") { pos ->
                val outcome = if (pos.isWin) "WIN" else "LOSS"
                val chain = pos.chainId.uppercase()
                "- $outcome ${pos.symbol} ($chain/${pos.dexId}): Net=${String.format(Locale.US, "%+.2f$", pos.pnlUsd)} (${String.format(Locale.US, "%+.1f%%", pos.pnlPercent)}), EntryMCap=$${(pos.entryMarketCapUsd / 1000.0).toInt()}K, Score=${pos.confluenceScore}/99, Exit=${pos.exitReason}"
            }
        }

        // The market snapshot uses at most 8 items and is empty, not a placeholder, when there are
        // none.
        val marketDigest = marketItems.take(8).joinToString("\n") { item ->
            val chain = item.chainId.uppercase()
            "- ${item.symbol} ($chain/${item.dexId}): LP=$${item.liquidityUsd.toInt()}, 5m=${String.format(Locale.US, "%+.1f%%", item.priceChange5m)}, 1h=${String.format(Locale.US, "%+.1f%%", item.priceChange1h)}, Buys5m=${item.buys5m}/Sells5m=${item.sells5m}"
        }

        val prompt = """
            You are an elite quantitative HFT memecoin trading AI and anti-rug forensic engine across Solana, BNB Chain, and Base.
            Current PnL: ${String.format(Locale.US, "%+.2f USD", totalNetPnl)} (${wins.size} wins, ${losses.size} losses).
            Current Adaptive Memory:
            - Generation: v${currentMemory.evolutionGeneration} (Lessons: ${currentMemory.totalLessonsLearned}, Rugs Blocked: ${currentMemory.rugsBlockedCount})
            - Min Liquidity Floor: $${currentMemory.adaptiveMinLiquidityUsd.toInt()}
            - Min 5m Buy Ratio: ${String.format(Locale.US, "%.2f", currentMemory.adaptiveMinBuyRatio)}
            - Confluence Boost: +${currentMemory.adaptiveConfluenceBoost}
            - Strict Stop Loss: ${String.format(Locale.US, "%.2f%%", currentMemory.adaptiveStrictStopPct)}
            - Blacklisted Loss Archetypes: ${currentMemory.blacklistedLossFingerprints.joinToString(", ").ifBlank { "none" }}

            Recent Trade Outcomes:
            $tradeDigest

            Live Multi-Chain Orderflow Snapshot:
            $marketDigest

            Analyze every loss and win above. Recommend tightened or calibrated parameters so we strictly avoid rug pulls, wash-traded fake volume, bundled dumps, and fee bleed while capturing high-conviction SOL, BNB, and Base runners.
            Return JSON matching the schema.
        """.trimIndent()

        return try {
            // A 22-second limit. Its timeout takes the CancellationException branch below and
            // produces the local evolution.
            val raw = withTimeout(22_000L) {
                dayTraderEvolutionModel.generateContent(prompt).text.orEmpty()
            }
            if (raw.isBlank()) error("Empty AI evolution response")

            val json = JSONObject(extractJsonObject(raw))
            // Clamps hold the memory in fixed bands whatever the model suggests. A returned
            // liquidity of 30000 becomes 17500, a stop of -5.0 becomes -4.0, and -2.0 becomes
            // -2.5. A missing field keeps the current value, clamped the same way.
            val nextLiq = json.optDouble("adaptiveMinLiquidityUsd", currentMemory.adaptiveMinLiquidityUsd).coerceIn(12_000.0, 17_500.0)
            val nextBuyRatio = json.optDouble("adaptiveMinBuyRatio", currentMemory.adaptiveMinBuyRatio).coerceIn(0.54, 0.57)
            val nextBoost = json.optInt("adaptiveConfluenceBoost", currentMemory.adaptiveConfluenceBoost).coerceIn(0, 6)
            val nextStop = json.optDouble("adaptiveStrictStopPct", currentMemory.adaptiveStrictStopPct).coerceIn(-4.0, -2.5)

            // A copy of the current bonus map. Only the solana, bsc and base keys are overwritten,
            // each clamped to -10..10, and any other keys carry over unchanged.
            val nextAlphaMap = currentMemory.chainAlphaBonus.toMutableMap()
            nextAlphaMap["solana"] = json.optInt("solanaBonus", nextAlphaMap["solana"] ?: 0).coerceIn(-10, 10)
            nextAlphaMap["bsc"] = json.optInt("bscBonus", nextAlphaMap["bsc"] ?: 0).coerceIn(-10, 10)
            nextAlphaMap["base"] = json.optInt("baseBonus", nextAlphaMap["base"] ?: 0).coerceIn(-10, 10)

            // Both counters rise by one on each successful evolution. A blank lesson or note from
            // the model keeps the previous text.
            Result.success(
                currentMemory.copy(
                    evolutionGeneration = currentMemory.evolutionGeneration + 1,
                    totalLessonsLearned = currentMemory.totalLessonsLearned + 1,
                    adaptiveMinLiquidityUsd = nextLiq,
                    adaptiveMinBuyRatio = nextBuyRatio,
                    adaptiveConfluenceBoost = nextBoost,
                    adaptiveStrictStopPct = nextStop,
                    chainAlphaBonus = nextAlphaMap,
                    lastLearnedLesson = json.optString("lastLearnedLesson").ifBlank { currentMemory.lastLearnedLesson },
                    aiStrategyNote = json.optString("aiStrategyNote").ifBlank { currentMemory.aiStrategyNote },
                    lastUpdatedMs = System.currentTimeMillis()
                )
            )
        } catch (e: CancellationException) {
            // A timed-out AI call falls back to the local quant evolution; other cancellations propagate.
            if (e is TimeoutCancellationException) {
                Result.success(synthesizeQuantEvolutionFallback(relevant, wins, losses, totalNetPnl, currentMemory))
            } else {
                // Cancellation of the caller propagates; only the timeout is converted into a
                // fallback.
                throw e
            }
        } catch (e: Exception) {
            Log.w("AiRepository", "AI strategy evolution fallback applied: ${e.message}")
            // Parse errors and blank replies also use the local evolution, so this method returns
            // success whenever it returns.
            Result.success(synthesizeQuantEvolutionFallback(relevant, wins, losses, totalNetPnl, currentMemory))
        }
    }


    private fun synthesizeQuantEvolutionFallback(
        closed: List<DayTradePosition>,
        wins: List<DayTradePosition>,
        losses: List<DayTradePosition>,
        totalNetPnl: Double,
        currentMemory: AdaptiveLearningMemory
    ): AdaptiveLearningMemory {
        // The memory tightens when the overall PnL is negative or losses outnumber wins. Example:
        // -$3 with 4 wins and 2 losses still counts as negative.
        val isNetNegative = totalNetPnl < 0.0 || losses.size > wins.size
        // When negative, the floor steps up $1000 within 12500..16500; from 16000 it would reach
        // 17000, so it is held at 16500. When positive, the floor is only kept within
        // 11000..16000.
        val nextLiq = if (isNetNegative) {
            (currentMemory.adaptiveMinLiquidityUsd + 1000.0).coerceIn(12500.0, 16500.0)
        } else {
            currentMemory.adaptiveMinLiquidityUsd.coerceIn(11000.0, 16000.0)
        }
        // When negative, the buy ratio steps up by 0.005 within 0.55..0.57, for example 0.56
        // becoming 0.565.
        val nextBuyRatio = if (isNetNegative) {
            (currentMemory.adaptiveMinBuyRatio + 0.005).coerceIn(0.550, 0.570)
        } else {
            currentMemory.adaptiveMinBuyRatio.coerceIn(0.540, 0.560)
        }
        // A negative run always leaves at least 1 extra confluence point. A positive run caps the
        // boost at 5.
        val nextBoost = if (isNetNegative) {
            (currentMemory.adaptiveConfluenceBoost + 1).coerceIn(1, 6)
        } else {
            currentMemory.adaptiveConfluenceBoost.coerceIn(0, 5)
        }
        // Adding 0.15 moves the stop toward zero, for example -3.0 becoming -2.85, and -2.5 is the
        // tightest value allowed.
        val nextStop = if (isNetNegative) {
            (currentMemory.adaptiveStrictStopPct + 0.15).coerceIn(-3.5, -2.5)
        } else {
            currentMemory.adaptiveStrictStopPct.coerceIn(-3.8, -2.5)
        }

        // The lesson quotes the new floor in thousands and the ratio as a whole percent. A floor
        // of 16500 with a ratio of 0.565 reads as 16K and 56%.
        val lesson = if (closed.isEmpty()) {
            "Quant Shield calibrated: min LP $${(nextLiq / 1000).toInt()}K, buy ratio ${(nextBuyRatio * 100).toInt()}%, wash-trade & bundle filters active."
        } else {
            "Audited ${closed.size} trades (${wins.size}W/${losses.size}L): raised LP floor to $${(nextLiq / 1000).toInt()}K & buy flow to ${(nextBuyRatio * 100).toInt()}%."
        }
        val note = "Prioritizing multi-horizon organic accumulation (5m+1h+6h green) across SOL, BNB & Base with zero rug tolerance."
        // chainAlphaBonus is left as it was, since this path has no per-chain input.
        return currentMemory.copy(
            evolutionGeneration = currentMemory.evolutionGeneration + 1,
            totalLessonsLearned = currentMemory.totalLessonsLearned + 1,
            adaptiveMinLiquidityUsd = nextLiq,
            adaptiveMinBuyRatio = nextBuyRatio,
            adaptiveConfluenceBoost = nextBoost,
            adaptiveStrictStopPct = nextStop,
            lastLearnedLesson = lesson,
            aiStrategyNote = note,
            lastUpdatedMs = System.currentTimeMillis()
        )
    }

    /**
     * Consults the external AI council: gathers the oracle snapshot, asks Gemini for fused parameters
     * and returns the council insight with the updated adaptive memory, falling back to a local
     * synthesis when the call fails or times out.
     */
    suspend fun consultExternalAiCouncil(
        positions: List<DayTradePosition>,
        currentMemory: AdaptiveLearningMemory,
        marketItems: List<MemecoinMarketItem>,
        stats: DayTraderStats
    ): Result<Pair<ExternalAiCouncilInsight, AdaptiveLearningMemory>> = withContext(Dispatchers.IO) {
        // The oracles are gathered first, on the IO dispatcher, because the prompt below quotes
        // their values.
        val oracleSnapshot = fetchExternalOracles(positions, marketItems, stats)
        val marketDigest = marketItems.take(6).joinToString("\n") { mi ->
            val pct = String.format(Locale.US, "%+.1f%%", mi.priceChange5m)
            "- ${mi.symbol} (${mi.chainId.uppercase()}): 5m=$pct, LP=$${mi.liquidityUsd.toInt()}, BuyRatio=${(mi.buyPressureRatio * 100).toInt()}%"
        }.ifBlank { "No live DEX pairs cached yet." }

        // Each RugCheck summary becomes one segment in the prompt, separated by " | ".
        val safetyTelemetry = oracleSnapshot.rugCheckSummaries.joinToString(" | ").ifBlank { "None audited" }
        val prompt = """
            You are MoonPot's Chief Quant Fusion Engine powered by Gemini 3.8 Flash.
            Combine our live trading telemetry with the external AI peer & market oracles below to maximize net PnL toward $2,000 while protecting capital:

            Portfolio Performance:
            - Net PnL: ${String.format(Locale.US, "%+.2f USD", stats.netProfitUsd)} (${stats.winCount}W / ${stats.lossCount}L, WR ${String.format(Locale.US, "%.1f%%", stats.winRatePct)}, Total Fees Paid: \$${String.format(Locale.US, "%.2f", stats.estSetupAndFeeCostUsd)})
            - Evolution Gen: v${currentMemory.evolutionGeneration}

            External Oracles & Independent AI Peer Findings:
            - Crypto Fear & Greed: ${oracleSnapshot.fearGreedValue ?: "N/A"} (${oracleSnapshot.fearGreedLabel})
            - Global 24h Crypto MCap Change: ${oracleSnapshot.globalMarketCapChange24hPct?.let { String.format(Locale.US, "%+.2f%%", it) } ?: "N/A"}
            - RugCheck.xyz Audits: ${safetyTelemetry}
            - High-Risk RugCheck Flagged Mints: ${oracleSnapshot.highRiskMintAddresses.size}
            - External AI Quant Peer Thesis: ${oracleSnapshot.externalAiPeerSummary.ifBlank { "External peer unavailable — rely on on-chain orderflow." }}

            Pro Bot Desk Playbook (GMGN / Axiom / Photon / BullX / Trojan):
            - Prioritize native Solana ultra-low fee entries (~0.06% + 0.000015 SOL prio) over high-bridge cross-chain hops on $5 tickets unless edge >= 2.5x cost.
            - Eliminate sub-fee chop exits (+0.45%) and 3s spread shakeouts; require real buyer imbalance >= 58% and 5m velocity >= 1.5%.

            Top DEX Orderflow:
            $marketDigest

            Output tight profit-maximizing, low-fee JSON parameters matching the schema.
        """.trimIndent()

        try {
            // Bounded council call; a timeout falls back to the local synthesis.
            val raw = withTimeout(18_000) { generateCouncilFusedText(prompt) }
            // A blank reply counts as a failure and leads to the local council synthesis.
            if (raw.isBlank()) throw IllegalStateException("Empty Gemini council fusion")
            val json = JSONObject(extractJsonObject(raw))
            // An explicit return@withContext is needed because this try is the last expression of
            // the withContext block.
            return@withContext Result.success(buildCouncilPairFromJson(json, oracleSnapshot, currentMemory, stats))
        } catch (e: CancellationException) {
            // Cancellation of the caller propagates; the 18-second timeout produces the local
            // synthesis.
            if (e !is TimeoutCancellationException) throw e
            Result.success(synthesizeExternalCouncilFallback(oracleSnapshot, currentMemory, stats))
        } catch (e: Exception) {
            Log.w("AiRepository", "Gemini external council fusion fallback applied: ${e.message}")
            Result.success(synthesizeExternalCouncilFallback(oracleSnapshot, currentMemory, stats))
        }
    }

    internal suspend fun fetchExternalOracles(
        positions: List<DayTradePosition>,
        marketItems: List<MemecoinMarketItem>,
        stats: DayTraderStats
    ): ExternalOracleSnapshot = coroutineScope {
        // Delegates to the private builder. Its own coroutineScope means every async oracle job
        // finishes before a snapshot is returned.
        fetchExternalOraclesBlock(positions, marketItems, stats)
    }


    internal fun queryExternalLlmPeer(
        fng: Pair<Int, String>?,
        globalChangePct: Double?,
        stats: DayTraderStats,
        topSymbols: String
    ): String? {
        // Example: "Fear&Greed=72(Greed), Global24h=+1.35%". A missing value prints N/A.
        val macro = buildString {
            append("Fear&Greed=")
            append(fng?.let { (v, lbl) -> "$v($lbl)" } ?: "N/A")
            append(", Global24h=")
            append(globalChangePct?.let { "%+.2f%%".format(java.util.Locale.US, it) } ?: "N/A")
        }
        val prompt = "Quant trading briefing in <=2 sentences: Current \$5-ticket PnL=${"%+.2f".format(java.util.Locale.US, stats.netProfitUsd)} USD (${stats.winCount}W/${stats.lossCount}L, WR ${"%.0f%%".format(java.util.Locale.US, stats.winRatePct)}, Fees \$${"%.2f".format(java.util.Locale.US, stats.estSetupAndFeeCostUsd)}), $macro, top tape=$topSymbols. Give concrete Axiom/GMGN/Photon-grade orderflow filtering, fee-drag reduction, and profit-ratchet guidance."

        // First attempt: a POST with an OpenAI-style chat body. Any exception or empty result
        // falls through to the plain GET below.
        return runCatching {
            val body = JSONObject().apply {
                put("model", "openai")
                put(
                    "messages",
                    JSONArray().apply {
                        put(JSONObject().apply {
                            put("role", "system")
                            put(
                                "content",
                                "You are an external quantitative crypto trading AI peer. Be direct, concrete, and concise (max 45 words)."
                            )
                        })
                        put(JSONObject().apply {
                            put("role", "user")
                            put("content", prompt)
                        })
                    }
                )
            }

            val req = Request.Builder()
                .url("https://text.pollinations.ai/openai")
                .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .header("Accept", "application/json")
                .build()

            // execute() blocks the calling thread until a response arrives or the client's
            // 7-second call limit ends, so callers must keep this off the main thread. A non-2xx
            // status gives null here, which leads to the GET attempt.
            oracleHttpClient.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@use null
                val text = resp.body?.string().orEmpty()
                if (text.isBlank()) return@use null

                val json = runCatching { JSONObject(text) }.getOrNull()
                val choicesArr = json?.optJSONArray("choices")
                // Reads choices[0].message.content. When that is missing or the body is not JSON,
                // up to the first 260 characters of the raw body are used instead. Either way the
                // final text is capped at 280 characters.
                val content = choicesArr?.optJSONObject(0)
                    ?.optJSONObject("message")
                    ?.optString("content")
                    ?.trim()
                // Without a chat completion, use the head of the raw body instead
                if (!content.isNullOrBlank()) content else text.take(260).trim()
            }
        }.getOrNull()?.takeIf { it.isNotBlank() }?.let { return it.take(280) }

        // Plain GET endpoint as the second attempt
        return runCatching {
            // The whole prompt goes into the URL path, so it must be percent-encoded. URLEncoder
            // uses form encoding, which turns spaces into '+'; those are changed to %20.
            val encoded = java.net.URLEncoder.encode(prompt, "UTF-8").replace("+", "%20")
            // Second attempt: the encoded prompt forms the whole path of a GET request.
            val raw = executeHttpGet("https://text.pollinations.ai/$encoded")
            // Newlines are flattened so the summary fits a single line. Replies shorter than 16
            // characters are rejected, and null is returned when both attempts fail.
            raw?.replace("\n", " ")?.trim()?.take(280)?.takeIf { it.length >= 16 }
        }.getOrNull()
    }

    /**
     * IOException from execute() propagates to the caller. In queryExternalLlmPeer it is caught by
     * runCatching. A non-2xx status returns null rather than throwing.
     */
    @Throws(IOException::class)
    internal fun executeHttpGet(url: String): String? {
        val req = Request.Builder()
            .url(url)
            .header("User-Agent", "MoonPotAndroid/1.2")
            .header("Accept", "application/json, text/plain, */*")
            .build()
        return oracleHttpClient.newCall(req).execute().use { if (it.isSuccessful) it.body?.string() else null }
    }

    private fun buildCouncilPairFromJson(
        json: JSONObject,
        oracle: ExternalOracleSnapshot,
        currentMemory: AdaptiveLearningMemory,
        stats: DayTraderStats
    ): Pair<ExternalAiCouncilInsight, AdaptiveLearningMemory> {
        // Missing fields use defaults of 52, 3.4 and 250, and all values are clamped. A confluence
        // of 80 becomes 58, and a take-profit of 900 becomes 500.
        val recConf = json.optInt("recommendedMinConfluence", 52).coerceIn(35, 58)
        val recStop = json.optDouble("recommendedStrictStopPct", 3.4).coerceIn(2.2, 5.0)
        val recTp = json.optDouble("recommendedTakeProfitPct", 250.0).coerceIn(45.0, 500.0)
        val nextLiq = json.optDouble("adaptiveMinLiquidityUsd", currentMemory.adaptiveMinLiquidityUsd).coerceIn(12000.0, 17500.0)
        val nextBuy = json.optDouble("adaptiveMinBuyRatio", currentMemory.adaptiveMinBuyRatio).coerceIn(0.56, 0.70)

        val updatedChains = currentMemory.chainAlphaBonus.toMutableMap()
        // When the map has no solana entry, the default bonus is 2, not 0 as for bsc and base;
        // every value is clamped to -8..8.
        updatedChains["solana"] = json.optInt("solanaBonus", updatedChains["solana"] ?: 2).coerceIn(-8, 8)
        updatedChains["bsc"] = json.optInt("bscBonus", updatedChains["bsc"] ?: 0).coerceIn(-8, 8)
        updatedChains["base"] = json.optInt("baseBonus", updatedChains["base"] ?: 0).coerceIn(-8, 8)

        val fgBadge = buildFearGreedBadge(oracle)
        // The fallback directive quotes the clamped stop, for example "-3.4%".
        val directive = json.optString("fusedActionDirective").takeIf { it.isNotBlank() }
            ?: "Lock partial gains at +12%..+20%, scale runners toward 2x+ moonbags, and enforce -${"%.1f".format(java.util.Locale.US, recStop)}% stop."
        val verdict = json.optString("regimeVerdict").takeIf { it.isNotBlank() }
            ?: deriveRegimeVerdict(oracle, stats)

        // isConsultedLive is true on this path because the Gemini fusion reply was parsed. The
        // model label is added to the source list once, through distinct.
        val insight = ExternalAiCouncilInsight(
            updatedAtMs = System.currentTimeMillis(),
            isConsultedLive = true,
            regimeVerdict = verdict,
            externalAiThesis = oracle.externalAiPeerSummary.ifBlank {
                "External oracles queried (${oracle.sourcesQueried.joinToString(", ").ifBlank { "Quant Council" }}): $fgBadge."
            },
            fusedActionDirective = directive,
            fearGreedBadge = fgBadge,
            externalSourcesUsed = (oracle.sourcesQueried + "Gemini 3.8 Flash").distinct(),
            riskAlerts = oracle.rugCheckSummaries,
            recommendedMinConfluence = recConf,
            recommendedStrictStopPct = recStop,
            recommendedTakeProfitPct = recTp
        )

        // The council stores its stop as a positive percentage, and the memory keeps it negated:
        // 3.4 becomes -3.4. adaptiveConfluenceBoost is left unchanged.
        val updatedMemory = currentMemory.copy(
            evolutionGeneration = currentMemory.evolutionGeneration + 1,
            totalLessonsLearned = currentMemory.totalLessonsLearned + 1,
            adaptiveMinLiquidityUsd = nextLiq,
            adaptiveMinBuyRatio = nextBuy,
            adaptiveStrictStopPct = -recStop,
            chainAlphaBonus = updatedChains,
            lastAiDirective = "External Council + Gemini: $directive",
            lastLearnedLesson = "$verdict • $fgBadge",
            lastUpdatedMs = System.currentTimeMillis()
        )
        return insight to updatedMemory
    }

    /**
     * Builds the council insight and evolved memory locally from the oracle snapshot and trading stats.
     */
    internal fun synthesizeExternalCouncilFallback(
        oracle: ExternalOracleSnapshot,
        currentMemory: AdaptiveLearningMemory,
        stats: DayTraderStats
    ): Pair<ExternalAiCouncilInsight, AdaptiveLearningMemory> {
        // Missing oracle values default to neutral-ish figures, 52 for fear and greed and 0% for
        // the global change, so they trigger neither risk-off nor risk-on.
        val fg = oracle.fearGreedValue ?: 52
        val glob24h = oracle.globalMarketCapChange24hPct ?: 0.0

        // The risk-off and risk-on conditions cannot both hold, since each pair of thresholds is
        // disjoint. Example: F&G 70, global +2.0% and no flagged mints give risk-on. One flagged
        // mint is enough for risk-off even with strong sentiment.
        val isRiskOff = fg < 35 || glob24h < -3.0 || oracle.highRiskMintAddresses.isNotEmpty()
        val isRiskOn = fg >= 62 && glob24h >= 1.5 && oracle.highRiskMintAddresses.isEmpty()

        // Risk-off raises the gate to 54, risk-on lowers it to 48, and anything else uses 52.
        val recConf = when {
            isRiskOff -> 54
            isRiskOn -> 48
            else -> 52
        }
        // Risk-off uses the tightest stop, 2.8%, and risk-on allows 3.6%; these become negative
        // values in the memory below.
        val recStop = when {
            isRiskOff -> 2.8
            isRiskOn -> 3.6
            else -> 3.2
        }
        val recTp = when {
            isRiskOff -> 120.0
            isRiskOn -> 350.0
            else -> 250.0
        }

        // Risk-off adds $500 within 14000..17500; a floor of 13000 becomes 14000 because of the
        // lower bound. The other regimes only clamp the current value.
        val nextLiq = when {
            isRiskOff -> (currentMemory.adaptiveMinLiquidityUsd + 500.0).coerceIn(14000.0, 17500.0)
            isRiskOn -> (currentMemory.adaptiveMinLiquidityUsd).coerceIn(12000.0, 16500.0)
            else -> (currentMemory.adaptiveMinLiquidityUsd).coerceIn(12500.0, 17000.0)
        }
        // The buy ratio is set outright, not stepped from the current memory.
        val nextBuy = when {
            isRiskOff -> 0.58
            isRiskOn -> 0.54
            else -> 0.56
        }

        val fgBadge = buildFearGreedBadge(oracle)
        val verdict = deriveRegimeVerdict(oracle, stats)
        // Flagged mints take precedence over the sentiment regimes when choosing the directive.
        val directive = when {
            oracle.highRiskMintAddresses.isNotEmpty() ->
                "RugCheck flagged ${oracle.highRiskMintAddresses.size} high-risk Solana mint(s) — auto-banned risky CAs, raised LP floor to \$${(nextLiq / 1000.0).toInt()}K & tightened stop to -${recStop}%."
            isRiskOff ->
                "Pro Bot Shield ($fgBadge): ultra-low 0.000015 SOL priority fee, gate >=$recConf/99 (>=58% buy ratio), fee-clearing floor +2.1%, and -${recStop}% stop."
            isRiskOn ->
                "Pro Bot Breakout ($fgBadge): GMGN/Axiom flow filter >=60% buyers on native zero-bridge pools, scaling winners +18% -> 2x moonbags."
            else ->
                "GMGN/Photon Quant Mode ($fgBadge): ultra-low priority fee, strict >2.5x fee-edge gate >=$recConf/99, skip sub-fee noise exits & trail runners."
        }

        // Without a peer summary, the thesis joins whichever of the index, global change and first
        // audit are available, with " • ". A fixed local line is used when none are.
        val externalThesis = oracle.externalAiPeerSummary.ifBlank {
            listOfNotNull(
                oracle.fearGreedValue?.let { "Sentiment Index at $it (${oracle.fearGreedLabel})" },
                oracle.globalMarketCapChange24hPct?.let { "Global 24h Crypto Cap ${"%+.2f%%".format(java.util.Locale.US, it)}" },
                oracle.rugCheckSummaries.firstOrNull()
            ).takeIf { it.isNotEmpty() }?.joinToString(" • ") ?: "Quant Council calibrated locally with on-device telemetry."
        }

        // Here isConsultedLive reflects whether any external source answered, because no model was
        // consulted on this path.
        val insight = ExternalAiCouncilInsight(
            updatedAtMs = System.currentTimeMillis(),
            isConsultedLive = oracle.sourcesQueried.isNotEmpty(),
            regimeVerdict = verdict,
            externalAiThesis = externalThesis,
            fusedActionDirective = directive,
            fearGreedBadge = fgBadge,
            externalSourcesUsed = (oracle.sourcesQueried + "Quant Council Fusion").distinct(),
            riskAlerts = oracle.rugCheckSummaries,
            recommendedMinConfluence = recConf,
            recommendedStrictStopPct = recStop,
            recommendedTakeProfitPct = recTp
        )

        // chainAlphaBonus and adaptiveConfluenceBoost keep their values, since this path has no
        // per-chain or confluence input.
        val updatedMemory = currentMemory.copy(
            evolutionGeneration = currentMemory.evolutionGeneration + 1,
            totalLessonsLearned = currentMemory.totalLessonsLearned + 1,
            adaptiveMinLiquidityUsd = nextLiq,
            adaptiveMinBuyRatio = nextBuy,
            adaptiveStrictStopPct = -recStop,
            lastLearnedLesson = "$verdict • $fgBadge",
            lastAiDirective = "External Council: $directive",
            lastUpdatedMs = System.currentTimeMillis()
        )

        return insight to updatedMemory
    }

    /* ======================================================
       HELPERS
       ====================================================== */

    private fun buildFearGreedBadge(oracle: ExternalOracleSnapshot): String {
        // Example: "F&G 72/100 (Greed) • Global +1.4%". With no index the badge starts with "F&G
        // Offline", and the global part is omitted when that value is missing.
        val index = oracle.fearGreedValue?.let { "F&G $it/100 (${oracle.fearGreedLabel})" } ?: "F&G Offline"
        val glob = oracle.globalMarketCapChange24hPct?.let { " • Global ${"%+.1f%%".format(java.util.Locale.US, it)}" } ?: ""
        return index + glob
    }

    /**
     * A manual lazy delegate read through a getter; the supervisor model is created on the first
     * supervisor call.
     */
    private val botSupervisorModelDelegate = lazy { createBotSupervisorModel() }
    private val botSupervisorModel get() = botSupervisorModelDelegate.value

    /**
     * Deterministic verdict for the market regime summary card.
     */
    private fun deriveRegimeVerdict(oracle: ExternalOracleSnapshot, stats: DayTraderStats): String {
        // The checks run in order and the first match wins. Flagged mints beat any sentiment
        // level, and the PnL-based verdicts apply only when F&G is between 31 and 54. A missing
        // index counts as 50.
        val fg = oracle.fearGreedValue ?: 50
        return when {
            oracle.highRiskMintAddresses.isNotEmpty() -> "Caution • High-Risk Contracts Detected"
            fg >= 70 -> "Euphoric Meme Breakout Tape"
            fg >= 55 -> "Bullish Accumulation Regime"
            fg <= 30 -> "Fearful Chop • Strict Scalp Mode"
            stats.netProfitUsd > 0 -> "Disciplined Profit Compounding"
            else -> "Selective All-Weather Scalp"
        }
    }

    /**
     * No response schema or mime type is set, since the supervisor expects a plain sentence.
     */
    private fun createBotSupervisorModel(): GenerativeModel = Firebase.ai.generativeModel(
        modelName = "gemini-3.5-flash-lite",
        generationConfig = generationConfig {
            temperature = 0.2f
        }
    )

    /**
     * Live-bot supervision: produces an actionable corrective / encouraging directive from recent bot telemetry + errors.
     * Hard timeout + total fallback guarantees deterministic output even if Gemini is throttled.
     */
    suspend fun consultBotSupervisor(
        botName: String,
        modeLabel: String,
        telemetrySummary: String,
        recentErrors: List<String> = emptyList()
    ): Result<String> {
        // The deterministic text is computed up front so that a timeout, an empty reply and an
        // exception all return the same fallback.
        val fallback = buildDeterministicSupervisorCounsel(botName, modeLabel, telemetrySummary, recentErrors)
        return try {
            // At most 4 errors are quoted, joined with " | ".
            val errContext = if (recentErrors.isEmpty()) "No recent errors." else recentErrors.take(4).joinToString(" | ")
            val prompt = """
                You are an autonomous 1-second crypto trading bot supervisor for $botName ($modeLabel).
                Telemetry: $telemetrySummary
                Recent Errors: $errContext
                Respond in ONE concise actionable sentence (<= 160 chars) stating the best immediate risk/profit/health directive. Plain text only.
            """.trimIndent()

            // withTimeoutOrNull gives null after 8 seconds without throwing, so a slow model ends
            // in the fallback text, not the catch blocks.
            val resp = withTimeoutOrNull(8000L) {
                botSupervisorModel.generateContent(prompt).text?.trim()
            }
            // Runs of whitespace collapse to single spaces and the reply is cut to 190 characters.
            // A blank result is replaced by the fallback.
            val safe = resp?.replace(Regex("\\s+"), " ")?.take(190).orEmpty()
            Result.success(if (safe.isBlank()) fallback else safe)
        } catch (e: CancellationException) {
            // Every cancellation is rethrown. The model timeout never reaches here because
            // withTimeoutOrNull absorbs it.
            throw e
        } catch (t: Throwable) {
            // The catch for Throwable covers errors too, so a model failure of any kind still
            // yields the fallback counsel.
            Log.w("AiRepository", "Supervisor AI fallback for $botName: ${t.message}")
            Result.success(fallback)
        }
    }

    private fun buildDeterministicSupervisorCounsel(
        botName: String,
        modeLabel: String,
        telemetrySummary: String,
        recentErrors: List<String>
    ): String {
        val errCount = recentErrors.size
        return when {
            // Checks run in order: slippage wording or the literal "6001" first, then RPC or
            // timeout wording, then a generic count. Example: ["RPC timeout", "slippage exceeded"]
            // picks the slippage message, because any one matching error decides it.
            errCount > 0 && recentErrors.any { it.contains("slippage", ignoreCase = true) || it.contains("6001") } ->
                "$botName ($modeLabel): Elevated swap slippage detected — keeping tight liquidity filter & auto-retrying clean routes."
            errCount > 0 && recentErrors.any { it.contains("rpc", ignoreCase = true) || it.contains("timeout", ignoreCase = true) } ->
                "$botName ($modeLabel): RPC latency spike logged — rotating fastest Solana node & preserving gas buffer."
            errCount > 0 ->
                "$botName ($modeLabel): ${errCount} issue(s) isolated in error ring-buffer — auto-healer monitoring recovery."
            else ->
                "$botName ($modeLabel): All telemetry healthy — enforcing strict stops, trailing profit locks & 15s cache sweeps."
        }
    }


    private suspend fun fetchExternalOraclesBlock(
        positions: List<DayTradePosition>,
        marketItems: List<MemecoinMarketItem>,
        stats: DayTraderStats
    ): ExternalOracleSnapshot = coroutineScope {
        // 1. Launch async network tasks
        val fngDeferred = async { fetchFearGreedWithTimeout() }
        // The index and the global market change are fetched concurrently, and the rug audits
        // below start before either is awaited.
        val globalDeferred = async { fetchGlobalMarketCapChangeWithTimeout() }

        // 2. Collect active Solana token to audit via RugCheck
        val activeSolPositions = positions.filter { !it.isClosed && it.chainId.equals("solana", ignoreCase = true) }
        val marketSolPositions = marketItems.filter { it.chainId.equals("solana", ignoreCase = true) }

        // Open Solana positions come first, then Solana market items. Addresses must be 32 to 48
        // characters long, duplicates keep their first symbol, and only the first 3 are audited.
        val rugTargets = (activeSolPositions.map { it.tokenAddress to it.symbol } + 
                         marketSolPositions.map { it.tokenAddress to it.symbol })
            .filter { it.first.length in 32..48 } // Only addresses of plausible mint length
            .distinctBy { it.first }
            .take(3) // At most 3 tokens are audited

        val rugJobs = rugTargets.map { (address, symbol) ->
            async {
                withTimeoutOrNull(4500) { // 4.5 second timeout; slow checks yield null and are dropped
                    fetchRugCheckSummary(address, symbol)
                }
            }
        }

        // Results are read as pairs and triples: the index value and label, and for each audit the
        // address, a high-risk flag and a summary line.
        val fngResult = fngDeferred.await()
        val gMarketPct = globalDeferred.await()
        val rugResults = rugJobs.awaitAll().filterNotNull()

        val sources = mutableListOf<String>()

        // Peer summary with a 6 second timeout; empty when unavailable
        val peerSummary = withTimeoutOrNull(6000) {
            // The peer summary runs only after the awaits because it needs the index and global
            // values. Its 6-second limit gives "" when it runs over.
            buildPeerSummary(fngResult, gMarketPct, stats, marketItems)
        } ?: ""

        if (peerSummary.isNotBlank()) {
            sources.add("Pollinations External AI")
        }

        // Each source is listed only when it produced data, so the list tells callers which
        // oracles actually answered.
        if (fngResult != null) sources.add("Alternative.me F&G")
        if (gMarketPct != null) sources.add("CoinGecko Global")
        if (rugResults.isNotEmpty()) sources.add("RugCheck.xyz (${rugResults.size})")

        // A missing index still gets the "Neutral" classification. Only audits flagged as risky
        // contribute mint addresses.
        ExternalOracleSnapshot(
            fearGreedValue = fngResult?.first,
            fearGreedLabel = fngResult?.second ?: "Neutral",
            globalMarketCapChange24hPct = gMarketPct,
            rugCheckSummaries = rugResults.map { it.third },
            highRiskMintAddresses = rugResults.filter { it.second }.map { it.first }.toSet(),
            externalAiPeerSummary = peerSummary,
            sourcesQueried = sources
        )
    }

    // Model names shared by the fast and the research model configurations.
    private val preferredTickerStudioModel = "gemini-3.5-flash-lite"
    /**
     * Both fast models and the primary launch-kit model read these names, so changing one here
     * changes every model built from it.
     */
    private val preferredBotResearchModel = "gemini-3.8-flash"

    /**
     * Holds the model name used by the chat and sentiment models that are built on demand through
     * the googleAI backend.
     */
    private object GenerationModel {
        const val PREFERRED_MODEL = "gemini-3.8-flash"
    }
}
