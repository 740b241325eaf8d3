/*
 * Parses and writes the top-level trending response. Each list is delegated to a Moshi adapter for
 * a parameterized List type, so every element is read by its own element adapter. fromJson
 * collects coins and categories from whichever keys are present and skips all others. toJson
 * writes both keys in a fixed order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class CoinGeckoTrendingResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<CoinGeckoTrendingResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("coins", "categories")

  /**
   * Types.newParameterizedType builds the List<CoinGeckoTrendingCoinWrapper> type at runtime,
   * because a plain class literal would lose the element type to erasure.
   */
  private val coinsAdapter: JsonAdapter<List<CoinGeckoTrendingCoinWrapper>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java,
      CoinGeckoTrendingCoinWrapper::class.java), emptySet(), "coins")

  private val categoriesAdapter: JsonAdapter<List<CoinGeckoTrendingCategory>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, CoinGeckoTrendingCategory::class.java),
      emptySet(), "categories")

  public override fun toString(): String = "GeneratedJsonAdapter(CoinGeckoTrendingResponse)"

  public override fun fromJson(reader: JsonReader): CoinGeckoTrendingResponse {
    var coins: List<CoinGeckoTrendingCoinWrapper>? = null
    var categories: List<CoinGeckoTrendingCategory>? = null

    reader.beginObject()
    while (reader.hasNext()) {
      // Index 0 is coins and index 1 is categories, following the order in options. A key missing
      // from the input leaves its list null rather than empty.
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> coins = coinsAdapter.fromJson(reader)
        1 -> categories = categoriesAdapter.fromJson(reader)
      }
    }
    reader.endObject()
    return CoinGeckoTrendingResponse(
      coins = coins,
      categories = categories,
    )
  }

  public override fun toJson(writer: JsonWriter, value_: CoinGeckoTrendingResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("coins")
    coinsAdapter.toJson(writer, value_.coins)
    writer.name("categories")
    categoriesAdapter.toJson(writer, value_.categories)
    writer.endObject()
  }
}
