/*
 * Breaks ties from the wrapped comparator by the Pair's second component, descending; since the
 * arguments are swapped, a null second sorts after non-null values.
 */
package com.example.ui.viewmodel

class DayTraderEnginePickCarefulProfitableCandidateThenByDescending1<T>(private val previous: Comparator<T>) :
    Comparator<T> {
    override fun compare(a: T, b: T)=previous.compare(a, b).takeIf { it != 0 }?:compareValues(run {
        val t=(b as Pair<*, *>); t.second as Comparable<Any?>?
    }, run {
        val t=(a as Pair<*, *>); t.second as Comparable<Any?>?
    })
}
