/*
 * Sorts market items by a weighted mix of spike and gem scores, highest first.
 */
package com.example.data.repository

import com.example.data.model.MemecoinMarketItem

/**
 * Passing b before a reverses compareValues, so the order is descending.
 */
private object SpikeScoreDescending : Comparator<MemecoinMarketItem> { override fun compare(a: MemecoinMarketItem, b: MemecoinMarketItem): Int = compareValues(gemScore(b), gemScore(a)) }
/**
 * For example, spike 80 and gem 40 give 80*0.55 + 40*0.45 = 62.
 */
private fun gemScore(item: MemecoinMarketItem): Double = item.spikeIntensityScore.toDouble() * 0.55 + item.gemPotentialScore.toDouble() * 0.45
