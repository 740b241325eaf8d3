package com.example.data.wallet

/**
 * Decrypted wallet secrets: mnemonic, private keys and the matching addresses.
 */
data class DevWalletSecuritySecrets(
    val publicAddress: String,
    val bscAddress: String = "",
    val words: List<String>,
    val mnemonicPhrase: String,
    val privateKeyBase58: String,
    val bscPrivateKeyHex: String = "",
    val keypairJsonArray: String,
    val derivationPath: String,
    val keyStorageBacking: String,
    val isMnemonicBacked: Boolean = true,
)
