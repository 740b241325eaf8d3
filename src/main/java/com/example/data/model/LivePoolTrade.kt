/*
 * Holds one trade in a live pool with its kind, USD volume and price, token amount, maker, time
 * and hash.
 */
package com.example.data.model

data class LivePoolTrade(
    val id: String,
    val kind: String,
    val volumeUsd: Double,
    val priceUsd: Double,
    val tokenAmount: Double,
    val makerShort: String,
    val timestampMs: Long,
    val txHash: String
)
