/*
 * Holds one Upbit ticker entry; every field is nullable and defaults to null, so missing JSON keys
 * still parse.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UpbitTicker(
    val market: String? = null,
    @Json(name = "trade_price") val tradePrice: Double? = null,
    @Json(name = "signed_change_rate") val signedChangeRate: Double? = null,
    @Json(name = "acc_trade_price_24h") val accTradePrice24h: Double? = null
)
