package com.example.data.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Each method only moves to Dispatchers.IO and delegates, so callers may suspend from the main
 * thread.
 */
class BscRpcRepository {

    // Broadcasts a signed raw transaction on the IO dispatcher
    suspend fun broadcastRawTransaction(signedRawTxHex: String, waitForConfirmation: Boolean, chainKey: String): Result<String> = withContext(Dispatchers.IO) {
        // chainKey has no default here, unlike the other calls, so every broadcast must name its
        // chain.
        broadcastRawTransactionOnIo(signedRawTxHex, this@BscRpcRepository, chainKey, waitForConfirmation)
    }

    // Checks a BEP-20 token for safety on the IO dispatcher
    suspend fun checkBep20TokenSafety(tokenAddressHex: String, chainKey: String = "bsc"): Result<Bep20SafetyReport> = withContext(Dispatchers.IO) {
        checkBep20TokenSafetyOnIo(tokenAddressHex, this@BscRpcRepository, chainKey)
    }

    // Probes a quote for a SOL-to-BSC route on the IO dispatcher
    suspend fun probeSolToBscRouteQuote(fromSolAddress: String, toBscAddress: String, toBscTokenAddress: String, solAmount: Double, slippagePct: Int = 5, chainKey: String = "bsc"): Result<SolToBscQuoteInfo> = withContext(Dispatchers.IO) {
        // The helper takes arguments in a different order from this signature; the three address
        // strings share one type, so a swapped position still compiles.
        probeSolToBscRouteQuoteOnIo(solAmount, slippagePct, this@BscRpcRepository, chainKey, toBscTokenAddress, fromSolAddress, toBscAddress)
    }

    // Verifies that a token can be sold and withdrawn to a Solana address
    suspend fun verifyEvmTokenSellableAndWithdrawable(
        tokenAddressHex: String,
        estimatedTokensOutDecimal: Double,
        fromBscAddress: String,
        toSolAddress: String,
        chainKey: String = "bsc"
    ): Result<SolToBscQuoteInfo> = withContext(Dispatchers.IO) {
        verifyEvmTokenSellableAndWithdrawableOnIo(tokenAddressHex, this@BscRpcRepository, chainKey, estimatedTokensOutDecimal, fromBscAddress, toSolAddress)
    }
}
