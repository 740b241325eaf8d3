/*
 * Holds an optional social link as a type and a URL.
 */
package com.example.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DexSocial(
    val type: String? = null,
    val url: String? = null
)
