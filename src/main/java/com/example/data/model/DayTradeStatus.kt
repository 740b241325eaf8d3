/*
 * States a day trade can take, each with the label shown for it.
 */
package com.example.data.model

enum class DayTradeStatus(val label: String) {
    OPEN("Guru Live Runner"),
    PROFIT_LOCKED("Profit Floor Locked"),
    MOONBAG_RUNNER("Moonbag 100x Runner"),
    SOLD_ALL_PROFIT("Sold All • Profit"),
    SOLD_ALL_EXITED("Sold All • Exited")
}
