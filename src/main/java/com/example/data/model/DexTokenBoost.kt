/*
 * Holds one token boost entry: its URL, chain, token address, amounts, icon, description and a
 * list of DexLink values, all optional and defaulting to null.
 */
package com.example.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DexTokenBoost(
    val url: String? = null,
    val chainId: String? = null,
    val tokenAddress: String? = null,
    val amount: Double? = null,
    val totalAmount: Double? = null,
    val icon: String? = null,
    val description: String? = null,
    val links: List<DexLink>? = null
)
