/*
 * Holds a token's address, name and symbol, each defaulting to null.
 */
package com.example.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DexTokenInfo(
    val address: String? = null,
    val name: String? = null,
    val symbol: String? = null
)
