package com.example.data.repository

import com.google.firebase.Firebase
import com.google.firebase.ai.GenerativeModel
import com.google.firebase.ai.ai
import com.google.firebase.ai.type.Schema
import com.google.firebase.ai.type.Tool
import com.google.firebase.ai.type.generationConfig
import okhttp3.OkHttpClient

class AiRepository(
    private val oracleHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(6, java.util.concurrent.TimeUnit.SECONDS)
        .writeTimeout(6, java.util.concurrent.TimeUnit.SECONDS)
        .callTimeout(7, java.util.concurrent.TimeUnit.SECONDS)
        .build()
) {

    private companion object {
        const val TAG = "AiRepository"
        val KNOWN_EXISTING_MEMES = setOf(
            "DOGE", "SHIB", "PEPE", "BONK", "WIF", "FLOKI", "MEME", "BOME", 
            "POPCAT", "MEW", "MOG", "BRETT", "PENGU", "TRUMP", "MELANIA", 
            "FARTCOIN", "GOAT", "PNUT", "MOODENG", "NEIRO", "AI16Z", "ACT", 
            "CHILLGUY", "SPX", "GIGA", "TURBO", "PUMP", "SOL", "ETH", "BTC", 
            "BNB", "WEN", "MYRO", "SLERF", "PONKE", "TRB", "DEGEN", "TOSHI",
            "VIRTUAL", "GRIFFAIN", "ZEREBRO"
        )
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
        Firebase.ai.generativeModel(
            modelName = "gemini-3.5-flash-lite",
            generationConfig = generationConfig {
                responseMimeType = "application/json"
                responseSchema = translationSchema
                temperature = 0.1f // High precision for translation
            }
        )
    }



    private val sentimentModel: GenerativeModel by lazy {
        Firebase.ai.generativeModel(
            modelName = "gemini-3.8-flash",
            generationConfig = generationConfig {
                responseMimeType = "application/json"
                responseSchema = sentimentSchema
                temperature = 0.35f // Precision eye for gem grading
            }
        )
    }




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
        Firebase.ai.generativeModel(
            modelName = "gemini-3.8-flash",
            generationConfig = generationConfig {
                responseMimeType = "application/json"
                responseSchema = dayTraderEvolutionSchema
                temperature = 0.42f
            }
        )
    }

    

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

    private val externalCouncilFusionModel: GenerativeModel by lazy {
        Firebase.ai.generativeModel(
            modelName = "gemini-3.8-flash",
            generationConfig = generationConfig {
                responseMimeType = "application/json"
                responseSchema = externalCouncilSchema
                temperature = 0.38f
            },
            tools = listOf(Tool.googleSearch())
        )
    }



    private val botLaunchFastModel: GenerativeModel by lazy {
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

    private val botLogoPrimaryModel: GenerativeModel by lazy {
        Firebase.ai.generativeModel(
            modelName = "gemini-3.8-flash"
        )
    }

    private val botLogoProModel: GenerativeModel by lazy {
        Firebase.ai.generativeModel(
            modelName = "gemini-3.8-pro"
        )
    }



    private val tokenNameTranslationCache = java.util.concurrent.ConcurrentHashMap<String, Pair<String, String>>()

    private val botSupervisorModel: GenerativeModel by lazy {
        Firebase.ai.generativeModel(
            modelName = "gemini-3.8-flash"
        )
    }

}
