package com.example.data.repository

import com.example.data.model.AdaptiveLearningMemory
import com.example.data.model.DayTraderStats
import com.example.data.model.ExternalAiCouncilInsight
import com.example.data.model.ExternalOracleSnapshot
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class AiRepository {

    private val oracleHttpClient: OkHttpClient

    /**
     * Asks an external chat endpoint for a short briefing. Tries a JSON POST first, then a plain
     * GET. Returns at most 280 characters, or null when both attempts fail or come back empty.
     */
    private fun queryExternalLlmPeer(
        fng: Pair<Int, String>?,
        globalChangePct: Double?,
        stats: DayTraderStats,
        topSymbols: String
    ): String? {
        val macro = buildString {
            append("Fear&Greed=")
            append(fng?.let { (v, lbl) -> "$v($lbl)" } ?: "N/A")
            append(", Global24h=")
            // Locale.US keeps a period as the decimal mark on any device locale, so -1.234 renders
            // as "-1.23%".
            append(globalChangePct?.let { "%+.2f%%".format(java.util.Locale.US, it) } ?: "N/A")
        }
        val prompt = "Quant trading briefing in <=2 sentences: Current \$5-ticket PnL=${"%+.2f".format(java.util.Locale.US, stats.netProfitUsd)} USD (${stats.winCount}W/${stats.lossCount}L, WR ${"%.0f%%".format(java.util.Locale.US, stats.winRatePct)}, Fees \$${"%.2f".format(java.util.Locale.US, stats.estSetupAndFeeCostUsd)}), $macro, top tape=$topSymbols. Give concrete Axiom/GMGN/Photon-grade orderflow filtering, fee-drag reduction, and profit-ratchet guidance."

        // Any exception, non-2xx status or blank reply makes this block yield null, so control
        // falls through to the GET attempt below.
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

            // use closes the response on every path, including the early null returns.
            oracleHttpClient.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@use null
                val text = resp.body?.string().orEmpty()
                if (text.isBlank()) return@use null

                val json = runCatching { JSONObject(text) }.getOrNull()
                val choicesArr = json?.optJSONArray("choices")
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
            // uses form encoding, which turns spaces into '+'.
            val encoded = java.net.URLEncoder.encode(prompt, "UTF-8")
            val raw = executeHttpGet("https://text.pollinations.ai/$encoded")
            // Newlines are flattened to keep the summary on one line. Replies shorter than 16
            // characters after trimming are treated as no answer.
            raw?.replace("\n", " ")?.trim()?.take(280)?.takeIf { it.length >= 16 }
        }.getOrNull()
    }

    @Throws(IOException::class)
    private fun executeHttpGet(url: String): String? {
        val req = Request.Builder()
            .url(url)
            .header("User-Agent", "MoonPotAndroid/1.2")
            .header("Accept", "application/json, text/plain, */*")
            .build()
        // A non-2xx status yields null. An IOException from execute reaches the caller, which
        // wraps this call in runCatching.
        return oracleHttpClient.newCall(req).execute().use { if (it.isSuccessful) it.body?.string() else null }
    }

    /**
     * Turns a model reply into an insight and the next memory generation. Every numeric field is
     * clamped, so malformed or extreme values cannot push thresholds out of range. For example, a
     * stop of 8.0 becomes 5.0.
     */
    private fun buildCouncilPairFromJson(
        json: JSONObject,
        oracle: ExternalOracleSnapshot,
        currentMemory: AdaptiveLearningMemory,
        stats: DayTraderStats
    ): Pair<ExternalAiCouncilInsight, AdaptiveLearningMemory> {
        val recConf = json.optInt("recommendedMinConfluence", 52).coerceIn(35, 58)
        val recStop = json.optDouble("recommendedStrictStopPct", 3.4).coerceIn(2.2, 5.0)
        val recTp = json.optDouble("recommendedTakeProfitPct", 250.0).coerceIn(45.0, 500.0)
        // Missing keys keep the stored value, which is still clamped. A stored 11000 with no key
        // becomes 12000.
        val nextLiq = json.optDouble("adaptiveMinLiquidityUsd", currentMemory.adaptiveMinLiquidityUsd).coerceIn(12000.0, 17500.0)
        val nextBuy = json.optDouble("adaptiveMinBuyRatio", currentMemory.adaptiveMinBuyRatio).coerceIn(0.56, 0.70)

        val updatedChains = currentMemory.chainAlphaBonus.toMutableMap()
        // Only these three chains are overwritten. Any other entries in the map carry over
        // unchanged.
        updatedChains["solana"] = json.optInt("solanaBonus", updatedChains["solana"] ?: 2).coerceIn(-8, 8)
        updatedChains["bsc"] = json.optInt("bscBonus", updatedChains["bsc"] ?: 0).coerceIn(-8, 8)
        updatedChains["base"] = json.optInt("baseBonus", updatedChains["base"] ?: 0).coerceIn(-8, 8)

        val fgBadge = buildFearGreedBadge(oracle)
        // optString yields "" for a missing key, so absent and blank both fall back to the default
        // text.
        val directive = json.optString("fusedActionDirective").takeIf { it.isNotBlank() }
            ?: "Lock partial gains at +12%..+20%, scale runners toward 2x+ moonbags, and enforce -${"%.1f".format(java.util.Locale.US, recStop)}% stop."
        val verdict = json.optString("regimeVerdict").takeIf { it.isNotBlank() }
            ?: deriveRegimeVerdict(oracle, stats)

        val insight = ExternalAiCouncilInsight(
            insightTimestamp = System.currentTimeMillis(),
            isAvailable = true,
            regimeVerdict = verdict,
            externalAiPeerSummary = oracle.externalAiPeerSummary.ifBlank {
                "External oracles queried (${oracle.sourcesQueried.joinToString(", ").ifBlank { "Quant Council" }}): $fgBadge."
            },
            fusedActionDirective = directive,
            fearGreedBadge = fgBadge,
            sourcesQueried = (oracle.sourcesQueried + "Gemini 3.8 Flash").distinct(),
            rugCheckSummaries = oracle.rugCheckSummaries,
            recommendedMinConfluence = recConf,
            recommendedStrictStopPct = recStop,
            recommendedTakeProfitPct = recTp
        )

        // The stop is stored negated, so a recommended 3.4 is saved as -3.4.
        val updatedMemory = currentMemory.copy(
            evolutionGeneration = currentMemory.evolutionGeneration + 1,
            totalLessonsLearned = currentMemory.totalLessonsLearned + 1,
            adaptiveMinLiquidityUsd = nextLiq,
            adaptiveMinBuyRatio = nextBuy,
            strictStopLossPct = -recStop,
            chainAlphaBonus = updatedChains,
            emergencyShieldDirective = "External Council + Gemini: $directive",
            lastEvolutionLesson = "$verdict • $fgBadge",
            lastCouncilSyncTimestamp = System.currentTimeMillis()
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
        // With these defaults the regime is neutral unless high-risk mints were flagged.
        val fg = oracle.fearGreedValue ?: 52
        val glob24h = oracle.globalMarketCapChange24hPct ?: 0.0

        // The two flags can never both be true. Each risk-on condition excludes a risk-off
        // condition, so the order of the when branches does not matter.
        val isRiskOff = fg < 35 || glob24h < -3.0 || oracle.highRiskMintAddresses.isNotEmpty()
        val isRiskOn = fg >= 62 && glob24h >= 1.5 && oracle.highRiskMintAddresses.isEmpty()

        val recConf = when {
            isRiskOff -> 54
            isRiskOn -> 48
            else -> 52
        }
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

        // Risk-off raises the floor by 500 and clamps it. A stored 13000 becomes 13500 and is
        // lifted to 14000.
        val nextLiq = when {
            isRiskOff -> (currentMemory.adaptiveMinLiquidityUsd + 500.0).coerceIn(14000.0, 17500.0)
            isRiskOn -> (currentMemory.adaptiveMinLiquidityUsd).coerceIn(12000.0, 16500.0)
            else -> (currentMemory.adaptiveMinLiquidityUsd).coerceIn(12500.0, 17000.0)
        }
        val nextBuy = when {
            isRiskOff -> 0.58
            isRiskOn -> 0.54
            else -> 0.56
        }

        val fgBadge = buildFearGreedBadge(oracle)
        val verdict = deriveRegimeVerdict(oracle, stats)
        val directive = when {
            // Flagged mints take priority over the regime text. The K figure truncates, so 14500
            // shows as 14K.
            oracle.highRiskMintAddresses.isNotEmpty() ->
                "RugCheck flagged ${oracle.highRiskMintAddresses.size} high-risk Solana mint(s) — auto-banned risky CAs, raised LP floor to \$${(nextLiq / 1000.0).toInt()}K & tightened stop to -${recStop}%."
            isRiskOff ->
                "Pro Bot Shield ($fgBadge): ultra-low 0.000015 SOL priority fee, gate >=$recConf/99 (>=58% buy ratio), fee-clearing floor +2.1%, and -${recStop}% stop."
            isRiskOn ->
                "Pro Bot Breakout ($fgBadge): GMGN/Axiom flow filter >=60% buyers on native zero-bridge pools, scaling winners +18% -> 2x moonbags."
            else ->
                "GMGN/Photon Quant Mode ($fgBadge): ultra-low priority fee, strict >2.5x fee-edge gate >=$recConf/99, skip sub-fee noise exits & trail runners."
        }

        // The external summary is used when present. Otherwise the available facts are joined with
        // " • ", and the fixed sentence is used only when none exist.
        val externalThesis = oracle.externalAiPeerSummary.ifBlank {
            listOfNotNull(
                oracle.fearGreedValue?.let { "Sentiment Index at $it (${oracle.fearGreedLabel})" },
                oracle.globalMarketCapChange24hPct?.let { "Global 24h Crypto Cap ${"%+.2f%%".format(java.util.Locale.US, it)}" },
                oracle.rugCheckSummaries.firstOrNull()
            ).takeIf { it.isNotEmpty() }?.joinToString(" • ") ?: "Quant Council calibrated locally with on-device telemetry."
        }

        val insight = ExternalAiCouncilInsight(
            insightTimestamp = System.currentTimeMillis(),
            isAvailable = oracle.sourcesQueried.isNotEmpty(),
            regimeVerdict = verdict,
            externalAiPeerSummary = externalThesis,
            fusedActionDirective = directive,
            fearGreedBadge = fgBadge,
            sourcesQueried = (oracle.sourcesQueried + "Quant Council Fusion").distinct(),
            rugCheckSummaries = oracle.rugCheckSummaries,
            recommendedMinConfluence = recConf,
            recommendedStrictStopPct = recStop,
            recommendedTakeProfitPct = recTp
        )

        val updatedMemory = currentMemory.copy(
            evolutionGeneration = currentMemory.evolutionGeneration + 1,
            totalLessonsLearned = currentMemory.totalLessonsLearned + 1,
            adaptiveMinLiquidityUsd = nextLiq,
            adaptiveMinBuyRatio = nextBuy,
            strictStopLossPct = -recStop,
            lastEvolutionLesson = "$verdict • $fgBadge",
            emergencyShieldDirective = "External Council: $directive",
            lastCouncilSyncTimestamp = System.currentTimeMillis()
        )

        return insight to updatedMemory
    }

    /* ======================================================
       HELPERS
       ====================================================== */

    private fun buildFearGreedBadge(oracle: ExternalOracleSnapshot): String {
        // A value of 40 with a change of -2.34 gives "F&G 40/100 (<label>) • Global -2.3%". The
        // global part is omitted when the change is null.
        val index = oracle.fearGreedValue?.let { "F&G $it/100 (${oracle.fearGreedLabel})" } ?: "F&G Offline"
        val glob = oracle.globalMarketCapChange24hPct?.let { " • Global ${"%+.1f%%".format(java.util.Locale.US, it)}" } ?: ""
        return index + glob
    }
}
