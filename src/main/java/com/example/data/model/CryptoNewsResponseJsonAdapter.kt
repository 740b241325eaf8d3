/*
 * Reads and writes CryptoNewsResponse, whose only key "Data" holds a list decoded through whatever
 * adapter Moshi supplies for List<CryptoNewsItem>. fromJson records in mask0 whether "Data"
 * appeared. It then calls the constructor directly, or, when the key was absent, a cached
 * reflected default-arguments constructor. toJson emits the single key.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import kotlin.collections.emptySet

class CryptoNewsResponseJsonAdapter(moshi: Moshi) : JsonAdapter<CryptoNewsResponse>() {

    /**
     * Matching is exact and case-sensitive, so a lowercase "data" key falls into the skip branch.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("Data")

    private val nullableListOfCryptoNewsItemAdapter: JsonAdapter<List<CryptoNewsItem>?> = moshi.adapter(Types.newParameterizedType(List::class.java, CryptoNewsItem::class.java), emptySet(), "data")

    @Volatile
    private var constructorRef: Constructor<CryptoNewsResponse>? = null

    override fun toString(): String = "GeneratedJsonAdapter(" + "CryptoNewsResponse" + ")"

    override fun fromJson(reader: JsonReader): CryptoNewsResponse? {
        var data_: List<CryptoNewsItem>? = null
        // Bit cleared once the field has been read; an unset bit selects the constructor default
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            @Suppress("DEPRECATION")
            when (reader.selectName(options)) {
                 -1 -> {
                    // Every key except "Data" is skipped along with its value.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    data_ = nullableListOfCryptoNewsItemAdapter.fromJson(reader)
                    mask0 = mask0 and 0x1.inv().toInt()
                }
            }
        }
        reader.endObject()
        // -2 is -1 with bit 0 cleared: "Data" was present, even as null, so no default is needed.
        if (mask0 == -2) {
            return CryptoNewsResponse(data_)
        } else {
            var localConstructor = constructorRef
            if (localConstructor == null) {
                // Reached only when "Data" was missing; the bit left set makes the constructor
                // apply the declared default of null.
                localConstructor = CryptoNewsResponse::class.java.getDeclaredConstructor(List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
            }
            return localConstructor.newInstance(data_, mask0, null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: CryptoNewsResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("Data")
        nullableListOfCryptoNewsItemAdapter.toJson(writer, value_.data)
        writer.endObject()
    }
}
