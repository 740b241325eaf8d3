/*
 * Describes one trading pair by combining strings, numbers and nested objects such as
 * DexTokenInfo, DexTxns and DexLiquidity. Every property is nullable and defaults to null, so an
 * instance can be built from any subset of them.
 */
package com.example.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DexPair(
    val chainId: String? = null,
    val dexId: String? = null,
    val url: String? = null,
    val pairAddress: String? = null,
    val baseToken: DexTokenInfo? = null,
    val quoteToken: DexTokenInfo? = null,
    val priceNative: String? = null,
    val priceUsd: String? = null,
    val txns: DexTxns? = null,
    val volume: DexVolume? = null,
    val priceChange: DexPriceChange? = null,
    val liquidity: DexLiquidity? = null,
    val fdv: Double? = null,
    val marketCap: Double? = null,
    val pairCreatedAt: Long? = null,
    val info: DexInfo? = null,
    val boosts: DexPairBoosts? = null
)
