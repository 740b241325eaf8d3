/*
 * Breaks ties left by a prior comparator by putting items whose chainId equals solana, ignoring
 * case, ahead of the rest.
 */
package com.example.data.repository

import com.example.data.model.MemecoinMarketItem
import java.util.Comparator
import kotlin.comparisons.compareValues

class SolanaChainThenComparator<T>(private val previousComparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val v = previousComparator.compare(a, b)
        // Booleans sort false before true, so passing b first means a Solana a against a
        // non-Solana b yields a negative result.
        return if (v != 0) v else compareValues((b as MemecoinMarketItem).chainId.equals("solana", ignoreCase = true), (a as MemecoinMarketItem).chainId.equals("solana", ignoreCase = true))
    }
}
