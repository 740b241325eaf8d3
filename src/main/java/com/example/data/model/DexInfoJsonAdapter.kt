/*
 * Converts DexInfo to and from a JSON object with keys imageUrl, websites and socials, and hands
 * each value to the Moshi adapter for its type. fromJson accepts the keys in any order and notes
 * which ones it saw in a bit mask. It then builds the object directly or through Kotlin's defaults
 * constructor. toJson always writes the three keys in a fixed order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Adapter Moshi gerado para [DexInfo].
 */
class DexInfoJsonAdapter(moshi: Moshi) : JsonAdapter<DexInfo>() {
  /**
   * The order here sets the indices selectName returns in fromJson: 0 for imageUrl, 1 for websites
   * and 2 for socials.
   */
  private val options: JsonReader.Options =
      JsonReader.Options.of("imageUrl", "websites", "socials")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "imageUrl")

  private val nullableListOfDexWebsiteAdapter: JsonAdapter<List<DexWebsite>?>
      = moshi.adapter(Types.newParameterizedType(List::class.java, DexWebsite::class.java), emptySet(), "websites")

  private val nullableListOfDexSocialAdapter: JsonAdapter<List<DexSocial>?>
      = moshi.adapter(Types.newParameterizedType(List::class.java, DexSocial::class.java), emptySet(), "socials")

  override fun toString(): String = buildString(29) {
      append("GeneratedJsonAdapter(").append("DexInfo").append(')')
  }

  override fun fromJson(reader: JsonReader): DexInfo {
    var imageUrl: String? = null
    var websites: List<DexWebsite>? = null
    var socials: List<DexSocial>? = null
    // Each of the low three bits stays set while its key is missing and reading the key clears it,
    // so seeing only imageUrl leaves -2.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          imageUrl = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 1.inv()
        }
        1 -> {
          websites = nullableListOfDexWebsiteAdapter.fromJson(reader)
          mask0 = mask0 and 2.inv()
        }
        2 -> {
          socials = nullableListOfDexSocialAdapter.fromJson(reader)
          mask0 = mask0 and 4.inv()
        }
        -1 -> {
          // Unknown keys are consumed along with their values so parsing continues with the next
          // name.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // All three fields present: no defaults needed.
    if (mask0 == -8) {
      return DexInfo(
        imageUrl = imageUrl,
        websites = websites,
        socials = socials,
      )
    } else {
      // Set bits in the mask make this constructor use the declared default for those parameters;
      // with -2, websites and socials keep their defaults.
      val localConstructor: Constructor<DexInfo> = this.constructorRef ?:
          DexInfo::class.java.getDeclaredConstructor(String::class.java, List::class.java,
          List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      return localConstructor.newInstance(
          imageUrl,
          websites,
          socials,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: DexInfo?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("imageUrl")
    nullableStringAdapter.toJson(writer, value_.imageUrl)
    writer.name("websites")
    nullableListOfDexWebsiteAdapter.toJson(writer, value_.websites)
    writer.name("socials")
    nullableListOfDexSocialAdapter.toJson(writer, value_.socials)
    writer.endObject()
  }

  /**
   * Volatile so a constructor cached by one thread is seen by others; a race only repeats the
   * lookup.
   */
  @Volatile
  private var constructorRef: Constructor<DexInfo>? = null
}
