/*
 * Sorts pairs by their Int second value, largest first.
 */
package com.example.ui.viewmodel

private class PairCountDescending : Comparator<Pair<*, Int>> {
    override fun compare(a: Pair<*, Int>, b: Pair<*, Int>): Int =
        compareValues(b.second, a.second)
}
