/*
 * Creates and persists a new Solana wallet, stores it in the dev wallet state with error,
 * transaction and transfer fields reset, announces it on the status banner, then refreshes the
 * balance.
 */
package com.example.ui.viewmodel

import com.example.data.model.WalletTransferState
import com.example.data.wallet.SolanaDevWalletManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

internal class GenerateFreshDevWalletCoroutine(
    private val manager: SolanaDevWalletManager,
    private val model: MoonPulseViewModel
) {
    suspend fun invoke(scope: CoroutineScope) {
        val info = manager.generateAndPersistWallet()
        model._devWalletState.update {
            it.copy(
                walletInfo = info,
                errorMessage = null,
                lastTxSignature = null,
                transferError = null,
                transferState = WalletTransferState.Idle
            )
        }
        // The banner shows only the first and last six characters of the address, and tryEmit does
        // not suspend.
        model._statusBanner.tryEmit("Created new Solana Wallet: ${info.publicAddress.take(6)}...${info.publicAddress.takeLast(6)}")
        model.refreshDevWalletBalance()
    }
}
