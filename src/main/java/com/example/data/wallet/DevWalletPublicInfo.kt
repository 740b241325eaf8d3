package com.example.data.wallet

/**
 * Display-only wallet metadata.
 * Holds no mnemonic words or private keys; those live in [DevWalletSecuritySecrets].
 */
data class DevWalletPublicInfo(
    val publicAddress: String,
    // Secondary address for BEP-20 / BNB Chain deposits; empty when not set.
    val evmAddress: String = "",
    val derivationPath: String = "m/44'/501'/0'/0'",
    val bscDerivationPath: String = "m/44'/60'/0'/0/0",
    val keyStorageBacking: String,
    val createdAtMs: Long,
    val importMethodLabel: String = "12-Word BIP-39 Seed",
)
