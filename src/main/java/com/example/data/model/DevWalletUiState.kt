package com.example.data.model

import com.example.data.wallet.DevWalletPublicInfo
import com.example.data.wallet.DevWalletSecuritySecrets
import com.example.data.wallet.StoredDeployerWallet

/** Estado da tela da carteira de desenvolvimento: saldos on-chain, status dos RPCs, segredos e transferência. */
data class DevWalletUiState(
    val walletInfo: DevWalletPublicInfo? = null,
    val onChainBalanceSol: Double? = null,
    val onChainBalanceBnb: Double? = null,
    /** Saldo on-chain em ETH nativo na Base. */
    val onChainBalanceBaseEth: Double? = null,
    val bnbPriceUsd: Double = 0.0, // Preço em USD na BSC
    val isBscRpcConnected: Boolean = false,
    val bscLatencyMs: Long? = null,
    val isBaseRpcConnected: Boolean = false,
    val baseLatencyMs: Long? = null,
    val isRefreshingBalance: Boolean = false,
    val balanceError: String? = null,
    val secrets: DevWalletSecuritySecrets? = null,
    val tickerRegistry: List<StoredDeployerWallet> = emptyList(),
    val transferState: WalletTransferState = WalletTransferState.Idle,
    val transferError: String? = null,
    val lastTxSignature: String? = null,
    val errorMessage: String? = null,
)
