package com.example.ui.viewmodel

import com.example.data.wallet.SolanaDevWalletManager

import kotlinx.coroutines.flow.update

/**
 * Reveals the dev wallet's vault secrets into the UI state, or reports why it could not.
 * Extracted from [MoonPulseViewModel.revealDevWalletSecrets].
 */
internal suspend fun MoonPulseViewModel.revealDevWalletSecrets(
    mgr: SolanaDevWalletManager
) {
    // On failure the stored secrets are left as they were, and only the banner reports the error.
    mgr.revealSecuritySecrets().fold(
        onSuccess = { secrets ->
            _devWalletState.update { it.copy(secrets = secrets) }
        },
        onFailure = { error ->
            _statusBanner.tryEmit("Unable to unlock seed vault: ${error.localizedMessage}")
        }
    )
}
