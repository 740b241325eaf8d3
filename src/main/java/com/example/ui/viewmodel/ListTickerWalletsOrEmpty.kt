/*
 * Lists the saved ticker wallets, or an empty list when no wallet manager exists.
 */
package com.example.ui.viewmodel

import com.example.data.wallet.StoredDeployerWallet

fun listTickerWalletsOrEmpty(model: MoonPulseViewModel): List<StoredDeployerWallet> =
    model.walletManager?.listSavedTickerWallets().orEmpty()
