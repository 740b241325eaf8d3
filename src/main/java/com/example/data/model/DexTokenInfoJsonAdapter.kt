/*
 * Converts DexTokenInfo to and from a JSON object with the keys address, name and symbol. fromJson
 * records in a bit mask which keys appeared. With all three present, it calls the primary
 * constructor; otherwise it reflectively calls the cached defaults constructor with the mask.
 * Because every default in DexTokenInfo is null, a missing key and an explicit null give equal
 * objects. toJson writes all three keys through one shared String adapter.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("ReplaceJavaStaticMethodWithKotlinAnalog")
class DexTokenInfoJsonAdapter(
  moshi: Moshi
) : JsonAdapter<DexTokenInfo>() {
  /**
   * The index order of these keys drives the when branches 0 to 2 in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("address", "name", "symbol")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "address")

  /**
   * Filled on the first object with keys missing, then reused.
   */
  @Volatile
  private var constructorRef: Constructor<DexTokenInfo>? = null

  /**
   * Capacity 34 is the length of "GeneratedJsonAdapter(DexTokenInfo)": 21 + 12 + 1.
   */
  public override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("DexTokenInfo").append(')')
    }

  public override fun fromJson(reader: JsonReader): DexTokenInfo? {
    var address: String? = null
    var name: String? = null
    var symbol: String? = null
    // Bits 0 to 2 stand for address, name and symbol; each read clears its bit.
    var mask0 = -1

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          address = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1.inv())
        }
        1 -> {
          name = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (2.inv())
        }
        2 -> {
          symbol = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (4.inv())
        }
        -1 -> {
          // Skips unknown keys whole, both name and value.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // -8 is -1 with bits 0 to 2 cleared. Example: {"name":"x"} leaves -1 - 2 = -3, so the defaults
    // constructor fills address and symbol.
    if (mask0 == -8) {
      return DexTokenInfo(
        address = address,
        name = name,
        symbol = symbol
      )
    } else {
      // Signature: three Strings, then the int mask and Kotlin's default-constructor marker, which
      // must match DexTokenInfo's constructor.
      val localConstructor = constructorRef ?:
          DexTokenInfo::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          constructorRef = it }
      return localConstructor.newInstance(
          address,
          name,
          symbol,
          mask0,
          null
      )
    }
  }

  public override fun toJson(writer: JsonWriter, `value`: DexTokenInfo?) {
    // The adapter itself rejects a null object; callers wrap it with nullSafe() to allow null.
    if (`value` == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("address")
    nullableStringAdapter.toJson(writer, `value`.address)
    writer.name("name")
    nullableStringAdapter.toJson(writer, `value`.name)
    writer.name("symbol")
    nullableStringAdapter.toJson(writer, `value`.symbol)
    writer.endObject()
  }
}
