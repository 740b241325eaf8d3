package com.example.ui.components

/** Price display unit (MC / USD / SOL). */
enum class PriceQuoteUnit(val label: String, val shortLabel: String) {
    /**
     * label is the long form; shortLabel is the compact form.
     */
    MC_USD("Mkt Cap ($)", "MC $"),
    USD("USD ($)", "$ USD"),
    SOL("SOL (◎)", "◎ SOL")
}
