/*
 * Breaks ties from the wrapped comparator by the Triple's second component, ascending;
 * compareValues places a null before any non-null value.
 */
package com.example.ui.viewmodel

class DayTraderEnginePickBestMultiBotConsensusCandidateThenBy8<T>(private val previous: Comparator<T>) :
    Comparator<T> {
    override fun compare(a: T, b: T)=previous.compare(a, b).takeIf { it != 0 }?:
        compareValues(run { val t=(a as Triple<*, *, *>); t.second as Comparable<Any?>? }, run {
            val t=(b as Triple<*, *, *>); t.second as Comparable<Any?>?
        })
}
