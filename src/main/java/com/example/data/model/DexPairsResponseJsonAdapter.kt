/*
 * Converts between JSON objects and DexPairsResponse values using Moshi, with the keys
 * schemaVersion and pairs. The field adapters for a nullable string and a nullable DexPair list
 * come from the supplied Moshi when the adapter is built. While reading, a bitmask records which
 * keys appeared. The reader then calls either the plain constructor or Kotlin's default-argument
 * constructor, which is found by reflection once and cached. Writing emits both keys in a fixed
 * order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class DexPairsResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<DexPairsResponse>() {
  /**
   * The key order fixes the indexes that selectName returns: 0 is schemaVersion and 1 is pairs.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("schemaVersion", "pairs")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "schemaVersion")

  private val nullableListOfDexPairAdapter: JsonAdapter<List<DexPair>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, DexPair::class.java), emptySet(),
      "pairs")

  @Volatile
  private var constructorRef: Constructor<DexPairsResponse>? = null

  override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("DexPairsResponse").append(')') }

  @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
  public override fun fromJson(reader: JsonReader): DexPairsResponse {
    var schemaVersion: String? = null
    var pairs: List<DexPair>? = null
    // Every bit starts set and each key read clears its bit, so a bit still set marks a parameter
    // that takes its default. If a key appears twice, the last value wins.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          schemaVersion = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          pairs = nullableListOfDexPairAdapter.fromJson(reader)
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
      return DexPairsResponse(
        schemaVersion = schemaVersion,
        pairs = pairs
      )
    }
    // With only pairs present, mask0 ends as 0xfffffffe, and the set bit 0 tells the
    // default-argument constructor to use schemaVersion's default. The trailing null fills that
    // constructor's marker parameter.
    val localConstructor: Constructor<DexPairsResponse> = this.constructorRef ?:
        DexPairsResponse::class.java.getDeclaredConstructor(String::class.java, List::class.java,
        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it }
    return localConstructor.newInstance(
      schemaVersion,
      pairs,
      mask0,
      null
    )
  }

  public override fun toJson(writer: JsonWriter, value_: DexPairsResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("schemaVersion")
    nullableStringAdapter.toJson(writer, value_.schemaVersion)
    writer.name("pairs")
    nullableListOfDexPairAdapter.toJson(writer, value_.pairs)
    writer.endObject()
  }
}
