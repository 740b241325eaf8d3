/*
 * Holds one trending coin. The JSON key market_cap_rank maps to marketCapRank, and every field
 * defaults to null.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CoinGeckoTrendingCoin(
    val id: String? = null,
    val name: String? = null,
    val symbol: String? = null,
    @Json(name = "market_cap_rank") val marketCapRank: Int? = null,
    val thumb: String? = null
)
