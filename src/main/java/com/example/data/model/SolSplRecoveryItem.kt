/*
 * Immutable value describing one token balance and whether it was swapped.
 */
package com.example.data.model

data class SolSplRecoveryItem(
    val symbol: String,
    val mintAddress: String,
    val uiAmount: Double = 0.0,
    val swappedToSol: Boolean = false
)
