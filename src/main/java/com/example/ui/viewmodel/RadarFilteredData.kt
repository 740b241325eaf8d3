/*
 * Holds the radar items to display with spike, launch and gem counts, all defaulting to empty or
 * zero.
 */
package com.example.ui.viewmodel

import com.example.data.model.MemecoinMarketItem

data class RadarFilteredData(
    val displayItems: List<MemecoinMarketItem> = emptyList(),
    val spikeCount: Int = 0,
    val launchCount: Int = 0,
    val gemCount: Int = 0
)
