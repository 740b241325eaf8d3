/*
 * Holds liquidity amounts under usd, base and quote, each optional and null by default.
 */
package com.example.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DexLiquidity(
    val usd: Double? = null,
    val base: Double? = null,
    val quote: Double? = null
)
