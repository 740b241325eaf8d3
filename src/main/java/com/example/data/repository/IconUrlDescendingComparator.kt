/*
 * Orders market items so that those with a non-blank iconUrl come first; each argument is cast to
 * MemecoinMarketItem.
 */
package com.example.data.repository

import com.example.data.model.MemecoinMarketItem
import java.util.Comparator
import kotlin.comparisons.compareValues

class IconUrlDescendingComparator<T> : Comparator<T> {
    /**
     * Booleans sort false before true, so passing b first puts a true (has an icon) a ahead.
     */
    override fun compare(a: T, b: T): Int = compareValues(
        !(((b as MemecoinMarketItem).iconUrl.isNullOrBlank())),
        !(((a as MemecoinMarketItem).iconUrl.isNullOrBlank()))
    )
}
