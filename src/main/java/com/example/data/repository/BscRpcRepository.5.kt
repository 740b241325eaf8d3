package com.example.data.repository

import com.example.data.wallet.EvmBscCrypto
import com.example.data.wallet.SolanaDevWalletManager
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Buys EVM tokens with SOL by bridging, trying LI.FI first and deBridge DLN second; every failure
 * comes back as a Result.failure.
 */
class BscRpcRepository {

    /**
     * Buys a token on the given EVM chain with SOL:
     * 1) LI.FI first
     * 2) deBridge DLN fallback
     */
    suspend fun buyBscTokenWithSol(
        walletManager: SolanaDevWalletManager?,
        fromSolAddress: String,
        toBscAddress: String,
        toBscTokenAddress: String,
        solAmount: Double,
        slippagePct: Int,
        solanaRpcRepo: SolanaRpcRepository,
        chainKey: String
    ): Result<BscBuyExecutionResult> = withContext(Dispatchers.IO) {
        val displayName = chainLabel(chainKey)
        val numericChainId = chainNumericIdStr(chainKey)
        // These checks run before any network call, so a missing wallet or bad recipient address
        // never reaches either bridge.
        if (walletManager == null || fromSolAddress.isBlank() || !EvmBscCrypto.isValidEvmAddress(toBscAddress)) {
            return@withContext Result.failure(IllegalStateException("Phantom-compatible SOL + $displayName wallet is required to buy $displayName tokens with SOL."))
        }
        val toToken = toBscTokenAddress.trim()
        if (!EvmBscCrypto.isValidEvmAddress(toToken)) {
            return@withContext Result.failure(IllegalArgumentException("Invalid $displayName token address."))
        }
        // Converts SOL to lamports (1e9 per SOL) with a floor of 1_000_000, e.g. 0.0005 SOL gives
        // 500_000, which is raised to 1_000_000.
        val solLamports = (solAmount * 1_000_000_000.0).roundToLong().coerceAtLeast(1_000_000L)
        // Slippage is clamped to 2–25 percent and sent as a fraction, e.g. 50 becomes 0.25 and 1
        // becomes 0.02.
        val slippage = slippagePct.coerceIn(2, 25) / 100.0
        val lifiResult = runCatching {
            val quoteUrl = buildLifiQuoteUrl(
                fromChain = "SOL",
                toChain = numericChainId,
                fromToken = "11111111111111111111111111111111",
                toToken = toToken,
                fromAmount = solLamports.toString(),
                fromAddress = fromSolAddress.trim(),
                toAddress = toBscAddress.trim(),
                slippageDecimal = slippage
            )
            // A non-JSON body or any later throw, including a signing or broadcast failure, makes
            // this block fail and sends the buy on to deBridge.
            val j = JSONObject(getUrl(quoteUrl))
            val txReq = j.optJSONObject("transactionRequest")
                ?: throw IllegalStateException("LI.FI SOL→$displayName route did not include a Solana transaction payload.")
            val txBase64 = txReq.optString("data").trim()
            if (txBase64.isBlank()) throw IllegalStateException("Empty LI.FI Solana transaction bytes.")
            val toEstimate = j.optJSONObject("estimate")
                ?.optString("toAmountMin")
                ?.toDoubleOrNull()
                ?: 0.0
            val toDecimals = j.optJSONObject("action")
                ?.optJSONObject("toToken")
                ?.optInt("decimals", 18) ?: 18
            // Raw base units are scaled by the token decimals, clamped to 0–18;
            // "1500000000000000000" with 18 decimals gives 1.5, and a missing toAmountMin gives
            // 0.0.
            val outAmount = toEstimate / 10.0.pow(toDecimals.coerceIn(0, 18))
            // Sums amountUSD over both feeCosts and gasCosts; entries that are missing or
            // unparseable count as 0.
            var totalFee = 0.0
            j.optJSONObject("estimate")?.optJSONArray("feeCosts")?.let { arr ->
                for (i in 0 until arr.length()) totalFee += arr.optJSONObject(i)?.optString("amountUSD")?.toDoubleOrNull() ?: 0.0
            }
            j.optJSONObject("estimate")?.optJSONArray("gasCosts")?.let { arr ->
                for (i in 0 until arr.length()) totalFee += arr.optJSONObject(i)?.optString("amountUSD")?.toDoubleOrNull() ?: 0.0
            }
            val signedTx = walletManager.signSerializedTransactionBase64(txBase64).getOrThrow()
            val signature = solanaRpcRepo.broadcastSignedTransactionBase64(
                signedTx,
                false,
                true
            ).getOrThrow()
            BscBuyExecutionResult(
                signature,
                "LI.FI SOL→$displayName Bridge",
                outAmount,
                totalFee.coerceAtLeast(if (isBaseChain(chainKey)) 0.30 else 0.40)
            )
        }
        if (lifiResult.isSuccess) return@withContext lifiResult
        // The LI.FI error is kept only for the final message.
        val lifiError = lifiResult.exceptionOrNull()

        val deBridgeResult = runCatching {
            val createUrl = buildDeBridgeCreateTxUrl(
                srcChainId = "7565164",
                dstChainId = numericChainId,
                srcTokenIn = "11111111111111111111111111111111",
                dstTokenOut = toToken,
                amountIn = solLamports.toString(),
                recipient = toBscAddress.trim(),
                srcAuthority = fromSolAddress.trim(),
                dstAuthority = toBscAddress.trim()
            )
            val createRaw = getUrl(createUrl)
            val createJson = JSONObject(createRaw)
            val tx = createJson.optJSONObject("tx")
            val dataField = tx?.optString("data").orEmpty().trim()
            if (dataField.isBlank()) throw IllegalStateException("deBridge DLN did not return SOL transaction bytes.")
            // The transaction bytes may arrive as 0x-prefixed hex or as Base64.
            val signedBytes = if (dataField.startsWith("0x", ignoreCase = true)) {
                EvmBscCrypto.hexToBytes(dataField)
            } else {
                android.util.Base64.decode(dataField, android.util.Base64.DEFAULT)
            }
            val estimatedOut = createJson.optJSONObject("estimation")
                ?.optJSONObject("dstChainTokenOut")
                ?.optString("amount")
                .orEmpty()
            val dstDecimals = createJson.optJSONObject("estimation")
                ?.optJSONObject("dstChainTokenOut")
                ?.optInt("decimals", 18) ?: 18
            val outputAmount = (estimatedOut.toDoubleOrNull() ?: 0.0) / 10.0.pow(dstDecimals.coerceIn(0, 18))
            val signedTx = walletManager.signSerializedTransactionBytes(signedBytes).getOrThrow()
            val signature = solanaRpcRepo.broadcastSignedTransactionBase64(
                signedTx,
                false,
                true
            ).getOrThrow()
            BscBuyExecutionResult(
                signature,
                "deBridge DLN SOL→$displayName",
                outputAmount,
                if (isBaseChain(chainKey)) 0.50 else 0.65
            )
        }
        if (deBridgeResult.isSuccess) return@withContext deBridgeResult

        val deBridgeError = deBridgeResult.exceptionOrNull()
        // The deBridge error message takes precedence over the LI.FI one, and "No route" is used
        // when neither has one.
        Result.failure(IllegalStateException("Pay-with-SOL -> $displayName swap failed: ${deBridgeError?.localizedMessage ?: lifiError?.localizedMessage ?: "No route"}"))
    }

}
