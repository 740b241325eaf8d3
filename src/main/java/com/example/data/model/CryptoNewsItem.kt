/*
 * Data for one crypto news entry. Every field is nullable with a default, and the JSON key
 * published_on maps to publishedOn.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CryptoNewsItem(
    val id: String? = null,
    @Json(name = "published_on") val publishedOn: Long? = null,
    val title: String? = null,
    val body: String? = null,
    val url: String? = null,
    val source: String? = null,
    val categories: String? = null
)
