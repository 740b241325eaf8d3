package com.example.data.repository

import com.example.data.wallet.EvmBscCrypto
import com.example.data.wallet.SolanaDevWalletManager
import java.math.BigInteger

/**
 * Makes sure [spenderAddressHex] may move [amountAtomic] of the owner's token. When the current
 * allowance is lower, an approve(spender, max uint256) transaction is signed, broadcast and
 * confirmed first.
 */
internal suspend fun BscRpcRepository.ensureBep20Allowance(
    walletManager: SolanaDevWalletManager,
    ownerAddressHex: String,
    tokenAddressHex: String,
    spenderAddressHex: String,
    amountAtomic: BigInteger,
    chainKey: String
): Result<Unit> = runCatching {
    val current = fetchBep20Allowance(ownerAddressHex, tokenAddressHex, spenderAddressHex, chainKey).getOrThrow()
    if (current >= amountAtomic) return@runCatching
    val spender = spenderAddressHex.trim().removePrefix("0x").removePrefix("0X").lowercase().padStart(64, '0')
    // approve(address,uint256)
    val calldata = "0x095ea7b3" + spender + BscRpcRepository.MAX_UINT256.toString(16).padStart(64, '0')
    val (nonce, gasPrice) = fetchNonceAndGasPrice(ownerAddressHex, chainKey).getOrThrow()
    val signedHex = walletManager.signBscTransactionHex(
        nonce,
        gasPrice,
        BigInteger.valueOf(100_000L),
        tokenAddressHex.trim(),
        BigInteger.ZERO,
        calldata,
        EvmBscCrypto.resolveEvmChainId(chainKey)
    ).getOrThrow()
    broadcastRawTransaction(signedHex, true, chainKey).getOrThrow()
}
