/*
 * Lists four market filters, from memecoins only up to all perps, each with a full label and a
 * shorter one.
 */
package com.example.data.model

enum class PerpMarketCategory(val label: String, val shortLabel: String) {
    MEME_AND_DEFI_ONLY("Memecoins & DeFi Only", "Meme + DeFi"),
    MEMECOIN_ONLY("Memecoins Only", "Memes Only"),
    DEFI_ONLY("DeFi Perps Only", "DeFi Only"),
    ALL_MARKETS("All Perps (SOL + Meme + DeFi)", "All Perps")
}
