/*
 * Moshi-mapped listing holding an optional children list, null when the key is absent.
 */
package com.example.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RedditListingData(
    val children: List<RedditChild>? = null
)
