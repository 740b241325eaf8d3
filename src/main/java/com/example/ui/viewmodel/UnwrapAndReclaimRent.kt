package com.example.ui.viewmodel

import com.example.data.wallet.SolanaDevWalletManager

suspend fun unwrapAndReclaimRent(model: MoonPulseViewModel, manager: SolanaDevWalletManager, walletAddr: String): Pair<Result<Pair<Int, Double>>, Result<Int>> {
    // Each step runs on its own; a failure in one does not stop the other.
    val unwrapped = runCatching { model.solanaRpcRepo.unwrapAllWrappedSol(manager, walletAddr) }.getOrElse { Result.failure(it) }
    // Reclaims rent from at most four accounts per call.
    val reclaimed = runCatching { model.solanaRpcRepo.reclaimEmptyTokenAccountRent(manager, walletAddr, maxAccountsToClose = 4) }.getOrElse { Result.failure(it) }
    return unwrapped to reclaimed
}
