package com.example.data.wallet

/**
 * Decrypted wallet secrets: mnemonic, private keys and the matching addresses.
 */
data class DevWalletSecuritySecrets(
    val publicAddress: String,
    val deployerEvmWallet: String = "",
    val mnemonicWords: List<String>,
    val mnemonicPhrase: String,
    val privateKeyBase58: String,
    val privateKeyHex: String = "",
    val privateKeyUint8Array: String,
    val derivationPath: String,
    val keyStorageBacking: String,
    val isMnemonicType: Boolean = true,
)
