/*
 * Reads and writes CoinGeckoTrendingCoinWrapper, whose only key, item, is handed to the
 * CoinGeckoTrendingCoin adapter that Moshi supplies. All parsing of the nested coin happens inside
 * that adapter. Any other key is skipped together with its value. An object without item yields a
 * wrapper whose item is null.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class CoinGeckoTrendingCoinWrapperJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<CoinGeckoTrendingCoinWrapper>() {
  private val options: JsonReader.Options = JsonReader.Options.of("item")

  /**
   * This adapter is looked up once at construction, so every read and write reuses it.
   */
  private val coinAdapter: JsonAdapter<CoinGeckoTrendingCoin?> =
      moshi.adapter(CoinGeckoTrendingCoin::class.java, emptySet(), "item")

  public override fun toString(): String = "GeneratedJsonAdapter(CoinGeckoTrendingCoinWrapper)"

  public override fun fromJson(reader: JsonReader): CoinGeckoTrendingCoinWrapper {
    var item: CoinGeckoTrendingCoin? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> item = coinAdapter.fromJson(reader)
      }
    }
    reader.endObject()
    return CoinGeckoTrendingCoinWrapper(
      item = item,
    )
  }

  public override fun toJson(writer: JsonWriter, value_: CoinGeckoTrendingCoinWrapper?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("item")
    coinAdapter.toJson(writer, value_.item)
    writer.endObject()
  }
}
