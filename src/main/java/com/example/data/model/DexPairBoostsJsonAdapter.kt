/*
 * Reads and writes DexPairBoosts as a JSON object with one optional "active" key. fromJson matches
 * keys against the options table, skips unknown ones and records in a bit mask whether "active"
 * appeared. The constructor looked up for the missing-key case is cached and reused.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * A `JsonAdapter<DexPairBoosts>` optimized with Moshi's code-generated JSON adapters.
 */
@Suppress("RedundantVisibilityModifier", "UNUSED_PARAMETER")
public class DexPairBoostsJsonAdapter(
  moshi: Moshi
) : JsonAdapter<DexPairBoosts>() {
  /**
   * The capacity 35 is the exact length of "GeneratedJsonAdapter(DexPairBoosts)".
   */
  public override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("DexPairBoosts").append(')')
    }

  private val options: JsonReader.Options = JsonReader.Options.of("active")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter<Int?>(Int::class.javaObjectType, emptySet(),
      "active")

  @Volatile
  private var constructorRef: Constructor<DexPairBoosts>? = null

  public override fun fromJson(reader: JsonReader): DexPairBoosts? {
    var active: Int? = null
    // All bits start set, and clearing bit 0 marks "active" as read even when its JSON value is
    // null.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          active = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and (1.inv())
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xFFFFFFFE means bit 0 was cleared, so the plain constructor gets the value that was read.
    // Otherwise Kotlin's default-arguments constructor receives the mask, and its still-set bit
    // makes it apply the null default.
    if (mask0 == 0xFFFFFFFE.toInt()) {
      return DexPairBoosts(
        active = active
      )
    }
    var localConstructor: Constructor<DexPairBoosts>? = this.constructorRef
    if (localConstructor == null) {
      localConstructor = DexPairBoosts::class.java.getDeclaredConstructor(Int::class.javaObjectType,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
      this.constructorRef = localConstructor
    }
    return localConstructor.newInstance(
      active,
      mask0,
      null
    )
  }

  public override fun toJson(writer: JsonWriter, value_: DexPairBoosts?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("active")
    nullableIntAdapter.toJson(writer, value_.active)
    writer.endObject()
  }
}
