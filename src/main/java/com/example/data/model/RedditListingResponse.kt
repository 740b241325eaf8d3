/*
 * Top-level wrapper for a listing body; a missing "data" key leaves it null.
 */
package com.example.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RedditListingResponse(
    val data: RedditListingData? = null
)
