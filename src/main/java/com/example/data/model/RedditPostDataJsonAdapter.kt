/*
 * Converts RedditPostData to and from a JSON object of nine keys. fromJson matches each key by its
 * index in the options list and reads the value through a shared nullable String, Int or Double
 * adapter. It also clears that field's bit in a mask and skips unknown keys. When the object
 * closes, the mask chooses between the plain constructor and a cached reflective one that fills
 * unseen fields with their null defaults.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class RedditPostDataJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<RedditPostData>() {
  /**
   * selectName returns the position in this list, which the when branches rely on; position n
   * clears bit n of the mask.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "title", "selftext",
      "subreddit", "score", "num_comments", "created_utc", "permalink", "url")

  /**
   * One String adapter serves all six text fields.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "id")

  /**
   * The boxed type matches the nullable Int? fields; this adapter is shared by score and
   * numComments.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "score")

  private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType,
      emptySet(), "createdUtc")

  /**
   * Looked up on first need and reused; volatile so other threads see the stored constructor.
   */
  @Volatile
  private var constructorRef: Constructor<RedditPostData>? = null

  override fun toString(): String = "GeneratedJsonAdapter(RedditPostData)"

  override fun fromJson(reader: JsonReader): RedditPostData {
    var id: String? = null
    var title: String? = null
    var selftext: String? = null
    var subreddit: String? = null
    var score: Int? = null
    var numComments: Int? = null
    var createdUtc: Double? = null
    var permalink: String? = null
    var url: String? = null

    // All bits start set. Example: if only id and score are seen, bits 0 and 4 are cleared, giving
    // 0xffffffee.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          id = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          title = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          selftext = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          subreddit = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          score = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          numComments = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          createdUtc = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          permalink = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
          url = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffeff.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Skipping both the name and its value keeps the reader positioned on the next key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffe00 has bits 0 to 8 cleared, so every field came from JSON. A repeated key just
    // overwrites the earlier value and leaves the mask unchanged.
    if (mask0 == 0xfffffe00.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return RedditPostData(
          id = id,
          title = title,
          selftext = selftext,
          subreddit = subreddit,
          score = score,
          numComments = numComments,
          createdUtc = createdUtc,
          permalink = permalink,
          url = url
      )
    }

    // The defaults constructor takes the nine values, then the mask and a marker; each set bit
    // makes it use the default null instead of the passed value.
    @Suppress("UNCHECKED_CAST")
    val localConstructor: Constructor<RedditPostData> = this.constructorRef ?:
        RedditPostData::class.java.getDeclaredConstructor(String::class.java, String::class.java,
        String::class.java, String::class.java, Int::class.javaObjectType, Int::class.javaObjectType,
        Double::class.javaObjectType, String::class.java, String::class.java,
        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it }
    return localConstructor.newInstance(id,
        title,
        selftext,
        subreddit,
        score,
        numComments,
        createdUtc,
        permalink,
        url,
        mask0,
        null)
  }

  override fun toJson(writer: JsonWriter, value: RedditPostData?) {
    if (value == null) {
      // Accepts only non-null values; wrap the adapter with nullSafe() to accept null.
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    // Names all nine keys in fixed order even for null values; whether nulls appear depends on the
    // writer's serializeNulls setting.
    writer.beginObject()
    writer.name("id")
    nullableStringAdapter.toJson(writer, value.id)
    writer.name("title")
    nullableStringAdapter.toJson(writer, value.title)
    writer.name("selftext")
    nullableStringAdapter.toJson(writer, value.selftext)
    writer.name("subreddit")
    nullableStringAdapter.toJson(writer, value.subreddit)
    writer.name("score")
    nullableIntAdapter.toJson(writer, value.score)
    writer.name("num_comments")
    nullableIntAdapter.toJson(writer, value.numComments)
    writer.name("created_utc")
    nullableDoubleAdapter.toJson(writer, value.createdUtc)
    writer.name("permalink")
    nullableStringAdapter.toJson(writer, value.permalink)
    writer.name("url")
    nullableStringAdapter.toJson(writer, value.url)
    writer.endObject()
  }
}
