package com.example.data.repository

import android.util.Log
import com.example.data.model.SocialPulseItem
import com.google.firebase.Firebase
import com.google.firebase.ai.GenerativeModel
import com.google.firebase.ai.ai
import com.google.firebase.ai.type.ResponseModality
import com.google.firebase.ai.type.Schema
import com.google.firebase.ai.type.generationConfig
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

class AiRepository {

    // Item id -> (English title, English source)
    private val translationCache = ConcurrentHashMap<String, Pair<String, String>>()

    private val tickerStudioSchema: Schema
    private val botLaunchSchema: Schema
    private val dayTraderEvolutionSchema: Schema
    private val externalCouncilSchema: Schema

    /**
     * The model is built on first use, not when the repository is constructed.
     */
    private val tickerFastModel: GenerativeModel by lazy {
        Firebase.ai.generativeModel(
            modelName = "gemini-3.5-flash-lite",
            generationConfig = generationConfig {
                responseMimeType = "application/json"
                responseSchema = tickerStudioSchema
                temperature = 0.75f
            }
        )
    }

    private val botLaunchPrimaryModel: GenerativeModel by lazy {
        Firebase.ai.generativeModel(
            modelName = "gemini-3.8-flash",
            generationConfig = generationConfig {
                responseMimeType = "application/json"
                responseSchema = botLaunchSchema
                temperature = 0.72f
            }
        )
    }

    private val dayTraderEvolutionModel: GenerativeModel by lazy {
        Firebase.ai.generativeModel(
            modelName = "gemini-3.8-flash",
            generationConfig = generationConfig {
                responseMimeType = "application/json"
                responseSchema = dayTraderEvolutionSchema
                temperature = 0.25f
            }
        )
    }

    internal val externalCouncilFusionModel: GenerativeModel by lazy {
        Firebase.ai.generativeModel(
            modelName = "gemini-3.8-flash",
            generationConfig = generationConfig {
                responseMimeType = "application/json"
                responseSchema = externalCouncilSchema
                temperature = 0.25f
            }
        )
    }

    private val botLaunchFastModel: GenerativeModel by lazy {
        Firebase.ai.generativeModel(
            modelName = "gemini-3.5-flash-lite",
            generationConfig = generationConfig {
                responseMimeType = "application/json"
                responseSchema = botLaunchSchema
                temperature = 0.72f
            }
        )
    }

    private val botLogoPrimaryModel: GenerativeModel by lazy {
        Firebase.ai.generativeModel(
            modelName = "gemini-nano-banana-2.1",
            generationConfig = generationConfig {
                responseModalities = listOf(ResponseModality.IMAGE)
            }
        )
    }

    private val botLogoProModel: GenerativeModel by lazy {
        Firebase.ai.generativeModel(
            modelName = "gemini-3-pro-image",
            generationConfig = generationConfig {
                responseModalities = listOf(ResponseModality.IMAGE)
            }
        )
    }

    /** Detects headline script / language that is not English (Chinese, Korean, Japanese, etc.). */
    fun containsNonEnglishScript(text: String): Boolean {
        // Checks single UTF-16 chars against fixed script ranges. Latin-script languages such as
        // Spanish are not detected, and supplementary characters stored as surrogate pairs match
        // no range. For example, "BTC 急涨" is true because 急 falls in 0x4E00..0x9FFF.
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
        // Only uncached items with foreign script in the title or source are sent, capped at 18
        // per call. Items past the cap get no translation this call, so the rules below drop or
        // rebadge them.
        val needsWork = items.filter { item ->
            item.id !in translationCache &&
                (containsNonEnglishScript(item.title) || containsNonEnglishScript(item.source))
        }.take(18) // batch limit

        if (needsWork.isNotEmpty()) {
            try {
                val payload = needsWork.joinToString("\n") { item ->
                    "ID=${item.id} | SOURCE=${item.source} | TITLE=${item.title}"
                }
                val translationPrompt = """
                    Translate every non-English crypto headline and source name below (Chinese, Korean, Japanese, Russian, Arabic, Spanish, or any other language) into crisp, natural English for crypto traders. Keep ticker symbols (e.g. BTC, SOL, BNB, PEPE, Upbit) intact. Return strict JSON.

                    $payload
                """.trimIndent()

                // The whole model call is limited to 15 seconds.
                val resp = withTimeout(15_000) {
                    translationModel.generateContent(translationPrompt)
                }
                val text = resp.text.orEmpty()
                if (text.isNotBlank()) {
                    // Malformed JSON throws here and falls to the generic catch, so nothing from
                    // this batch is cached.
                    val root = JSONObject(text)
                    val arr = root.optJSONArray("items")
                    if (arr != null) {
                        for (i in 0 until arr.length()) {
                            val o = arr.getJSONObject(i)
                            val id = o.optString("id").trim()
                            val engTitle = o.optString("englishTitle").trim()
                            val engSource = o.optString("englishSource").trim()
                            // Entries without an id or an English title are not cached, so those
                            // items are sent again on the next call.
                            if (id.isNotBlank() && engTitle.isNotBlank()) {
                                translationCache[id] = engTitle to engSource
                            }
                        }
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w("AiRepository", "Batch translation skipped/failed: ${e.message}")
            }
        }

        return items.mapNotNull { item ->
            val cached = translationCache[item.id]
            when {
                // A cached title that still contains foreign script is ignored, and the item falls
                // through to the rules below.
                cached != null && !containsNonEnglishScript(cached.first) -> {
                    item.copy(
                        title = cached.first,
                        source = cached.second.takeIf { it.isNotBlank() && !containsNonEnglishScript(it) }
                            ?: item.region.badge
                    )
                }
                // Untranslated foreign titles are dropped instead of being shown.
                containsNonEnglishScript(item.title) -> null
                // A foreign source with an English title keeps the item but shows the region badge
                // as its source.
                containsNonEnglishScript(item.source) -> item.copy(source = item.region.badge)
                else -> item
            }
        }
    }

}
