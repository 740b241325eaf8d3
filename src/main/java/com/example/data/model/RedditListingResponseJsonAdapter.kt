/*
 * Reads and writes RedditListingResponse as a JSON object with a single "data" key, whose value
 * goes through Moshi's adapter for RedditListingData. fromJson records in a bit mask whether
 * "data" appeared. It then calls the constructor directly, or, when the key was absent, uses a
 * cached reflective constructor so the Kotlin default applies.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class RedditListingResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<RedditListingResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("data")

  private val nullableRedditListingDataAdapter: JsonAdapter<RedditListingData?> =
      moshi.adapter(RedditListingData::class.java, emptySet(), "data")

  @Volatile
  private var constructorRef: Constructor<RedditListingResponse>? = null

  override fun toString(): String = "GeneratedJsonAdapter(RedditListingResponse)"

  override fun fromJson(reader: JsonReader): RedditListingResponse {
    var data: RedditListingData? = null

    // Bit 0 set means "data" has not been read yet; reading it clears the bit.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          data = nullableRedditListingDataAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffffe is -2, meaning "data" was present, so no default is needed.
    if (mask0 == 0xfffffffe.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return RedditListingResponse(
          data = data
      )
    }

    // Kotlin's synthetic defaults constructor takes the value, the mask and a marker; bit 0 still
    // set makes it use the default instead of the passed null. A race between threads only repeats
    // the lookup.
    @Suppress("UNCHECKED_CAST")
    val localConstructor: Constructor<RedditListingResponse> = this.constructorRef ?:
        RedditListingResponse::class.java.getDeclaredConstructor(RedditListingData::class.java,
        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it }
    return localConstructor.newInstance(data, mask0, null)
  }

  override fun toJson(writer: JsonWriter, value: RedditListingResponse?) {
    // Accepts only non-null values; callers wrap the adapter with nullSafe() for null.
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("data")
    nullableRedditListingDataAdapter.toJson(writer, value.data)
    writer.endObject()
  }
}
