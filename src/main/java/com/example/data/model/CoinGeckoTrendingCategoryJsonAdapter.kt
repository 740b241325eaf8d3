/*
 * Converts CoinGeckoTrendingCategory to and from a JSON object with the keys "id", "name" and
 * "slug", passing each value to a Moshi adapter for nullable Int or String. fromJson reads the
 * keys in any order, skips unknown ones and tracks which known keys appeared in a bit mask. When
 * all three appeared it calls the constructor directly. Otherwise it calls, through reflection,
 * the constructor that fills in declared defaults, and caches that constructor in constructorRef.
 * toJson always writes all three keys, null values included.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class CoinGeckoTrendingCategoryJsonAdapter(moshi: Moshi) : JsonAdapter<CoinGeckoTrendingCategory>() {
    private val options: JsonReader.Options = JsonReader.Options.of("id", "name", "slug")
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(), "id")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "name")
    @Volatile
    private var constructorRef: java.lang.reflect.Constructor<CoinGeckoTrendingCategory>? = null

    override fun toString(): String {
        return buildString(47) {
            append("GeneratedJsonAdapter(").append("CoinGeckoTrendingCategory").append(')')
        }
    }

    override fun fromJson(reader: JsonReader): CoinGeckoTrendingCategory {
        var id: Int? = null
        var name: String? = null
        var slug: String? = null
        // The mask starts with every bit set, and each known key clears its own bit, so a bit
        // still set marks a parameter that was absent from the JSON.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the key's index in options, or -1 for a name that is not listed
            // there.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    id = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    name = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    slug = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 4.inv()
                }
            }
        }
        reader.endObject()
        // -8 is -1 with bits 1, 2 and 4 cleared, so it means all three keys were read.
        if (mask0 == -8) {
            return CoinGeckoTrendingCategory(
                id = id,
                name = name,
                slug = slug
            )
        }
        // The constructor is looked up only while the cached reference is still null; later calls
        // reuse it.
        val localConstructor: java.lang.reflect.Constructor<CoinGeckoTrendingCategory> = run {
            this.constructorRef ?: CoinGeckoTrendingCategory::class.java.getDeclaredConstructor(
                Int::class.javaObjectType,
                String::class.java,
                String::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
        }
        // The set bits in mask0 tell the constructor which parameters take their defaults. For
        // example, {"name":"DeFi"} leaves mask0 = -3, so id and slug fall back to null. The
        // trailing null fills the marker parameter.
        return localConstructor.newInstance(
            id,
            name,
            slug,
            mask0,
            null
        )
    }

    /**
     * A null value throws instead of writing JSON null; only a nullSafe() wrapper writes null.
     */
    override fun toJson(writer: JsonWriter, value_: CoinGeckoTrendingCategory?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        nullableIntAdapter.toJson(writer, value_.id)
        writer.name("name")
        nullableStringAdapter.toJson(writer, value_.name)
        writer.name("slug")
        nullableStringAdapter.toJson(writer, value_.slug)
        writer.endObject()
    }
}
