/*
 * Sorts map entries by Int value in descending order, so 5 comes before 2.
 */
package com.example.ui.viewmodel

private class EntryCountDescending : Comparator<Map.Entry<*, Int>> {
    override fun compare(a: Map.Entry<*, Int>, b: Map.Entry<*, Int>): Int =
        compareValues(b.value, a.value)
}
