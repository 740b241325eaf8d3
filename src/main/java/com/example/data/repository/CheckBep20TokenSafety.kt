/*
 * Checks a BEP-20 token address and runs the safety check on the chain's endpoints. A malformed
 * address fails early with a message naming the chain; any exception from checkBep20Safety becomes
 * a failed Result.
 */
package com.example.data.repository

import com.example.data.wallet.EvmBscCrypto
import kotlinx.coroutines.coroutineScope

internal suspend fun checkBep20TokenSafety(
    tokenAddressHex: String,
    repository: BscRpcRepository,
    chainKey: String
): Result<Bep20SafetyReport> {
    val clean = tokenAddressHex.trim()
    val label = repository.chainLabel(chainKey)
    val numChainId = repository.chainNumericIdStr(chainKey)
    val endpoints = repository.endpointsForChain(chainKey)
    
    if (!EvmBscCrypto.isValidEvmAddress(clean)) {
        return Result.failure(IllegalArgumentException("Invalid $label 0x contract address."))
    }
    return runCatching {
        coroutineScope {
            checkBep20Safety(label, endpoints, repository, clean, numChainId)
        }
    }
}
