package com.example.ui.viewmodel

/** Orders scored candidates by descending score (the pair's second value). */
class DayTraderEnginePickBestAPlusCandidateCompareByDescendingComparator<T : Comparable<T>> : Comparator<Pair<*, T>> {

    /**
     * b before a gives descending order. The pair's first value is never compared.
     */
    override fun compare(a: Pair<*, T>, b: Pair<*, T>): Int =
        compareValues(b.second, a.second)
}
