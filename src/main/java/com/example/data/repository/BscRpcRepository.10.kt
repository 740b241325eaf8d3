package com.example.data.repository

import com.example.data.wallet.EvmBscCrypto
import com.example.data.wallet.SolanaDevWalletManager
import java.math.BigDecimal
import java.math.BigInteger
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.math.pow

// This file shows part 10 of 11 of the BscRpcRepository class. It holds the swap flow that buys an
// EVM token with native gas: it checks inputs, reserves gas, builds and signs a KyberSwap route,
// broadcasts it and reports the outcome. Members used here but declared in other parts:
//   fun chainLabel(chainKey: String): String
//   fun isBaseChain(chainKey: String): Boolean
//   suspend fun fetchNativeEvmBalance_0E7RQCE(addressHex: String, chainKey: String): Result<Double>
//   suspend fun fetchBep20Decimals(tokenAddressHex: String, chainKey: String): Int
//   suspend fun fetchNonceAndGasPrice_0E7RQCE(addressHex: String, chainKey: String): Result<Pair<BigInteger, BigInteger>>
//   suspend fun broadcastRawTransaction_BWLJW6A(signedRawTxHex: String, waitForConfirmation: Boolean, chainKey: String): Result<String>
//   getUrl, kyberChainSlug, minGasReserveNative, postJson,
//   BASE_FALLBACK_RECOVERY_TOKENS, BSC_FALLBACK_RECOVERY_TOKENS
class BscRpcRepository {

    companion object {
        /** Scale factor between one native coin and its 18-decimal wei amount. */
        internal val WEI_DIVISOR_18 = BigDecimal("1000000000000000000")
    }

    suspend fun buyEvmTokenWithNativeGas(
        walletManager: SolanaDevWalletManager?,
        evmAddress: String,
        tokenAddressHex: String,
        spendNativeAmount: Double,
        slippagePct: Int,
        chainKey: String
    ): Result<BscBuyExecutionResult> = withContext(Dispatchers.IO) {
        val label = chainLabel(chainKey)
        val slug = kyberChainSlug(chainKey)
        val evmChainId = EvmBscCrypto.resolveEvmChainId(chainKey)
        val nativeSym = if (isBaseChain(chainKey)) "ETH" else "BNB"
        val minReserve = minGasReserveNative(chainKey)

        if (walletManager == null ||
            !EvmBscCrypto.isValidEvmAddress(evmAddress) ||
            !EvmBscCrypto.isValidEvmAddress(tokenAddressHex)
        ) {
            return@withContext Result.failure(
                IllegalArgumentException("Valid $label wallet and token contract required.")
            )
        }

        val balanceResult = fetchNativeEvmBalance(evmAddress, chainKey)
        balanceResult.exceptionOrNull()?.let { return@withContext Result.failure(it) }
        val nativeBal = balanceResult.getOrThrow()
        // Spending is capped so minReserve stays in the wallet for gas. With a balance of 0.05 and
        // a reserve of 0.01, at most 0.04 can be spent, and a balance below the reserve leaves 0.
        val maxSpendable = (nativeBal - minReserve).coerceAtLeast(0.0)
        val actualSpend = minOf(spendNativeAmount, maxSpendable)

        // Amounts at or below 0.0001 are rejected rather than sent as dust swaps.
        if (actualSpend <= 0.0001) {
            return@withContext Result.failure(
                IllegalStateException(
                    "Insufficient spendable $nativeSym on $label above locked $minReserve $nativeSym gas reserve."
                )
            )
        }

        // BigDecimal.valueOf uses the double's shortest decimal form, so 0.1 becomes exactly 10^17
        // wei. Any fraction of a wei is truncated.
        val spendWei = BigDecimal.valueOf(actualSpend).multiply(WEI_DIVISOR_18).toBigInteger()
        if (spendWei <= BigInteger.ZERO) {
            return@withContext Result.failure(IllegalArgumentException("Spend amount must be positive."))
        }

        // Any exception thrown here, including from error(), is returned as a failed Result.
        runCatching {
            // The input token is the native coin, so the swap amount travels as the transaction
            // value (spendWei) at signing, with no token approval step.
            val nativeIn = "0xEeeeeEeeeEeEeeEeEeEeeEEEeeeeEeeeeeeeEEeE"
            val encodedOut = URLEncoder.encode(tokenAddressHex.trim(), "UTF-8")
            val routesUrl =
                "https://aggregator-api.kyberswap.com/$slug/api/v1/routes" +
                    "?tokenIn=$nativeIn&tokenOut=$encodedOut&amountIn=$spendWei"
            val routeRoot = JSONObject(getUrl(routesUrl))
            val routeData = routeRoot.optJSONObject("data")
                ?: error("KyberSwap $label buy route unavailable")
            val routeSummary = routeData.optJSONObject("routeSummary")
                ?: error("KyberSwap missing routeSummary")
            val routerAddress = routeData.optString("routerAddress").trim()

            val buildBody = JSONObject().apply {
                put("routeSummary", routeSummary)
                put("sender", evmAddress.trim())
                put("recipient", evmAddress.trim())
                // Slippage is held to 2–25 percent and sent multiplied by 100, so 1 becomes 200
                // and 30 becomes 2500.
                put("slippageTolerance", slippagePct.coerceIn(2, 25) * 100)
            }
            val buildRoot = JSONObject(
                postJson("https://aggregator-api.kyberswap.com/$slug/api/v1/route/build", buildBody)
            )
            val buildData = buildRoot.optJSONObject("data") ?: error("KyberSwap native buy build failed")
            val calldata = buildData.optString("data").trim()
            // The router from the build response takes priority, with the route's router as the
            // fallback.
            val routerTarget = buildData.optString("routerAddress").ifBlank { routerAddress }.trim()
            if (calldata.isBlank() || !EvmBscCrypto.isValidEvmAddress(routerTarget)) {
                error("Invalid KyberSwap $label native buy calldata")
            }

            val (nonce, gasPrice) = fetchNonceAndGasPrice(evmAddress, chainKey).getOrThrow()
            val gasEstimate = buildData.optString("gas").toBigIntegerOrNull()
            // Gas limit is the build estimate plus 30 percent, or 340000 when no estimate is
            // given, held to 140000–950000. An estimate of 200000 gives 260000, and 800000 gives
            // 1040000, which is capped to 950000.
            val gasLimit = (gasEstimate?.multiply(BigInteger.valueOf(130))?.divide(BigInteger.valueOf(100))
                ?: BigInteger.valueOf(340_000L)).coerceIn(BigInteger.valueOf(140_000L), BigInteger.valueOf(950_000L))

            val signedHex = walletManager.signBscTransactionHex(
                nonce,
                gasPrice,
                gasLimit,
                routerTarget,
                spendWei,
                calldata,
                evmChainId
            ).getOrThrow()
            // Waits for confirmation before building the result.
            val txHash = broadcastRawTransaction(signedHex, true, chainKey).getOrThrow()
            val decimals = fetchBep20Decimals(tokenAddressHex, chainKey).coerceIn(0, 18)
            // This is the route's quoted output, not the amount actually received. With 6
            // decimals, 1500000 gives 1.5, and a missing value reports 0.
            val raw = routeSummary.optString("amountOut").toDoubleOrNull() ?: 0.0
            BscBuyExecutionResult(
                txHash,
                "KyberSwap Native $nativeSym→${label} (Gas Reserve Locked)",
                raw / 10.0.pow(decimals),
                if (isBaseChain(chainKey)) 0.04 else 0.09
            )
        }
    }

}
