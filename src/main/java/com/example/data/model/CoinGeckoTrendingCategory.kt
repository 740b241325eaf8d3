/*
 * JSON-mapped category whose three fields are nullable and default to null.
 */
package com.example.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CoinGeckoTrendingCategory(
    val id: Int? = null,
    val name: String? = null,
    val slug: String? = null
)
