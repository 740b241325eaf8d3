package com.example.ui.viewmodel

import com.example.data.model.BotLaunchPackage
import com.example.data.wallet.SolanaDevWalletManager
import com.example.data.wallet.StoredDeployerWallet

/** Generates and saves a wallet scoped to the launch package's ticker. */
fun generateTickerWallet(
        walletMgr: SolanaDevWalletManager,
        launchPkg: BotLaunchPackage,
    ): StoredDeployerWallet =
    walletMgr.generateAndSaveTickerWallet(
        ticker = launchPkg.ticker,
        tokenName = launchPkg.name,
    )
