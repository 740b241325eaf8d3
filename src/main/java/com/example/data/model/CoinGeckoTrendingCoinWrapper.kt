/*
 * Holds one optional trending coin under the JSON key item.
 */
package com.example.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CoinGeckoTrendingCoinWrapper(
  val item: CoinGeckoTrendingCoin? = null,
)
