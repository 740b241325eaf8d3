package com.example.data.wallet

/**
 * A deployer wallet bound to a ticker and token name, holding its public and mint
 * addresses together with the mnemonic, private key and derivation path.
 */
data class StoredDeployerWallet(
    val id: String,
    val ticker: String,
    val tokenName: String,
    /** The deployer's main public wallet address. */
    val publicAddress: String,
    /** The mint address assigned for this ticker. */
    val mintAddress: String,
    /** Mnemonic phrase, space-delimited. */
    val mnemonicPhrase: String,
    /** Base58-encoded private key. */
    val privateKeyBase58: String,
    val derivationPath: String = "m/44'/501'/0'/0'",
    /** Which wallet/signing backend holds this key. */
    val keyStorageBacking: String,
    val createdAtMs: Long,
) {
    /**
     * Splitting on single spaces leaves empty entries for repeated or edge spaces, which the
     * filter drops: "a  b " gives ["a", "b"], and a blank phrase gives an empty list.
     */
    val words: List<String> get() = mnemonicPhrase.split(" ").filter { it.isNotBlank() }
}
