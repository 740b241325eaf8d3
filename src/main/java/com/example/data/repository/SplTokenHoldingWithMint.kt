package com.example.data.repository

import java.math.BigInteger

/** An SPL token held by the wallet, with its mint, balance, and the token
 *  program it lives under. */
data class SplTokenHoldingWithMint(
    val mintAddress: String,
    val tokenAccount: String,
    val atomicBalance: BigInteger,
    val uiAmount: Double,
    val programId: String = ""
)
