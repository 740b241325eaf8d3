/*
 * Imports a Solana wallet from a private key or mnemonic. On success the dev wallet state gets the
 * new wallet with error, transaction and transfer fields cleared, the banner shows the import
 * method and shortened address, and the balance is refreshed. On failure only a banner message is
 * sent.
 */
package com.example.ui.viewmodel

import com.example.data.model.WalletTransferState
import com.example.data.wallet.SolanaDevWalletManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

internal class ImportDevWalletInputCoroutine(
    private val manager: SolanaDevWalletManager,
    private val rawInput: String,
    private val model: MoonPulseViewModel
) {
    suspend fun invoke(scope: CoroutineScope) {
        val result = manager.importPrivateKeyOrMnemonic(rawInput)
        // A failed import leaves the wallet state untouched, and the banner falls back to a fixed
        // text when the error has no localized message.
        result.onSuccess { info ->
            model._devWalletState.update {
                it.copy(
                    walletInfo = info,
                    errorMessage = null,
                    lastTxSignature = null,
                    transferError = null,
                    transferState = WalletTransferState.Idle
                )
            }
            model._statusBanner.tryEmit("Imported Solana Wallet (${info.importMethodLabel}): ${info.publicAddress.take(6)}...${info.publicAddress.takeLast(6)}")
            model.refreshDevWalletBalance()
        }.onFailure { err ->
            model._statusBanner.tryEmit("Import failed: ${err.localizedMessage ?: "Invalid seed phrase or private key"}")
        }
    }
}
