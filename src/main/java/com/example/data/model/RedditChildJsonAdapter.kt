/*
 * Converts RedditChild to and from JSON with Moshi, passing the "data" value to Moshi's
 * RedditPostData adapter. fromJson records in a bit mask whether "data" was read, then builds the
 * object through the primary constructor or, when the key was missing, through a cached reflective
 * constructor that applies defaults. toJson writes the "data" key and delegates its value; a null
 * RedditChild throws.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class RedditChildJsonAdapter(
  moshi: Moshi
) : JsonAdapter<RedditChild>() {
  private val options: JsonReader.Options = JsonReader.Options.of("data")

  private val nullableRedditPostDataAdapter: JsonAdapter<RedditPostData?> =
      moshi.adapter(RedditPostData::class.java, emptySet(), "data")

  @Volatile
  private var constructorRef: Constructor<RedditChild>? = null

  override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(").append("RedditChild").append(')')
  }

  override fun fromJson(reader: JsonReader): RedditChild {
    var data: RedditPostData? = null
    // All bits set means every parameter still needs its default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          data = nullableRedditPostDataAdapter.fromJson(reader)
          // Bit 0 is cleared even for an explicit JSON null, so a present null key skips the
          // default path.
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
    return if (mask0 == 0xfffffffe.toInt()) {
      RedditChild(
        data = data,
      )
    } else {
      // Missing key: the synthetic constructor taking the mask and a marker applies the default
      // for each set bit; it is looked up once and cached.
      val localConstructor: Constructor<RedditChild> = this.constructorRef ?:
          RedditChild::class.java.getDeclaredConstructor(RedditPostData::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      localConstructor.newInstance(
        data,
        mask0,
        null,
      )
    }
  }

  override fun toJson(writer: JsonWriter, `value`: RedditChild?) {
    if (`value` == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("data")
    nullableRedditPostDataAdapter.toJson(writer, `value`.data)
    writer.endObject()
  }
}
