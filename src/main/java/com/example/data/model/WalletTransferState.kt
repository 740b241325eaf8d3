/*
 * Models a wallet transfer as one of four sealed states, so a `when` over them needs no else
 * branch.
 */
package com.example.data.model

/**
 * State machine for a wallet transfer attempt.
 */
sealed interface WalletTransferState {
    data object Idle : WalletTransferState
    data object Sending : WalletTransferState
    data class Success(
        val txSignature: String,
        val amountSol: Double,
        val destination: String,
    ) : WalletTransferState
    data class Error(val message: String) : WalletTransferState
}
