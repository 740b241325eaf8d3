package com.example.ui.viewmodel

import com.example.data.wallet.SolanaDevWalletManager

suspend fun unwrapAndReclaimRent(model: MoonPulseViewModel, manager: SolanaDevWalletManager, walletAddr: String) {
    // Each step runs on its own; a failure in one does not stop the other.
    runCatching { model.solanaRpcRepo.unwrapAllWrappedSol(manager, walletAddr) }
    // Reclaims rent from at most four accounts per call.
    runCatching { model.solanaRpcRepo.reclaimEmptyTokenAccountRent(manager, walletAddr, maxAccountsToClose = 4) }
}
