/*
 * Reads and writes DexPriceChange as a JSON object with the four nullable number keys m5, h1, h6
 * and h24. One nullable Double adapter from the supplied Moshi serves all four keys. fromJson
 * records in a bitmask which keys it met. It then picks either the plain constructor or Kotlin's
 * default-argument constructor, which it looks up by reflection on first need and caches in a
 * volatile field. toJson writes the four keys in the same fixed order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class DexPriceChangeJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<DexPriceChange>() {
  /**
   * The indexes that selectName returns follow this order, and each index maps to one bit of
   * mask0.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("m5", "h1", "h6", "h24")

  private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType,
      emptySet(), "m5")

  @Volatile
  private var constructorRef: Constructor<DexPriceChange>? = null

  override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("DexPriceChange").append(')') }

  @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
  public override fun fromJson(reader: JsonReader): DexPriceChange {
    var m5: Double? = null
    var h1: Double? = null
    var h6: Double? = null
    var h24: Double? = null
    // All bits start set and reading key n clears bit n. Unknown keys leave the mask untouched.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          m5 = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          h1 = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          h6 = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          h24 = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffff0 means bits 0 to 3 are all cleared, so every key was read, even if its value was
    // JSON null. If only m5 and h24 arrive, mask0 ends as 0xfffffff6. Bits 1 and 2 stay set, so h1
    // and h6 take their defaults through the reflective path below.
    if (mask0 == 0xfffffff0.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return DexPriceChange(
        m5 = m5,
        h1 = h1,
        h6 = h6,
        h24 = h24
      )
    }
    val localConstructor: Constructor<DexPriceChange> = this.constructorRef ?:
        DexPriceChange::class.java.getDeclaredConstructor(Double::class.javaObjectType,
        Double::class.javaObjectType, Double::class.javaObjectType, Double::class.javaObjectType,
        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it }
    return localConstructor.newInstance(
      m5,
      h1,
      h6,
      h24,
      mask0,
      null
    )
  }

  public override fun toJson(writer: JsonWriter, value_: DexPriceChange?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("m5")
    nullableDoubleAdapter.toJson(writer, value_.m5)
    writer.name("h1")
    nullableDoubleAdapter.toJson(writer, value_.h1)
    writer.name("h6")
    nullableDoubleAdapter.toJson(writer, value_.h6)
    writer.name("h24")
    nullableDoubleAdapter.toJson(writer, value_.h24)
    writer.endObject()
  }
}
