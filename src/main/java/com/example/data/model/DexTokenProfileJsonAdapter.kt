/*
 * Converts DexTokenProfile to and from a JSON object with seven keys. fromJson reads each
 * recognized key into a local and clears its bit in an int mask, and it skips unknown keys. When
 * all seven keys appeared, it calls the primary constructor directly. Otherwise it invokes a
 * lazily cached reflective defaults constructor with the mask. Since every DexTokenProfile default
 * is null, both paths produce equal objects for the same data. toJson writes all seven keys in a
 * fixed order through a shared String adapter and a List<DexLink> adapter.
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
class DexTokenProfileJsonAdapter(
  moshi: Moshi
) : JsonAdapter<DexTokenProfile>() {
  /**
   * Key order sets the indexes that selectName returns, which the when branches 0 to 6 depend on.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("url", "chainId", "tokenAddress",
      "icon", "header", "description", "links")

  /**
   * Shared by all six String properties.
   */
  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "url")

  /**
   * Parameterized List<DexLink> type so Moshi resolves element adapters for DexLink.
   */
  private val nullableListOfDexLinkAdapter: JsonAdapter<List<DexLink>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, DexLink::class.java), emptySet(),
      "links")

  @Volatile
  private var constructorRef: Constructor<DexTokenProfile>? = null

  /**
   * Capacity 37 is the length of "GeneratedJsonAdapter(DexTokenProfile)": 21 + 15 + 1.
   */
  public override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("DexTokenProfile").append(')')
    }

  public override fun fromJson(reader: JsonReader): DexTokenProfile? {
    var url: String? = null
    var chainId: String? = null
    var tokenAddress: String? = null
    var icon: String? = null
    var header: String? = null
    var description: String? = null
    var links: List<DexLink>? = null
    // All bits set. url clears bit 0 and so on through links at bit 6, so a set bit means the key
    // was absent.
    var mask0 = -1

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          url = nullableStringAdapter.fromJson(reader)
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
          icon = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (8.inv())
        }
        4 -> {
          header = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (16.inv())
        }
        5 -> {
          description = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (32.inv())
        }
        6 -> {
          links = nullableListOfDexLinkAdapter.fromJson(reader)
          // An explicit JSON null still clears the bit; a repeated key keeps its last value.
          mask0 = mask0 and (64.inv())
        }
        -1 -> {
          // Unknown key: discard its name and value.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // -128 is -1 with bits 0 to 6 cleared. Example: only icon and links present gives -1 - 8 - 64
    // = -73, so the defaults constructor runs.
    if (mask0 == -128) {
      return DexTokenProfile(
        url = url,
        chainId = chainId,
        tokenAddress = tokenAddress,
        icon = icon,
        header = header,
        description = description,
        links = links
      )
    } else {
      // Seven property types, then the int mask and the default-constructor marker type, which
      // must match DexTokenProfile's parameter list.
      val localConstructor = constructorRef ?:
          DexTokenProfile::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          String::class.java, String::class.java, String::class.java, String::class.java,
          List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          constructorRef = it }
      // The marker argument is always null; the mask selects which parameters take defaults.
      return localConstructor.newInstance(
          url,
          chainId,
          tokenAddress,
          icon,
          header,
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
  public override fun toJson(writer: JsonWriter, `value`: DexTokenProfile?) {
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
    writer.name("icon")
    nullableStringAdapter.toJson(writer, `value`.icon)
    writer.name("header")
    nullableStringAdapter.toJson(writer, `value`.header)
    writer.name("description")
    nullableStringAdapter.toJson(writer, `value`.description)
    writer.name("links")
    nullableListOfDexLinkAdapter.toJson(writer, `value`.links)
    writer.endObject()
  }
}
