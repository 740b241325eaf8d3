/*
 * Saves a mint address onto a ticker wallet by its id, then reloads the whole registry from the
 * manager into wallet state.
 */
package com.example.ui.viewmodel

import com.example.data.wallet.StoredDeployerWallet
import kotlinx.coroutines.flow.update

/** Persists the deployer mint onto the bot-created ticker registry entry. */
fun updateLaunchCoinMint(model: MoonPulseViewModel, tickerWallet: StoredDeployerWallet, mintAddr: String) {
        val mgr = model.walletManager ?: return
        // Without a wallet manager, nothing is saved or refreshed.
        mgr.updateTickerWalletMint(tickerWallet.id, mintAddr)
        model._devWalletState.update {
            it.copy(
                tickerRegistry = mgr.listSavedTickerWallets()
            )
        }
    }
