/*
 * Converts DexLink to and from a JSON object with the keys type, label and url, all handled as
 * nullable strings by one shared String adapter. Reading walks the object once, stores each
 * recognised value, clears one mask bit per key and skips unknown keys. If all three keys
 * appeared, the primary constructor is called. Otherwise a reflected constructor that also takes
 * the mask is looked up once, cached and used, so that only the missing properties get their
 * declared defaults. Writing names the three keys in a fixed order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import kotlin.collections.emptySet

class DexLinkJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<DexLink>() {
    /**
     * selectName returns 0, 1 or 2 by position in this list, or -1 for any other key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("type", "label", "url")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "type")

    @Volatile
    private var constructorRef: Constructor<DexLink>? = null

    /**
     * The capacity of 29 is the length of GeneratedJsonAdapter(DexLink): 21 + 7 + 1 characters.
     */
    override fun toString(): String = buildString(29) {
        append("GeneratedJsonAdapter(").append("DexLink").append(')')
    }

    override fun fromJson(reader: JsonReader): DexLink {
        var localType: String? = null
        var localLabel: String? = null
        var localUrl: String? = null
        // Bits still set at the end mark properties absent from the JSON, which take their defaults.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    localType = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    localLabel = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    localUrl = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 4.inv()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xfffffff8 is -1 with bits 0 to 2 cleared, so it matches only when all three keys were
        // seen. For example, JSON holding just url leaves the mask at 0xfffffffb and takes the
        // else branch.
        if (mask0 == 0xfffffff8.toInt()) {
            return DexLink(
                type = localType,
                label = localLabel,
                url = localUrl,
            )
        } else {
            val localConstructor: Constructor<DexLink> = this.constructorRef ?:
                DexLink::class.java.getDeclaredConstructor(String::class.java, String::class.java, String::class.java,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                    this.constructorRef = it
                }
            return localConstructor.newInstance(
                localType,
                localLabel,
                localUrl,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: DexLink?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("type")
        nullableStringAdapter.toJson(writer, value_.type)
        writer.name("label")
        nullableStringAdapter.toJson(writer, value_.label)
        writer.name("url")
        nullableStringAdapter.toJson(writer, value_.url)
        writer.endObject()
    }
}
