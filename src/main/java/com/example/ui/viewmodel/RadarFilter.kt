/*
 * Defines four radar filter modes, each paired with a display label.
 */
package com.example.ui.viewmodel

enum class RadarFilter(val label: String) {
    ALL_HOT("Hot Radar"),
    SPIKES("Spike Surge"),
    NEW_LAUNCHES("New Launches"),
    LOW_CAP_GEMS("100x Gems")
}
