/*
 * When the wrapped comparator ties, puts the larger Pair second component first; the swapped
 * arguments to compareValues also push nulls to the end.
 */
package com.example.ui.viewmodel

class DayTraderEnginePickCarefulProfitableCandidateThenByDescending10<T>(private val previous: Comparator<T>) :
    Comparator<T> {
    override fun compare(a: T, b: T)=previous.compare(a, b).takeIf { it != 0 }?:compareValues(run {
        val t=(b as Pair<*, *>); t.second as Comparable<Any?>?
    }, run {
        val t=(a as Pair<*, *>); t.second as Comparable<Any?>?
    })
}
