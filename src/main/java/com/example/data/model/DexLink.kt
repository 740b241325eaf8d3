/*
 * Holds optional type, label and URL strings, each defaulting to null.
 */
package com.example.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DexLink(
    val type: String? = null,
    val label: String? = null,
    val url: String? = null
)
