/*
 * Holds an optional label and URL for one website entry.
 */
package com.example.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DexWebsite(
    val label: String? = null,
    val url: String? = null,
)
