/*
 * Holds an optional image URL plus website and social lists, each defaulting to null.
 */
package com.example.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DexInfo(
    val imageUrl: String? = null,
    val websites: List<DexWebsite>? = null,
    val socials: List<DexSocial>? = null
)
