/*
 * Lists the selectable bot tabs, each with its display label.
 */
package com.example.data.model

enum class ActiveBotTab(val label: String) {
    DEV_DEPLOY("Dev Deploy Bot"),
    HFT_DAY_TRADER("Pro Day Trader")
}
