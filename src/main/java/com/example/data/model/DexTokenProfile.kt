/*
 * Holds a token's url, chainId, tokenAddress, icon, header, description and links, each defaulting
 * to null.
 */
package com.example.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DexTokenProfile(
    val url: String? = null,
    val chainId: String? = null,
    val tokenAddress: String? = null,
    val icon: String? = null,
    val header: String? = null,
    val description: String? = null,
    val links: List<DexLink>? = null
)
