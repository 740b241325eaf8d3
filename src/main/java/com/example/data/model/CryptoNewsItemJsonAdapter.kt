/*
 * Reads and writes CryptoNewsItem as a JSON object with Moshi. fromJson walks the object's keys
 * and matches each against options by index. It decodes each value with the shared String or Long
 * adapter and clears that field's bit in mask0. Afterwards the mask decides between the plain
 * constructor and a reflected default-arguments constructor, which is looked up once and cached in
 * constructorRef. toJson writes the seven keys in the same order options lists them.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import kotlin.collections.emptySet

class CryptoNewsItemJsonAdapter(moshi: Moshi) : JsonAdapter<CryptoNewsItem>() {

    /**
     * Key order matters here: selectName returns the position in this list, and the when branches
     * in fromJson map positions 0 to 6 to fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "id", "published_on", "title", "body", "url", "source", "categories"
    )

    /**
     * One adapter serves all six String fields; only publishedOn uses the boxed Long adapter, so a
     * missing or null number can stay null.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "id")
    private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType, emptySet(), "publishedOn")

    /**
     * Set on first use in fromJson. Volatile makes a constructor stored by one thread visible to
     * others, and a race only repeats the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<CryptoNewsItem>? = null

    override fun toString(): String = "GeneratedJsonAdapter(" + "CryptoNewsItem" + ")"

    override fun fromJson(reader: JsonReader): CryptoNewsItem? {
        var id: String? = null
        var publishedOn: Long? = null
        var title: String? = null
        var body: String? = null
        var url: String? = null
        var source: String? = null
        var categories: String? = null
        // Each bit is cleared once its field has been read; unset bits select constructor defaults
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            @Suppress("DEPRECATION")
            when (reader.selectName(options)) {
                 -1 -> {
                    // Unknown keys are dropped together with their values, so extra fields in the
                    // payload do not fail parsing.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // An explicit JSON null still clears the bit, so the field becomes null rather
                    // than its constructor default; a repeated key overwrites the earlier value.
                    id = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x1.inv().toInt()
                }
                1 -> {
                    publishedOn = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0x2.inv().toInt()
                }
                2 -> {
                    title = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x4.inv().toInt()
                }
                3 -> {
                    body = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x8.inv().toInt()
                }
                4 -> {
                    url = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x10.inv().toInt()
                }
                5 -> {
                    source = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x20.inv().toInt()
                }
                6 -> {
                    categories = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x40.inv().toInt()
                }
            }
        }
        reader.endObject()
        // All seven fields present: use the primary constructor directly
        if (mask0 == -128) {
            // -128 is -1 with bits 0 to 6 cleared, meaning every key was seen, even if some values
            // were null.
            return CryptoNewsItem(id, publishedOn, title, body, url, source, categories)
        } else {
            // Otherwise set bits mark the absent fields: with only id and title present, mask0 is
            // -1 & ~0x1 & ~0x4 = -6, so the other five take the defaults declared on
            // CryptoNewsItem.
            var localConstructor = constructorRef
            if (localConstructor == null) {
                // Kotlin's default-arguments constructor takes the seven values, then the Int mask
                // and a marker parameter, which the call below passes as null.
                localConstructor = CryptoNewsItem::class.java.getDeclaredConstructor(String::class.java, Long::class.javaObjectType, String::class.java, String::class.java, String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
            }
            return localConstructor.newInstance(id, publishedOn, title, body, url, source, categories, mask0, null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: CryptoNewsItem?) {
        // Null values are rejected; callers that need to write null must wrap this adapter with
        // nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        nullableStringAdapter.toJson(writer, value_.id)
        writer.name("published_on")
        nullableLongAdapter.toJson(writer, value_.publishedOn)
        writer.name("title")
        nullableStringAdapter.toJson(writer, value_.title)
        writer.name("body")
        nullableStringAdapter.toJson(writer, value_.body)
        writer.name("url")
        nullableStringAdapter.toJson(writer, value_.url)
        writer.name("source")
        nullableStringAdapter.toJson(writer, value_.source)
        writer.name("categories")
        nullableStringAdapter.toJson(writer, value_.categories)
        writer.endObject()
    }
}
