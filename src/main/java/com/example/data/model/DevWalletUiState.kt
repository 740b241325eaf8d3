package com.example.data.model

import com.example.data.wallet.DevWalletPublicInfo
import com.example.data.wallet.DevWalletSecuritySecrets
import com.example.data.wallet.StoredDeployerWallet

/** Estado da tela da carteira de desenvolvimento: saldos on-chain, status dos RPCs, segredos e transferência. */
data class DevWalletUiState(
    val info: DevWalletPublicInfo? = null,
    val onChainBalanceSol: Double? = null,
    val onChainBalanceBnb: Double? = null,
    /** Saldo on-chain em ETH nativo na Base. */
    val onChainBalanceBaseEth: Double? = null,
    val bscPriceUsd: Double = 0.0, // Preço em USD na BSC
    val bscRpcReady: Boolean = false,
    val bscLatencyMs: Long? = null,
    val baseRpcReady: Boolean = false,
    val baseLatencyMs: Long? = null,
    val isLoadingBalance: Boolean = false,
    val balanceError: String? = null,
    val secrets: DevWalletSecuritySecrets? = null,
    val savedTickerWallets: List<StoredDeployerWallet> = emptyList(),
    val transferState: WalletTransferState = WalletTransferState.Idle,
)
