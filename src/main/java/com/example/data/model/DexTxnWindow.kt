/*
 * Holds optional buy and sell counts, both defaulting to null.
 */
package com.example.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DexTxnWindow(
    val buys: Int? = null,
    val sells: Int? = null,
)
