package com.example.data.repository

import com.example.data.wallet.SolanaCrypto
import com.example.data.wallet.SolanaDevWalletManager

/** The 32 bytes behind a Base58 Solana address or blockhash. */
internal fun SolanaDevWalletManager.base58Decode(input: String): ByteArray = SolanaCrypto.decodeBase58(input.trim())

/**
 * The dev wallet's 64-byte Ed25519 signature over a single-signer legacy message, or null when the
 * wallet cannot sign it (no wallet, or the wallet is not the message's fee payer).
 */
internal fun SolanaDevWalletManager.signTransaction(messageBytes: ByteArray): ByteArray? {
    // One empty signature slot followed by the message, signed by the wallet into that slot.
    val unsigned = byteArrayOf(1) + ByteArray(64) + messageBytes
    val signedBase64 = signSerializedTransactionBytes(unsigned).getOrNull() ?: return null
    val signed = android.util.Base64.decode(signedBase64, android.util.Base64.NO_WRAP)
    return signed.copyOfRange(1, 65)
}
