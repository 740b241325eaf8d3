package com.example.data.wallet

import java.math.BigInteger

/** An ECDSA signature: recovery id plus the r and s components. */
data class EvmSignature(val recId: Int, val r: BigInteger, val s: BigInteger)
