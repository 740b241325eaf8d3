/*
 * Names three direction choices, both, long only or short only, with labels.
 */
package com.example.data.model

enum class PerpDirectionBias(val label: String) {
    BOTH("Long & Short"),
    LONG_ONLY("Long Only"),
    SHORT_ONLY("Short Only")
}
