/*
 * Orders market items by spike intensity, highest first: items scoring 9 and 4 sort with the 9
 * ahead.
 */
package com.example.ui.viewmodel

import com.example.data.model.MemecoinMarketItem

class RadarSpikeComparator<T> : Comparator<MemecoinMarketItem> {
            override fun compare(a: MemecoinMarketItem, b: MemecoinMarketItem): Int =
                b.spikeIntensityScore.compareTo(a.spikeIntensityScore)
        }
