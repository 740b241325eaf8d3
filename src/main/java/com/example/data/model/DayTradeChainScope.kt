/*
 * Chain scopes for day trading, each with a full label and a compact badge; the BNB and Base
 * scopes both mention paying in SOL.
 */
package com.example.data.model

enum class DayTradeChainScope(val label: String, val badge: String) {
    SOL_AND_BNB("SOL + BNB + BASE", "SOL ↔ BNB ↔ BASE"),
    SOLANA_ONLY("Solana Only", "SOL ONLY"),
    BNB_ONLY("BNB Chain (Pay SOL)", "BNB • PAY SOL"),
    BASE_ONLY("Base Chain (Pay SOL)", "BASE • PAY SOL")
}
