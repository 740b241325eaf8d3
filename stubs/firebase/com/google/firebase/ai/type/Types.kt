// Stand-in for the Firebase AI Logic request and response types (com.google.firebase.ai.type;
// Firebase is not served here): schemas, generation config, content, tools and responses.
package com.google.firebase.ai.type

import android.graphics.Bitmap

class Schema internal constructor(
    val type: Type,
    val description: String? = null,
    val properties: Map<String, Schema>? = null,
    val items: Schema? = null,
    val enum: List<String>? = null,
) {
    enum class Type { OBJECT, ARRAY, STRING, INTEGER, NUMBER }

    /**
     * The library's Schema also offers boolean() schemas, which have no counterpart in this stub.
     */
    companion object {
        @JvmStatic
        fun obj(properties: Map<String, Schema>, description: String? = null): Schema =
            Schema(Type.OBJECT, description, properties = properties)

        @JvmStatic
        fun array(items: Schema, description: String? = null): Schema = Schema(Type.ARRAY, description, items = items)

        @JvmStatic
        fun str(description: String? = null): Schema = Schema(Type.STRING, description)

        @JvmStatic
        fun numInt(description: String? = null): Schema = Schema(Type.INTEGER, description)

        @JvmStatic
        fun numDouble(description: String? = null): Schema = Schema(Type.NUMBER, description)

        @JvmStatic
        fun enumeration(values: List<String>, description: String? = null): Schema =
            Schema(Type.STRING, description, enum = values)
    }
}

/**
 * Only IMAGE is defined here, while the library's ResponseModality also has TEXT and AUDIO.
 */
class ResponseModality private constructor(val name: String) {
    companion object {
        @JvmField
        val IMAGE = ResponseModality("IMAGE")
    }
}

class GenerationConfig internal constructor(
    val temperature: Float?,
    val responseMimeType: String?,
    val responseSchema: Schema?,
    val responseModalities: List<ResponseModality>?,
) {
    class Builder {
        @JvmField var temperature: Float? = null
        @JvmField var responseMimeType: String? = null
        @JvmField var responseSchema: Schema? = null
        @JvmField var responseModalities: List<ResponseModality>? = null

        fun build(): GenerationConfig = GenerationConfig(temperature, responseMimeType, responseSchema, responseModalities)
    }
}

fun generationConfig(init: GenerationConfig.Builder.() -> Unit): GenerationConfig =
    GenerationConfig.Builder().apply(init).build()

/**
 * Only googleAI() exists in this stub; the library also offers vertexAI() for the Vertex AI
 * backend.
 */
class GenerativeBackend private constructor(val name: String) {
    companion object {
        @JvmStatic
        fun googleAI(): GenerativeBackend = GenerativeBackend("GOOGLE_AI")
    }
}

class Tool private constructor(val name: String) {
    companion object {
        @JvmStatic
        fun googleSearch(): Tool = Tool("googleSearch")
    }
}

interface Part

class TextPart(val text: String) : Part

class ImagePart(val image: Bitmap) : Part

class Content(val role: String?, val parts: List<Part>) {
    class Builder {
        private val parts = mutableListOf<Part>()

        fun text(text: String): Builder = apply { parts += TextPart(text) }

        fun build(role: String?): Content = Content(role, parts.toList())
    }
}

fun content(role: String? = "user", init: Content.Builder.() -> Unit): Content = Content.Builder().apply(init).build(role)

class Candidate(val content: Content)

class GenerateContentResponse(val candidates: List<Candidate>) {
    /** The text parts of the first candidate, or null when it has none. */
    val text: String?
        get() = candidates.firstOrNull()?.content?.parts?.filterIsInstance<TextPart>()
            ?.takeIf { it.isNotEmpty() }?.joinToString("") { it.text }
}
