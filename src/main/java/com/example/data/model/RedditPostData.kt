/*
 * Post fields read from JSON, all nullable and defaulting to null; @Json maps the two snake_case
 * keys.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RedditPostData(
    val id: String? = null,
    val title: String? = null,
    val selftext: String? = null,
    val subreddit: String? = null,
    val score: Int? = null,
    @Json(name = "num_comments") val numComments: Int? = null,
    @Json(name = "created_utc") val createdUtc: Double? = null,
    val permalink: String? = null,
    val url: String? = null
)
