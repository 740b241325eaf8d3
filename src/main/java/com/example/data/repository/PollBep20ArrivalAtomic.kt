/*
 * Waits for a token balance to rise above an earlier reading and returns the increase, polling
 * every 2.5 seconds until the timeout passes.
 */
package com.example.data.repository

import java.math.BigInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun BscRpcRepository.pollBep20ArrivalAtomic(
    timeoutMs: Long,
    ownerAddressHex: String,
    tokenAddressHex: String,
    chainKey: String,
    preBuyAtomic: BigInteger
): BigInteger = withContext(Dispatchers.IO) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < deadline) {
        // A failed balance read counts as no change, so RPC errors only make the wait longer.
        val current = fetchBep20BalanceAtomic(ownerAddressHex, tokenAddressHex, chainKey).getOrDefault(preBuyAtomic)
        if (current > preBuyAtomic) {
            return@withContext current.subtract(preBuyAtomic)
        }
        delay(2_500L)
    }
    // Take by difference once
    val finalBal = fetchBep20BalanceAtomic(ownerAddressHex, tokenAddressHex, chainKey).getOrDefault(preBuyAtomic)
    // If the final balance is below the earlier reading, the result is zero rather than a negative
    // amount.
    finalBal.subtract(preBuyAtomic).coerceAtLeast(BigInteger.ZERO)
}
