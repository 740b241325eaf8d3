/*
 * Holds a token balance as a raw BigInteger and as Double amounts, all zero by default.
 */
package com.example.data.model

import java.math.BigInteger

data class BscTokenRecoveryItem(
    val symbol: String,
    val tokenAddress: String,
    val balanceAtomic: BigInteger = BigInteger.ZERO,
    val uiAmount: Double = 0.0,
    val estimatedUsd: Double = 0.0
)
