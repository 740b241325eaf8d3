package com.example.data.repository

import com.example.data.wallet.EvmBscCrypto
import com.example.data.wallet.SolanaDevWalletManager
import java.math.BigInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// This file shows part of the class BscRpcRepository. It holds the BSC and Base
// bridge calls, the BEP-20 arrival poll, and the companion's fallback token lists.
// Members used here but declared elsewhere in the class:
//   suspend fun signAndSendBscTxRequest(walletManager: SolanaDevWalletManager, fromBscAddress: String, txObj: JSONObject, chainKey: String): Result<String>
//   fun chainNumericIdStr(chainKey: String): String
//   fun chainLabel(chainKey: String): String
//   fun isBaseChain(chainKey: String): Boolean
//   fun buildLifiQuoteUrl(fromChain: String, toChain: String, fromToken: String, toToken: String, fromAmount: String, fromAddress: String, toAddress: String, slippageDecimal: Double): String
//   fun getUrl(url: String): String
class BscRpcRepository {
    companion object {
        val BSC_FALLBACK_RECOVERY_TOKENS = listOf(
            "0x0E09FaBB73Bd3Ade0a17ECC321fD13a19e81cE82" to "CAKE",
            "0x1CE0c2827e2eF14D5C4f29a091d735A204794041" to "AVAX",
            "0xCC42724C6683B7E57334c4E856f4C9965ED682bD" to "MATIC",
            "0x2170Ed0880ac9A755fd29B2688956BD959F933F8" to "ETH",
            "0xBf5140A22578168FD562DCcF235E5D43A02ce9B1" to "UNI",
            "0xC762043E211571eB34f1ef377542864443A3D227" to "ZEC",
            "0x55d398326f99059fF775485246999027B3197955" to "USDT",
            "0x8AC76a51cc950d9822D68b83fE1Ad97B32Cd580d" to "USDC"
        )

        val BASE_FALLBACK_RECOVERY_TOKENS = listOf(
            "0x4200000000000000000000000000000000000006" to "WETH",
            "0x532f27101965dd16442E59d40670FaF5eBB142E4" to "BRETT",
            "0x833589fCD6eDb6E08f4c7C32D4f71b54bdA02913" to "USDC",
            "0x50c5725949A6F0c72E6C4a641F24049A917DB0Cb" to "BUILD",
            "0xAC1Bd2486Aaf3B5C0fc3Fd868558B082a531B2B4" to "TOSHI",
            "0x940181a94A35A4569E4529A3CDfB74e38FD98631" to "AERO"
        )
    }

    /**
     * Polls the BEP-20 balance of [tokenAddressHex] (0x token contract) held by
     * [ownerAddressHex] until it exceeds [preBuyAtomic] or [timeoutMs] passes.
     * Returns the latest raw balance in atomic units. RPC errors are logged and
     * polling goes on.
     *
     * @param preBuyAtomic Balance taken before the buy transaction was sent.
     */
    suspend fun pollBep20ArrivalAtomic(
        ownerAddressHex: String,
        tokenAddressHex: String,
        preBuyAtomic: BigInteger,
        chainKey: String = "bsc",
        timeoutMs: Long = 55_000L,
    ): BigInteger = withContext(Dispatchers.IO) {
        // The deadline is wall-clock time, so a device clock change during polling shortens or
        // lengthens the wait.
        val deadline = System.currentTimeMillis() + timeoutMs
        var lastBalance = BigInteger.ZERO
        // Either prefix case is stripped and the hex is lowercased, so mixed-case checksummed
        // addresses compare equal in the fallback loop.
        val ownerHex40 = ownerAddressHex.removePrefix("0x").removePrefix("0X").lowercase()
        val tokenHex40 = tokenAddressHex.removePrefix("0x").removePrefix("0X").lowercase()
        // A malformed owner or token address returns zero right away, without any RPC call.
        if (ownerHex40.length != 40 || tokenHex40.length != 40) return@withContext BigInteger.ZERO

        val paddedOwner = ("0".repeat(24)) + ownerHex40
        // This is the ERC-20 balanceOf(address) selector followed by the owner left-padded to 32
        // bytes: 24 zeros plus 40 hex digits gives 64.
        val data = "0x70a08231" + paddedOwner

        while (System.currentTimeMillis() < deadline) {
            try {
                val balanceHex = ethCall(tokenHex40, data, chainKey)
                // A blank result such as "0x" is read as zero. Otherwise the hex is parsed as an
                // unsigned amount.
                val balance = balanceHex.removePrefix("0x").let { if (it.isBlank()) BigInteger.ZERO else BigInteger(it, 16) }
                // lastBalance starts at zero and only rises, so each log line marks a new high,
                // not every poll.
                if (balance > lastBalance) {
                    lastBalance = balance
                    android.util.Log.i(
                        "BscRpcRepository",
                        "📊 BEP-20 arrival detected on ${chainLabel(chainKey)}: $ownerAddressHex held $balance atomic of $tokenAddressHex (prebuy=$preBuyAtomic)"
                    )
                    // Return as soon as the balance is above the pre-buy snapshot.
                    if (lastBalance > preBuyAtomic) return@withContext lastBalance
                }
            } catch (e: Exception) {
                android.util.Log.d("BscRpcRepository", "${chainLabel(chainKey)} balance poll transient error: ${e.message}")
            }
            // With the default 55 s timeout and 450 ms delay, this makes at most about 122 polls,
            // fewer when calls are slow.
            kotlinx.coroutines.delay(450L)
        }
        // Timed out: probe the chain's known fallback tokens for a higher balance.
        val fallbacks = if (isBaseChain(chainKey)) BASE_FALLBACK_RECOVERY_TOKENS else BSC_FALLBACK_RECOVERY_TOKENS
        // The same calldata is reused because only the owner is encoded in it, not the token.
        for ((fallbackAddr, fallbackName) in fallbacks) {
            try {
                val fbHex40 = fallbackAddr.removePrefix("0x").removePrefix("0X").lowercase()
                // The polled token is skipped, since its balance was already read in the loop
                // above.
                if (fbHex40.length != 40 || fbHex40 == tokenHex40) continue
                val fbRaw = ethCall(fbHex40, data, chainKey)
                val fbBal = fbRaw.removePrefix("0x").let { if (it.isBlank()) BigInteger.ZERO else BigInteger(it, 16) }
                if (fbBal.compareTo(lastBalance) > 0) {
                    lastBalance = fbBal
                    android.util.Log.i(
                        "BscRpcRepository",
                        "🪂 Fallback recovery hit on ${chainLabel(chainKey)}: $ownerAddressHex holds $fbBal atomic of $fallbackName ($fallbackAddr)"
                    )
                }
            } catch (e: Exception) {
                android.util.Log.d("BscRpcRepository", "Fallback probe $fallbackName failed: ${e.message}")
            }
        }
        // On timeout this can be zero, or no higher than preBuyAtomic, so callers must compare it
        // themselves.
        lastBalance
    }

