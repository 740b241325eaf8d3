package com.example.ui.viewmodel

import com.example.data.model.BscTokenRecoveryItem
import kotlin.comparisons.compareValues

// Sorts recovery items by estimated USD value, highest first
class DayTradeEstimatedUsdComparator : Comparator<BscTokenRecoveryItem> {
    /**
     * Swapping b and a gives descending order, e.g. 5.0 before 2.0.
     */
    override fun compare(a: BscTokenRecoveryItem, b: BscTokenRecoveryItem): Int =
        compareValues(b.estimatedUsd, a.estimatedUsd)
}
