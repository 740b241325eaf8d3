/*
 * After the earlier comparator ties, orders PerpsVenue values by feeBps ascending, so the cheapest
 * venue comes first among equals.
 */
package com.example.ui.viewmodel

import com.example.data.model.PerpsVenue

import java.util.Comparator

class FeeBpsComparator<T>(private val previousComparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int = previousComparator.compare(a, b).takeIf { it != 0 } ?:
    compareValues((a as PerpsVenue).feeBps, (b as PerpsVenue).feeBps)
}
