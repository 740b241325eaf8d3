package com.example.data.repository

import com.example.data.wallet.SolanaCrypto

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Finds a recent transaction of the owner that sold the mint for SOL and returns its signature
 * with the net SOL proceeds. Bounded by a 6.5 s timeout; returns null when nothing matches.
 */
internal suspend fun SolanaRpcRepository.fetchRecentMintSellProceedsSol(
    ownerAddressBase58: String,
    mintAddressBase58: String,
    limit: Int,
    minBlockTimeSec: Long
): Pair<String, Double>? = withContext(Dispatchers.IO) {
    val cleanOwner = ownerAddressBase58.trim()
    val cleanMint = mintAddressBase58.trim()
    // An invalid owner or mint returns null before any network call.
    if (!SolanaCrypto.isValidSolanaAddress(cleanOwner) || !SolanaCrypto.isValidSolanaAddress(cleanMint)) return@withContext null
    // The timeout bounds the whole scan. On expiry the result is null, the same as finding no
    // match.
    withTimeoutOrNull(6_500L) {
        lookupMintSellProceeds(
            cleanOwner = cleanOwner,
            limit = limit,
            minBlockTimeSec = minBlockTimeSec,
            cleanMint = cleanMint
        )
    }
}
