/*
 * Reads and writes DexTokenBoost objects as JSON objects through Moshi, mapping eight keys to
 * constructor parameters. fromJson walks the object once. It stores each recognized key's value in
 * a local and clears that key's bit in an int mask. When all eight keys arrived, it calls the
 * primary constructor directly. Otherwise it passes the mask to a cached reflective handle on
 * Kotlin's defaults constructor, so absent parameters take their declared defaults. toJson writes
 * every property in a fixed order through three adapters resolved once when the adapter is built.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("ReplaceJavaStaticMethodWithKotlinAnalog")
class DexTokenBoostJsonAdapter(
  moshi: Moshi
) : JsonAdapter<DexTokenBoost>() {
  /**
   * Key order fixes the index that selectName returns, so the when branches 0 to 7 below must
   * follow this exact order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("url", "chainId",
      "tokenAddress", "amount", "totalAmount", "icon", "description", "links")

  /**
   * One String adapter is shared by all five String properties, not only url.
   */
  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "url")

  /**
   * Uses the boxed Double type so an amount that is null or missing can be held as null.
   */
  private val nullableDoubleAdapter: JsonAdapter<Double?> =
      moshi.adapter(Double::class.javaObjectType, emptySet(), "amount")

  private val nullableListOfDexLinkAdapter: JsonAdapter<List<DexLink>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, DexLink::class.java), emptySet(),
      "links")

  @Volatile
  private var constructorRef: Constructor<DexTokenBoost>? = null

  /**
   * Capacity 35 is the exact length of "GeneratedJsonAdapter(DexTokenBoost)": 21 + 13 + 1.
   */
  public override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("DexTokenBoost").append(')')
    }

  public override fun fromJson(reader: JsonReader): DexTokenBoost? {
    var url: String? = null
    var chainId: String? = null
    var tokenAddress: String? = null
    var amount: Double? = null
    var totalAmount: Double? = null
    var icon: String? = null
    var description: String? = null
    var links: List<DexLink>? = null
    // Starts with all bits set. Reading url clears bit 0, and so on up to links at bit 7, so a bit
    // still set marks a parameter absent from the JSON.
    var mask0 = -1

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          url = nullableStringAdapter.fromJson(reader)
          // A key present with an explicit null still clears its bit, so null is passed instead of
          // the declared default. A repeated key overwrites the earlier value.
          mask0 = mask0 and (1.inv())
        }
        1 -> {
          chainId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (2.inv())
        }
        2 -> {
          tokenAddress = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (4.inv())
        }
        3 -> {
          amount = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and (8.inv())
        }
        4 -> {
          totalAmount = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and (16.inv())
        }
        5 -> {
          icon = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (32.inv())
        }
        6 -> {
          description = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (64.inv())
        }
        7 -> {
          links = nullableListOfDexLinkAdapter.fromJson(reader)
          mask0 = mask0 and (128.inv())
        }
        -1 -> {
          // selectName returned -1 for an unknown key, so both its name and its value are skipped
          // to keep the reader aligned on the next key.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // -256 is -1 with bits 0 to 7 cleared, meaning every key appeared. Example: JSON with only url
    // and amount gives -1 - 1 - 8 = -10, so the reflective branch runs.
    if (mask0 == -256) {
      return DexTokenBoost(
        url = url,
        chainId = chainId,
        tokenAddress = tokenAddress,
        amount = amount,
        totalAmount = totalAmount,
        icon = icon,
        description = description,
        links = links
      )
    } else {
      // The parameters are the eight property types in declaration order, then the int mask and
      // the marker type Kotlin appends to a defaults constructor. This list must match the primary
      // constructor of DexTokenBoost exactly.
      val localConstructor = constructorRef ?:
          DexTokenBoost::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          String::class.java, Double::class.javaObjectType, Double::class.javaObjectType,
          String::class.java, String::class.java, List::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
      // Bits still set in mask0 tell the constructor which parameters to replace with defaults;
      // the marker argument is always null.
      return localConstructor.newInstance(
          url,
          chainId,
          tokenAddress,
          amount,
          totalAmount,
          icon,
          description,
          links,
          mask0,
          null
      )
    }
  }

  /**
   * Throws on a null object. Null properties go through the nullable adapters, so whether their
   * names appear depends on the writer's null setting.
   */
  public override fun toJson(writer: JsonWriter, `value`: DexTokenBoost?) {
    if (`value` == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("url")
    nullableStringAdapter.toJson(writer, `value`.url)
    writer.name("chainId")
    nullableStringAdapter.toJson(writer, `value`.chainId)
    writer.name("tokenAddress")
    nullableStringAdapter.toJson(writer, `value`.tokenAddress)
    writer.name("amount")
    nullableDoubleAdapter.toJson(writer, `value`.amount)
    writer.name("totalAmount")
    nullableDoubleAdapter.toJson(writer, `value`.totalAmount)
    writer.name("icon")
    nullableStringAdapter.toJson(writer, `value`.icon)
    writer.name("description")
    nullableStringAdapter.toJson(writer, `value`.description)
    writer.name("links")
    nullableListOfDexLinkAdapter.toJson(writer, `value`.links)
    writer.endObject()
  }
}
