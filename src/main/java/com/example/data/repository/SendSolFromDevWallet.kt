/*
 * Sends a SOL transfer from the Dev Wallet after checking the input and the wallet's balance.
 * Input checks fail fast with a readable message before any network call. It then confirms that
 * the on-chain balance covers the amount plus a fixed fee reserve. Finally it fetches a blockhash,
 * has the wallet manager sign the transfer, and returns the broadcast result unchanged.
 */
package com.example.data.repository

import com.example.data.wallet.SolanaCrypto
import com.example.data.wallet.SolanaDevWalletManager
import kotlin.math.roundToLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Sends native SOL from the Dev Wallet to any base58 destination on Mainnet. */
internal suspend fun SolanaRpcRepository.sendSolFromDevWallet(
    toAddressBase58: String,
    fromAddressBase58: String,
    amountSol: Double,
    walletManager: SolanaDevWalletManager
): Result<String> = withContext(Dispatchers.IO) {
    val cleanDest = toAddressBase58.trim()
    if (!SolanaCrypto.isValidSolanaAddress(cleanDest)) {
        return@withContext Result.failure(IllegalArgumentException("Invalid destination Solana address."))
    }
    // This is an exact string comparison between the trimmed destination and the sender address as
    // passed in.
    if (cleanDest == fromAddressBase58) {
        return@withContext Result.failure(
            IllegalArgumentException("Destination address matches your Dev Wallet.")
        )
    }
    if (amountSol <= 0.0) {
        return@withContext Result.failure(IllegalArgumentException("Enter a SOL amount greater than 0."))
    }
    // For example, 1.5 SOL becomes 1_500_000_000 lamports, while 0.0000000004 SOL rounds to 0 and
    // is rejected below.
    val lamportsToSend = (amountSol * 1_000_000_000.0).roundToLong()
    if (lamportsToSend <= 0L) {
        return@withContext Result.failure(IllegalArgumentException("SOL amount is too small."))
    }

    val balanceSol = fetchSolBalance(fromAddressBase58).getOrElse { e ->
        return@withContext Result.failure(
            IllegalStateException(
                "Could not verify Dev Wallet balance on Solana Mainnet: ${e.localizedMessage}"
            )
        )
    }
    // The Double balance is converted back to lamports by rounding, the same way as the amount.
    val balanceLamports = (balanceSol * 1_000_000_000.0).roundToLong()
    // 5000 lamports reserved for the transaction fee
    val requiredLamports = lamportsToSend + 5_000L
    // For example, with 10_000_000 lamports available, sending 9_990_000 needs 9_995_000 in total
    // and passes, while sending 9_996_000 fails.
    if (balanceLamports < requiredLamports) {
        return@withContext Result.failure(
            IllegalStateException(
                "Insufficient on-chain SOL (${String.format("%.4f", balanceSol)} SOL available; " +
                    "need ${String.format("%.5f", requiredLamports / 1_000_000_000.0)} SOL incl. fee)."
            )
        )
    }

    // Failures from the blockhash fetch and from signing are passed on unchanged.
    val blockhash = fetchLatestBlockhash().getOrElse { return@withContext Result.failure(it) }
    val signedTxBase64 = walletManager
        .signSolTransferTransaction(cleanDest, lamportsToSend, blockhash)
        .getOrElse { return@withContext Result.failure(it) }

    broadcastSignedTransactionBase64(signedTxBase64)
}
