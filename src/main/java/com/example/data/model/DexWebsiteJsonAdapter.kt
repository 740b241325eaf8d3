/*
 * Converts DexWebsite to and from a JSON object with the keys label and url, reading and writing
 * both values through one nullable String adapter from Moshi. While reading, it records in a bit
 * mask which keys were present. If both were present it calls the plain constructor. Otherwise it
 * looks up the Kotlin default-argument constructor by reflection, caches it, and calls it so that
 * missing keys get the class's defaults. Writing always emits label and then url.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class DexWebsiteJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<DexWebsite>() {
  private val options: JsonReader.Options = JsonReader.Options.of("label", "url")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "label")

  @Volatile
  private var constructorRef: Constructor<DexWebsite>? = null

  override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("DexWebsite").append(')') }

  override fun fromJson(reader: JsonReader): DexWebsite {
    var label: String? = null
    var url: String? = null
    // Every bit starts set and each key read clears its own bit, so a bit still set marks a
    // parameter left to its default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          label = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          url = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        -1 -> {
          // Unknown name, skip.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Both keys present leaves -1 with bits 0 and 1 cleared, which is 0xfffffffc; label alone
    // leaves 0xfffffffe, so bit 1 makes url default.
    if (mask0 == 0xfffffffc.toInt()) {
      return DexWebsite(
          label = label,
          url = url
      )
    }
    @Suppress("UNCHECKED_CAST")
    val constructor = this.constructorRef ?:
        DexWebsite::class.java.getDeclaredConstructor(String::class.java, String::class.java,
        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it }
    return constructor.newInstance(
        label,
        url,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value: DexWebsite?) {
    // Null values must be handled by a nullSafe() wrapper around this adapter.
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("label")
    nullableStringAdapter.toJson(writer, value.label)
    writer.name("url")
    nullableStringAdapter.toJson(writer, value.url)
    writer.endObject()
  }
}
