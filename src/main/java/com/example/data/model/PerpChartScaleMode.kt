/*
 * Offers price or market-cap chart scaling, each with full and short labels.
 */
package com.example.data.model

enum class PerpChartScaleMode(val label: String, val shortLabel: String) {
    PRICE_USD("Price ($)", "Price"),
    MARKET_CAP_USD("Market Cap (MC)", "MC")
}
