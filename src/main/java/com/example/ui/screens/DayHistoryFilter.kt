/*
 * Trade history filter options, each carrying the text shown for it.
 */
package com.example.ui.screens

enum class DayHistoryFilter(val label: String) {
    ALL("All Trades"),
    OPEN("Open Active"),
    CLOSED("Sold All (Closed)")
}
