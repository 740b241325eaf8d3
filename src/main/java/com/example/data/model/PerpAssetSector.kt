/*
 * Sorts perp markets into three sectors, each with a short label.
 */
package com.example.data.model

enum class PerpAssetSector(val label: String) {
    SOL_CORE("SOL"),
    MEMECOIN("MEME"),
    DEFI("DEFI")
}
