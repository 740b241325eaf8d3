/*
 * Enumerates the three chart drawing styles, each with its display label.
 */
package com.example.ui.components

enum class ChartStyle(val label: String) {
    STEP("Step"),
    CANDLES("Candles"),
    LINE("Line")
}
