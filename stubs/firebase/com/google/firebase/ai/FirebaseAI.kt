// Stand-in for Firebase AI Logic (com.google.firebase.ai; Firebase is not served here, and no
// generative model can run here). generateContent builds its answer from the request itself:
// with a response schema, an instance of that schema filled from the prompt's own words; with the
// image modality, a small solid image; otherwise a short text made from the prompt.
package com.google.firebase.ai

import android.graphics.Bitmap
import com.google.firebase.Firebase
import com.google.firebase.ai.type.Candidate
import com.google.firebase.ai.type.Content
import com.google.firebase.ai.type.GenerateContentResponse
import com.google.firebase.ai.type.GenerationConfig
import com.google.firebase.ai.type.GenerativeBackend
import com.google.firebase.ai.type.ImagePart
import com.google.firebase.ai.type.ResponseModality
import com.google.firebase.ai.type.Schema
import com.google.firebase.ai.type.TextPart
import com.google.firebase.ai.type.Tool
import org.json.JSONArray
import org.json.JSONObject

val Firebase.ai: FirebaseAI
    get() = FirebaseAI(GenerativeBackend.googleAI())

fun Firebase.ai(backend: GenerativeBackend): FirebaseAI = FirebaseAI(backend)

class FirebaseAI internal constructor(val backend: GenerativeBackend) {
    fun generativeModel(
        modelName: String,
        generationConfig: GenerationConfig? = null,
        tools: List<Tool>? = null,
        systemInstruction: Content? = null,
    ): GenerativeModel = GenerativeModel(modelName, generationConfig, tools, systemInstruction)
}

class GenerativeModel internal constructor(
    val modelName: String,
    val generationConfig: GenerationConfig?,
    val tools: List<Tool>?,
    val systemInstruction: Content?,
) {
    suspend fun generateContent(prompt: String): GenerateContentResponse {
        val config = generationConfig
        val part = when {
            config?.responseModalities?.contains(ResponseModality.IMAGE) == true -> ImagePart(solidImage(prompt))
            config?.responseSchema != null -> TextPart(SchemaFiller(prompt).fill(config.responseSchema).toString())
            else -> TextPart(shortAnswer(prompt))
        }
        return GenerateContentResponse(listOf(Candidate(Content("model", listOf(part)))))
    }

    // A 64x64 image in one colour taken from the prompt.
    private fun solidImage(prompt: String): Bitmap =
        Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply {
            eraseColor(0xFF000000.toInt() or (prompt.hashCode() and 0xFFFFFF))
        }

    // The prompt's last non-blank line (its request), cut to a length limit the prompt states
    // ("<= N chars"), else to 200 characters.
    private fun shortAnswer(prompt: String): String {
        val limit = charLimit(prompt) ?: 200
        val line = prompt.lines().map { it.trim() }.lastOrNull { it.isNotEmpty() }.orEmpty()
        return line.take(limit).trim()
    }
}

private val CHAR_LIMIT = Regex("""(?:<=|max\.?|at most)\s*(\d+)\s*char""", RegexOption.IGNORE_CASE)
private val RANGE = Regex("""(-?\d+(?:\.\d+)?)\s*(?:to|and|-)\s*\+?(-?\d+(?:\.\d+)?)""")
private val LEADING_COUNT = Regex("""^\s*(\d+)(?:\s*to\s*(\d+))?\s""")
private val WORD = Regex("""[A-Za-z][A-Za-z0-9'-]{2,}""")

private fun charLimit(text: String): Int? = CHAR_LIMIT.find(text)?.groupValues?.get(1)?.toIntOrNull()

/** Fills a schema with the prompt's words, walking through them so each field gets its own. */
private class SchemaFiller(private val prompt: String) {
    private val words = WORD.findAll(prompt).map { it.value }.distinct().toList().ifEmpty { listOf("answer") }
    private var cursor = 0

    private fun nextWord(): String = words[cursor++ % words.size]

    fun fill(schema: Schema): Any = when (schema.type) {
        Schema.Type.OBJECT -> JSONObject().apply {
            schema.properties.orEmpty().forEach { (key, value) -> put(key, fill(value)) }
        }
        Schema.Type.ARRAY -> JSONArray().apply {
            val m = schema.description?.let { LEADING_COUNT.find(it) }
            val count = (m?.groupValues?.get(2)?.toIntOrNull() ?: m?.groupValues?.get(1)?.toIntOrNull() ?: 1).coerceIn(1, 10)
            repeat(count) { put(fill(schema.items!!)) }
        }
        Schema.Type.STRING -> schema.enum?.let { values ->
            values.firstOrNull { prompt.contains(it, ignoreCase = true) } ?: values[cursor++ % values.size]
        } ?: text(charLimit(schema.description.orEmpty()))
        Schema.Type.INTEGER -> number(schema).toLong()
        Schema.Type.NUMBER -> number(schema)
    }

    // Words in prompt order up to the described length limit (at least one word), else six words.
    private fun text(limit: Int?): String {
        if (limit == null) return List(6) { nextWord() }.joinToString(" ")
        val out = StringBuilder(nextWord().take(limit))
        while (true) {
            val w = words[cursor % words.size]
            if (out.length + 1 + w.length > limit) break
            out.append(' ').append(w)
            cursor++
        }
        return out.toString()
    }

    // The middle of the range the description gives ("0 to 100", "between 0.56 and 0.70"), else
    // the prompt's word count.
    private fun number(schema: Schema): Double {
        val m = schema.description?.let { RANGE.find(it) } ?: return words.size.toDouble()
        return (m.groupValues[1].toDouble() + m.groupValues[2].toDouble()) / 2.0
    }
}
