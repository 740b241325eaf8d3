package com.example.data.repository

import com.example.data.wallet.EvmBscCrypto
import com.example.data.wallet.SolanaDevWalletManager
import java.math.BigDecimal
import java.math.BigInteger
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONObject

class BscRpcRepository {

    // Signs an EVM tx request after checking that the native balance covers value plus gas, then broadcasts it.
    private suspend fun signAndSendBscTxRequest(
        walletManager: SolanaDevWalletManager,
        fromBscAddress: String,
        txObj: JSONObject,
        chainKey: String = "bsc"
    ): Result<String> {
        val chain = chainLabel(chainKey)
        val nativeSym = if (isBaseChain(chainKey)) "Base ETH" else "BNB"
        val evmChainId = EvmBscCrypto.resolveEvmChainId(chainKey)
        val toAddr = txObj.optString("to").trim()
        // Blank calldata becomes "0x", an empty payload.
        val data = txObj.optString("data").ifBlank { "0x" }
        val valHex = txObj.optString("value", "0")
        val valueWei = parseFlexibleBigInteger(valHex)
        // A present but blank or unparseable "gasLimit" is read as zero and then raised to 100000.
        // The "gas" key and 350000 apply only when "gasLimit" is absent.
        val gasLimit = parseFlexibleBigInteger(txObj.optString("gasLimit", txObj.optString("gas", "350000")))
            .coerceIn(BigInteger.valueOf(100_000), BigInteger.valueOf(1_200_000))
        val suggestedGasPrice = parseFlexibleBigInteger(txObj.optString("gasPrice", "0"))

        val noncePairRes = fetchNonceAndGasPrice(fromBscAddress, chainKey)
        noncePairRes.onFailure { return Result.failure(it) }
        val (nonce, rpcGasPrice) = noncePairRes.getOrThrow()

        // The higher of the request's price and the node's price is used, so the quote can raise
        // the price but never lower it below the node's.
        val gasPrice = if (suggestedGasPrice > rpcGasPrice) suggestedGasPrice else rpcGasPrice
        val neededWei = gasPrice.multiply(gasLimit).add(valueWei)
        // Dividing by a power of ten always terminates, so the unscaled divide cannot throw.
        // Example: 350000 gas at 5 gwei is 1.75e15 wei, which is 0.00175.
        val neededEth = BigDecimal(neededWei).divide(WEI_DIVISOR_18).toDouble()
        // If the balance lookup fails, the balance counts as 0.0, so the check rejects the
        // transaction rather than signing blind.
        val balanceEth = fetchNativeEvmBalance(fromBscAddress, chainKey).getOrDefault(0.0)
        if (balanceEth < neededEth) {
            return Result.failure(
                IllegalStateException(
                    "Need ~${String.format(Locale.US, "%.5f", neededEth)} $nativeSym on $chain for exit swap + gas " +
                        "(wallet has ${String.format(Locale.US, "%.5f", balanceEth)} $nativeSym)."
                )
            )
        }

        val signedHexRes = walletManager.signBscTransactionHex(
            nonce,
            gasPrice,
            gasLimit,
            toAddr,
            valueWei,
            data,
            evmChainId
        )
        val signedHex = signedHexRes.getOrElse { return Result.failure(it) }
        return broadcastRawTransaction(signedHex, waitForConfirmation = true, chainKey = chainKey)
    }
    internal fun buildLifiQuoteUrl(
        fromChain: String,
        toChain: String,
        fromToken: String,
        toToken: String,
        fromAmount: String,
        fromAddress: String,
        toAddress: String,
        slippageDecimal: Double
    ): String {
        // Slippage is a fraction taken from Double.toString, for example 0.005, and is not
        // encoded.
        return "https://li.quest/v1/quote?" +
            "fromChain=${enc(fromChain)}" +
            "&toChain=${enc(toChain)}" +
            "&fromToken=${enc(fromToken)}" +
            "&toToken=${enc(toToken)}" +
            "&fromAmount=${enc(fromAmount)}" +
            "&fromAddress=${enc(fromAddress)}" +
            "&toAddress=${enc(toAddress)}" +
            "&slippage=$slippageDecimal"
    }

    internal fun buildDeBridgeCreateTxUrl(
        srcChainId: String,
        dstChainId: String,
        srcTokenIn: String,
        dstTokenOut: String,
        amountIn: String,
        recipient: String,
        srcAuthority: String,
        dstAuthority: String
    ): String {
        return "https://dln.debridge.finance/v1.0/dln/order/create-tx?" +
            "srcChainId=${enc(srcChainId)}" +
            "&srcChainTokenIn=${enc(srcTokenIn)}" +
            "&srcChainTokenInAmount=${enc(amountIn)}" +
            "&dstChainId=${enc(dstChainId)}" +
            "&dstChainTokenOut=${enc(dstTokenOut)}" +
            "&dstChainTokenOutAmount=auto" +
            "&dstChainTokenOutRecipient=${enc(recipient)}" +
            "&srcChainOrderAuthorityAddress=${enc(srcAuthority)}" +
            "&dstChainOrderAuthorityAddress=${enc(dstAuthority)}" +
            "&prependOperatingExpenses=true"
    }

    /**
     * Form encoding turns spaces into '+'.
     */
    internal fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")

    internal fun hexQuantityToBigInteger(hex: String): BigInteger {
        val cleaned = hex.trim().removePrefix("0x").removePrefix("0X")
        if (cleaned.isBlank()) return BigInteger.ZERO
        // Malformed hex yields zero, so a bad value field sends zero value instead of failing.
        return cleaned.toBigIntegerOrNull(16) ?: BigInteger.ZERO
    }

    private fun parseFlexibleBigInteger(raw: String): BigInteger {
        val cleaned = raw.trim()
        if (cleaned.isBlank()) return BigInteger.ZERO
        // Only a "0x" prefix selects hex. Other input is read as decimal, and anything unparseable
        // becomes zero rather than an error.
        return if (cleaned.startsWith("0x", ignoreCase = true)) {
            hexQuantityToBigInteger(cleaned)
        } else {
            cleaned.toBigIntegerOrNull() ?: BigInteger.ZERO
        }
    }

    companion object {
        private val WEI_DIVISOR_18: BigDecimal = BigDecimal.TEN.pow(18)
    }
}
