/*
 * Provides a comparator that places market items with a higher weighted blend of spike intensity
 * and gem potential ahead of lower ones.
 */
package com.example.data.repository

import com.example.data.model.MemecoinMarketItem
import kotlin.comparisons.compareValues

internal class SortedByScoreDescending : Comparator<MemecoinMarketItem> {
    override fun compare(
        a: MemecoinMarketItem,
        b: MemecoinMarketItem
    ): Int {
            // Sort by combined score descending (60% intensity, 40% potential)
            val scoreA = (a.spikeIntensityScore * 0.6) + (a.gemPotentialScore * 0.4)
            val scoreB = (b.spikeIntensityScore * 0.6) + (b.gemPotentialScore * 0.4)
            // Passing scoreB first makes the order descending: intensity 10 with potential 0
            // scores 6.0 and comes before intensity 0 with potential 10, which scores 4.0.
            return compareValues(scoreB, scoreA)
        }
}
