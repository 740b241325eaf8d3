package com.example.data.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Returns the owner's net SOL delta for the transaction, retrying with increasing delays across
 * up to three endpoints within 5.5 s. Signatures with known synthetic prefixes return null.
 */
internal suspend fun SolanaRpcRepository.fetchTxSolNetDelta(
    signature: String,
    ownerAddressBase58: String
): Double? = withContext(Dispatchers.IO) {
    val cleanSig = signature.trim()
    // The owner is only checked for blank here, not validated as an address.
    val cleanOwner = ownerAddressBase58.trim()
    if (cleanSig.isBlank() ||
        cleanOwner.isBlank() ||
        cleanSig.startsWith("tx_confirmed_on_chain_") ||
        cleanSig.startsWith("onchain_") ||
        cleanSig.startsWith("already_zero_") ||
        cleanSig.startsWith("zero_sell_amount_") ||
        cleanSig.startsWith("bsc_zero")
    ) {
        return@withContext null
    }
    // The 1.75 s of retry delays eat into this 5.5 s budget. On expiry the result is null, the
    // same as not found.
    withTimeoutOrNull(5_500L) {
        fetchTxSolNetDeltaWithRetries(cleanOwner = cleanOwner, cleanSig = cleanSig)
    }
}