    /**
     * Bridges the chain's native gas token (ETH on Base, BNB otherwise) to SOL via LI.FI.
     * `chainKey` selects the source chain.
     */
    suspend fun bridgeNativeEvmGasToSol(
        walletManager: SolanaDevWalletManager?,
        evmAddress: String,
        solAddress: String,
        nativeAmountWei: BigInteger,
        chainKey: String = "bsc",
    ): Result<BscSellExecutionResult> = withContext(Dispatchers.IO) {
        val chainName = chainLabel(chainKey)
        val fromChainIdStr = chainNumericIdStr(chainKey)
        val nativeSymbol = if (isBaseChain(chainKey)) "ETH" else "BNB"

        // Both wallets are checked before any network call.
        if (walletManager == null || !EvmBscCrypto.isValidEvmAddress(evmAddress) || solAddress.isBlank()) {
            return@withContext Result.failure(IllegalStateException("Valid $chainName & Solana wallets required."))
        }
        // Zero or negative amounts are rejected, and no quote is requested.
        if (nativeAmountWei <= BigInteger.ZERO) {
            return@withContext Result.failure(IllegalArgumentException("$nativeSymbol amount must be positive."))
        }
        try {
            val amountStr = nativeAmountWei.toString()
            // The amount is sent as a decimal wei string, and slippage 0.05 means 5%. The zero
            // address and the all-ones Solana address select each chain's native coin.
            val url = buildLifiQuoteUrl(
                fromChain = fromChainIdStr,
                toChain = "SOL",
                fromToken = "0x0000000000000000000000000000000000000000",
                toToken = "11111111111111111111111111111111",
                fromAmount = amountStr,
                fromAddress = evmAddress.trim(),
                toAddress = solAddress.trim(),
                slippageDecimal = 0.05
            )
            val responseStr = getUrl(url)
            val obj = JSONObject(responseStr)
            // Without a transactionRequest nothing is signed or sent.
            val txReq = obj.optJSONObject("transactionRequest")
                ?: return@withContext Result.failure(IllegalStateException("LI.FI $nativeSymbol→SOL quote missing transactionRequest"))
            // getOrThrow moves a send failure into the catch below, so it is returned as
            // Result.failure.
            val txHash = signAndSendBscTxRequest(walletManager, evmAddress, txReq, chainKey).getOrThrow()
            val estimate = obj.optJSONObject("estimate")
            // A missing or non-numeric toAmountUSD is reported as 0.0, not as an error.
            val outUsd = estimate?.optString("toAmountUSD")?.toDoubleOrNull() ?: 0.0
            Result.success(BscSellExecutionResult(txHash, "LI.FI Native $nativeSymbol→SOL Bridge", outUsd))
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /** Bridges BNB on BSC to SOL. */
    suspend fun bridgeNativeBnbToSol(walletManager: SolanaDevWalletManager, bscAddress: String, solAddress: String, bnbAmountWei: BigInteger): Result<BscSellExecutionResult> =
        bridgeNativeEvmGasToSol(walletManager, bscAddress, solAddress, bnbAmountWei, "bsc")
}
