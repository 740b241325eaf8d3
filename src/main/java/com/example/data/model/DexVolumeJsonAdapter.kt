/*
 * Maps DexVolume to and from a JSON object whose keys m5, h1, h6 and h24 carry nullable numbers,
 * all parsed by one shared Double adapter from the Moshi instance. fromJson tracks the keys it has
 * seen in a bit mask. When any key is missing it builds the object through a cached
 * default-argument constructor, so the Kotlin defaults apply. toJson writes all four keys in
 * order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class DexVolumeJsonAdapter(moshi : Moshi) : JsonAdapter<DexVolume>() {
  private val options : JsonReader.Options = JsonReader.Options.of("m5", "h1", "h6", "h24")

  private val nullableDoubleAdapter : JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType,
      emptySet(), "m5")

  @Volatile
  private var constructorRef : Constructor<DexVolume>? = null

  /**
   * Capacity 31 matches the result: 21 characters of prefix, 9 for DexVolume and 1 closing
   * parenthesis.
   */
  override fun toString(): String = buildString(31) {
      append("GeneratedJsonAdapter(").append("DexVolume").append(')')
  }

  override fun fromJson(reader: JsonReader): DexVolume {
    var m5: Double? = null
    var h1: Double? = null
    var h6: Double? = null
    var h24: Double? = null
    // Each bit that stays set marks a property absent from the JSON
    var mask0: Int = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns the index of a matching name in options, or -1 for any other name; then
      // the name and its value are both skipped, so extra keys do not fail the parse.
      when (reader.selectName(options)) {
        0 -> {
          m5 = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0x1.inv()}
        1 -> {
          h1 = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0x2.inv()}
        2 -> {
          h6 = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0x4.inv()}
        3 -> {
          h24 = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0x8.inv()}
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    if (mask0 == 0xF.inv()) {
      return DexVolume(m5, h1, h6, h24)
    } else {
      // Missing properties fall back to their defaults via the synthetic constructor
      val localConstructor: Constructor<DexVolume> = this.constructorRef ?:
          DexVolume::class.java.getDeclaredConstructor(Double::class.javaObjectType,
          Double::class.javaObjectType, Double::class.javaObjectType, Double::class.javaObjectType,
          Int::class.javaPrimitiveType!!, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it}
      // The mask tells the constructor which arguments to replace with their defaults, and the
      // trailing null fills the marker parameter.
      return localConstructor.newInstance(m5, h1, h6, h24, mask0, null)
    }
  }

  override fun toJson(writer: JsonWriter, value_: DexVolume?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("m5")
    // Whether a null value leaves its key in the output depends on the writer's serializeNulls
    // setting.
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
