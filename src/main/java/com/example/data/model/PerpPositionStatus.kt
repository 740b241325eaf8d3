/*
 * Tracks a position's state; the two closed states display as PROFIT or LOSS.
 */
package com.example.data.model

enum class PerpPositionStatus(val label: String) {
    OPEN("OPEN"),
    CLOSED_PROFIT("PROFIT"),
    CLOSED_LOSS("LOSS"),
    LIQUIDATED("LIQUIDATED")
}
