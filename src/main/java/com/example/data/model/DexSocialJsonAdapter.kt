/*
 * Reads and writes DexSocial as a JSON object with the string keys type and url, both handled by
 * one nullable String adapter from the supplied Moshi. Reading clears one mask bit for each key it
 * meets and skips unknown keys. When both keys appear, the plain constructor is used. Otherwise
 * the reader uses the default-argument constructor, found by reflection once and cached. Writing
 * emits type and then url.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class DexSocialJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<DexSocial>() {
  private val options: JsonReader.Options = JsonReader.Options.of("type", "url")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "type")

  /**
   * Holds the result of the first reflective lookup. Concurrent first calls may each do the
   * lookup, and either equal result may end up stored.
   */
  @Volatile
  private var constructorRef: Constructor<DexSocial>? = null

  override fun toString(): String = buildString(31) {
      append("GeneratedJsonAdapter(").append("DexSocial").append(')') }

  @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
  public override fun fromJson(reader: JsonReader): DexSocial {
    var type: String? = null
    var url: String? = null
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          type = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          url = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    if (mask0 == 0xfffffffc.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return DexSocial(
        type = type,
        url = url
      )
    }
    val localConstructor: Constructor<DexSocial> = this.constructorRef ?:
        DexSocial::class.java.getDeclaredConstructor(String::class.java, String::class.java,
        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it }
    // The mask tells the constructor which parameters to default: for example, 0xfffffffd when
    // only type was read. The final null fills its marker parameter.
    return localConstructor.newInstance(
      type,
      url,
      mask0,
      null
    )
  }

  public override fun toJson(writer: JsonWriter, value_: DexSocial?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("type")
    nullableStringAdapter.toJson(writer, value_.type)
    writer.name("url")
    nullableStringAdapter.toJson(writer, value_.url)
    writer.endObject()
  }
}
