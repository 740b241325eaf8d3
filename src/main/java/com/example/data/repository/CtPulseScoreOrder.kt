/*
 * Ranks market items highest first by 0.55 × spike intensity plus 0.45 × gem potential; for
 * example, scores 80 and 60 give a blend of 71.
 */
package com.example.data.repository

import com.example.data.model.MemecoinMarketItem

internal val ctPulseScoreDescending = compareByDescending<MemecoinMarketItem> {
    it.spikeIntensityScore * 0.55 + it.gemPotentialScore * 0.45
}
