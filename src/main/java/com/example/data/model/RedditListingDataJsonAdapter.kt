/*
 * Converts RedditListingData to and from JSON with Moshi, reading only the "children" key and
 * skipping every other key with its whole value. Children are read and written through a List
 * adapter, so each element goes through the RedditChild adapter. A bit mask records whether
 * "children" appeared and chooses between the primary constructor and a cached reflective defaults
 * constructor.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class RedditListingDataJsonAdapter(
  moshi: Moshi
) : JsonAdapter<RedditListingData>() {
  private val options: JsonReader.Options = JsonReader.Options.of("children")

  /**
   * Built from a parameterized type so the element type survives erasure when Moshi resolves the
   * adapter.
   */
  private val nullableListOfRedditChildAdapter: JsonAdapter<List<RedditChild>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, RedditChild::class.java), emptySet(),
      "children")

  @Volatile
  private var constructorRef: Constructor<RedditListingData>? = null

  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("RedditListingData").append(')')
  }

  override fun fromJson(reader: JsonReader): RedditListingData {
    var children: List<RedditChild>? = null
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          children = nullableListOfRedditChildAdapter.fromJson(reader)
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
    // Equals -2 only when bit 0 was cleared, that is the key was present; for example {} leaves
    // mask0 at -1 and takes the reflective branch.
    return if (mask0 == 0xfffffffe.toInt()) {
      RedditListingData(
        children = children,
      )
    } else {
      // Parameter types must match the synthetic constructor: the erased List, the int mask and
      // the marker; otherwise the lookup throws on first use.
      val localConstructor: Constructor<RedditListingData> = this.constructorRef ?:
          RedditListingData::class.java.getDeclaredConstructor(List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      localConstructor.newInstance(
        children,
        mask0,
        null,
      )
    }
  }

  override fun toJson(writer: JsonWriter, `value`: RedditListingData?) {
    if (`value` == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("children")
    nullableListOfRedditChildAdapter.toJson(writer, `value`.children)
    writer.endObject()
  }
}
