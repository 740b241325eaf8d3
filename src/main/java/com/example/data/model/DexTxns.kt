/*
 * Groups four optional DexTxnWindow values keyed m5, h1, h6 and h24.
 */
package com.example.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DexTxns(
    val m5: DexTxnWindow? = null,
    val h1: DexTxnWindow? = null,
    val h6: DexTxnWindow? = null,
    val h24: DexTxnWindow? = null,
)
