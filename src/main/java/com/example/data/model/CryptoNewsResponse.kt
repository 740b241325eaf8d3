/*
 * Top-level response wrapper whose news items come from the JSON key "Data".
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CryptoNewsResponse(
    @Json(name = "Data") val data: List<CryptoNewsItem>? = null
)
