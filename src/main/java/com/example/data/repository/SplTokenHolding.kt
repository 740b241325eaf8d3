package com.example.data.repository

import java.math.BigInteger

/** A token account the operator owns: its SPL balance, raw atomic amount, and
 *  the token program it was created with. */
data class SplTokenHolding(
    val tokenAccount: String,
    val atomicBalance: BigInteger,
    val uiAmount: Double = 0.0,
    val programId: String = ""
)
