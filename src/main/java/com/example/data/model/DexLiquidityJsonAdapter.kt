/*
 * Reads and writes DexLiquidity as a JSON object whose usd, base and quote values pass through one
 * nullable boxed-Double adapter. fromJson consumes the object in a single loop, keeps the last
 * value seen for each known key, clears one mask bit per key and discards unknown names. When the
 * mask shows that every key was present, the primary constructor runs. When any key is absent, the
 * mask goes to a reflected constructor cached in constructorRef, so only the absent properties
 * fall back to their defaults.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import kotlin.collections.emptySet

class DexLiquidityJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<DexLiquidity>() {
    private val options: JsonReader.Options = JsonReader.Options.of("usd", "base", "quote")

    /**
     * javaObjectType requests java.lang.Double, so a JSON null can become a null property instead
     * of being rejected as it would be for a primitive double.
     */
    private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType,
        emptySet(), "usd")

    @Volatile
    private var constructorRef: Constructor<DexLiquidity>? = null

    /**
     * The capacity of 34 is the length of GeneratedJsonAdapter(DexLiquidity): 21 + 12 + 1
     * characters.
     */
    override fun toString(): String = buildString(34) {
        append("GeneratedJsonAdapter(").append("DexLiquidity").append(')')
    }

    override fun fromJson(reader: JsonReader): DexLiquidity {
        var localUsd: Double? = null
        var localBase: Double? = null
        var localQuote: Double? = null
        // Bits still set at the end mark properties absent from the JSON, which take their defaults.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    localUsd = nullableDoubleAdapter.fromJson(reader)
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    localBase = nullableDoubleAdapter.fromJson(reader)
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    localQuote = nullableDoubleAdapter.fromJson(reader)
                    mask0 = mask0 and 4.inv()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // This matches only when bits 0, 1 and 2 were all cleared. JSON with usd and quote but no
        // base leaves the mask at 0xfffffffa, so the else branch runs and base takes its default.
        if (mask0 == 0xfffffff8.toInt()) {
            return DexLiquidity(
                usd = localUsd,
                base = localBase,
                quote = localQuote,
            )
        } else {
            val localConstructor: Constructor<DexLiquidity> = this.constructorRef ?:
                DexLiquidity::class.java.getDeclaredConstructor(Double::class.javaObjectType,
                Double::class.javaObjectType, Double::class.javaObjectType, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            return localConstructor.newInstance(
                localUsd,
                localBase,
                localQuote,
                mask0,
                null
            )
        }
    }

    /**
     * A null DexLiquidity itself throws, while null fields are handed to the nullable adapter.
     */
    override fun toJson(writer: JsonWriter, value_: DexLiquidity?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("usd")
        nullableDoubleAdapter.toJson(writer, value_.usd)
        writer.name("base")
        nullableDoubleAdapter.toJson(writer, value_.base)
        writer.name("quote")
        nullableDoubleAdapter.toJson(writer, value_.quote)
        writer.endObject()
    }
}
