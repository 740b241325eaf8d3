/*
 * Starts a comparator chain over PreRunTokenPrediction elements and takes no previous comparator.
 */
package com.example.ui.viewmodel

import com.example.data.model.PreRunTokenPrediction

import java.util.Comparator

import kotlin.comparisons.compareValues

/** Used by DayTraderEngine.predictPreRunBreakouts: by Discord/Twitch buzz, descending. */
class PredictPreRunBuzzComparator1<T> : Comparator<T> {
    /**
     * Swapped arguments put larger values first, and any other comparator in the chain only breaks
     * ties left by this key. Elements that are not PreRunTokenPrediction throw ClassCastException.
     */
    override fun compare(a: T, b: T): Int =
        compareValues(
            (b as PreRunTokenPrediction).hasDiscordOrTwitchBuzz,
            (a as PreRunTokenPrediction).hasDiscordOrTwitchBuzz
        )
}
