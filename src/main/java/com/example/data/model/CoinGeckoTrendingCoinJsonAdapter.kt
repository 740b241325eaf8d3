/*
 * Converts a CoinGecko trending-coin JSON object to and from CoinGeckoTrendingCoin. It reads the
 * keys id, name, symbol, market_cap_rank and thumb through one String adapter and one Int adapter,
 * both built once from the supplied Moshi. fromJson fills local variables key by key and builds
 * the object only after the whole JSON object has been read. toJson writes the same five keys in a
 * fixed order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class CoinGeckoTrendingCoinJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<CoinGeckoTrendingCoin>() {
  /**
   * The position of each name here is the index selectName returns. The when branches in fromJson
   * depend on this order, so reordering or inserting a name would send values into the wrong
   * fields.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "name", "symbol",
      "market_cap_rank", "thumb")

  private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
      "id")

  /**
   * Uses the boxed Integer class so a null market_cap_rank can be held in the Int? field instead
   * of needing a primitive int.
   */
  private val intAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(),
      "marketCapRank")

  public override fun toString(): String = "GeneratedJsonAdapter(CoinGeckoTrendingCoin)"

  public override fun fromJson(reader: JsonReader): CoinGeckoTrendingCoin {
    var id: String? = null
    var name: String? = null
    var symbol: String? = null
    var marketCapRank: Int? = null
    var thumb: String? = null

    reader.beginObject()
    while (reader.hasNext()) {
      // A key that never appears leaves its variable null, and a repeated key keeps its last
      // value.
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipValue must follow skipName so the reader moves past the whole unknown value,
          // including any nested object or array, before hasNext runs again.
          reader.skipValue()
        }
        0 -> id = stringAdapter.fromJson(reader)
        1 -> name = stringAdapter.fromJson(reader)
        2 -> symbol = stringAdapter.fromJson(reader)
        3 -> marketCapRank = intAdapter.fromJson(reader)
        4 -> thumb = stringAdapter.fromJson(reader)
      }
    }
    reader.endObject()
    return CoinGeckoTrendingCoin(
      id = id,
      name = name,
      symbol = symbol,
      marketCapRank = marketCapRank,
      thumb = thumb,
    )
  }

  public override fun toJson(writer: JsonWriter, value_: CoinGeckoTrendingCoin?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value_.id)
    writer.name("name")
    stringAdapter.toJson(writer, value_.name)
    writer.name("symbol")
    stringAdapter.toJson(writer, value_.symbol)
    writer.name("market_cap_rank")
    intAdapter.toJson(writer, value_.marketCapRank)
    writer.name("thumb")
    stringAdapter.toJson(writer, value_.thumb)
    writer.endObject()
  }
}
