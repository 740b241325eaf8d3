/*
 * Top-level trending result holding a list of wrapped coins and a list of categories, either of
 * which may be absent.
 */
package com.example.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CoinGeckoTrendingResponse(
  val coins: List<CoinGeckoTrendingCoinWrapper>? = null,
  val categories: List<CoinGeckoTrendingCategory>? = null,
)
