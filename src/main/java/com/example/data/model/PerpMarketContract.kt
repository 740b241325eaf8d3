/*
 * Describes one perp market by coin, symbol, name and sector; implied circulating supply defaults
 * to 0.0.
 */
package com.example.data.model

data class PerpMarketContract(
    val coin: String,
    val displaySymbol: String,
    val name: String,
    val sector: PerpAssetSector,
    val solanaMintAddress: String = "So11111111111111111111111111111111111111112",
    val impliedCirculatingSupply: Double = 0.0,
)
