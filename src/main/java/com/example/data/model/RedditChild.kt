/*
 * Moshi-mapped wrapper whose optional data field stays null when the key is absent.
 */
package com.example.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RedditChild(
    val data: RedditPostData? = null
)
