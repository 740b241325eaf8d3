/*
 * Breaks ties left by the earlier comparator by putting the venue equal to config.venue first: it
 * maps to 0 and every other venue to 1.
 */
package com.example.ui.viewmodel

import com.example.data.model.PerpsVenue
import com.example.data.model.SolPerpConfig

import java.util.Comparator

class ConfigVenueComparator<T>(
    private val previousComparator: Comparator<T>,
    private val config: SolPerpConfig
) : Comparator<T> {
    override fun compare(a: T, b: T): Int = previousComparator.compare(a, b).takeIf { it != 0 } ?:
    compareValues((a as PerpsVenue == config.venue).let { if (it) 0 else 1 },
        (b as PerpsVenue == config.venue).let { if (it) 0 else 1 }
    )
}
