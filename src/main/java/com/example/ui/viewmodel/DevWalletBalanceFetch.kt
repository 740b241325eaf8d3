/*
 * Balance fetches on the view model; the two EVM versions return null for a malformed address or a
 * failed request, while the Solana version returns the raw Result.
 */
package com.example.ui.viewmodel

import com.example.data.wallet.EvmBscCrypto

internal suspend fun MoonPulseViewModel.fetchBaseEthBalanceOrNull(bscAddr: String): Double? {
    // Checks the address before any RPC call, so an invalid one never reaches the repository.
    if (!EvmBscCrypto.isValidEvmAddress(bscAddr)) return null
    return bscRpcRepo.fetchBaseEthBalance(bscAddr).getOrNull()
}

internal suspend fun MoonPulseViewModel.fetchBnbBalanceOrNull(bscAddr: String): Double? {
    if (!EvmBscCrypto.isValidEvmAddress(bscAddr)) return null
    return bscRpcRepo.fetchBnbBalance(bscAddr).getOrNull()
}

internal suspend fun MoonPulseViewModel.fetchSolBalanceResult(addr: String): Result<Double> =
    solanaRpcRepo.fetchSolBalance(addr)
